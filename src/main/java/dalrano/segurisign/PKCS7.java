/*
 * Builds PKCS#7 messages as DER byte arrays, either signed data or signed-and-enveloped data, and
 * wraps each in an outer content-type/content sequence through the public build_pkcs7 overloads.
 * Signer certificates and keys come either as objects or from a PKCS#12 file read through
 * Utilities. For enveloped messages, a fresh DESede key encrypts the content and the signature,
 * and that key is wrapped for each recipient with hand-built PKCS#1 v1.5 padding and raw RSA. The
 * builders share the static fields tipo_pkcs7, simetric_key and iv, so within one message the
 * recipient infos must be built before the encrypted content, and that before the signer infos.
 */
package dalrano.segurisign;

import java.io.File;
import java.math.BigInteger;
import java.security.AlgorithmParameters;
import java.security.KeyFactory;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.PublicKey;
import java.security.SecureRandom;
import java.security.Signature;
import java.security.cert.X509Certificate;
import java.security.spec.AlgorithmParameterSpec;
import java.security.spec.KeySpec;
import java.security.spec.PKCS8EncodedKeySpec;

import javax.crypto.Cipher;
import javax.crypto.KeyGenerator;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.PBEKeySpec;
import javax.crypto.spec.PBEParameterSpec;

/**
 * All members are static, so the three mutable fields below are shared by every caller of the
 * class.
 */
class PKCS7 {

	/**
	 * Values for tipo_pkcs7; build_signerInfo reads the flag to choose whether to add
	 * authenticated attributes and whether to encrypt the signature.
	 */
	private static final int SIGNED = 0;
    private static final int SIGNED_AND_ENVELOPE = 1;

    /**
     * Set at the start of each top-level builder, before build_signerInfo reads it.
     */
    private static int tipo_pkcs7;
    /**
     * Generated in build_recipientInfos, then read by build_recipientInfo (wrapped for each
     * recipient), build_encrypted_content_info and the enveloped branch of build_signerInfo.
     */
    private static SecretKey simetric_key;
    /**
     * Captured from the content cipher's own random parameters so that build_signerInfo can
     * encrypt the signature under the same key and IV.
     */
    private static IvParameterSpec iv;

    /*
     Attributes SEQUENCE:

     * ContentType: 1.2.840.113549.1.9.3
     * MessageDigest: 1.2.840.113549.1.9.4
     */
    private static byte[] authenticated_attributes (byte[] pre_hash) {

        // The first attribute is copied byte for byte; only the second attribute depends on the
        // input hash.
        int[] pre_attribute_1 = {0x30, 0x18, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x03, 0x31,
                                 0x0b, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x07, 0x01};
        byte[] attribute_1 = ASN1.ArrayIntToByte(pre_attribute_1);

        int[] pre_attribute2_1 = {0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x09, 0x04};
        byte[] attribute2_1 = ASN1.ArrayIntToByte(pre_attribute2_1);
        // The digest becomes an OCTET STRING inside a SET, because an attribute carries its values
        // as a set, and is then paired with its type bytes in a SEQUENCE.
        byte[] hash = ASN1.encode(pre_hash, "OCTET STRING");
        byte[] attribute2_2 = ASN1.encode(hash, "SET");
        byte[][] pack = {attribute2_1, attribute2_2};
        byte[] attribute_2 = ASN1.encode(pack, "SEQUENCE");

        byte[][] pack2 = {attribute_1, attribute_2};
        // Tagged 0xA0 for its place inside SignerInfo; build_signerInfo swaps this first byte
        // before signing.
        byte[] aut_attr = ASN1.encode(pack2, 0xA0);

        return aut_attr;
    }

    /**
     * Steps run in a fixed order: the key is made in build_recipientInfos, the IV is fixed in
     * build_encrypted_content_info, and both are then reused by build_signerInfos.
     */
    private static byte[] build_SignedAndEnvelopedData (String dalg, byte[] text, PrivateKey privKey,
                                                        X509Certificate signer,
                                                        X509Certificate[] dest, Provider p,
                                                        boolean is_empty, boolean doAutAttr) throws Exception {
        // Must be set before build_signerInfos so that the signature gets encrypted and no
        // authenticated attributes are added.
        tipo_pkcs7 = SIGNED_AND_ENVELOPE;

        byte[] version = version();
        // Must precede the content encryption, because this call creates simetric_key.
        byte[] recipientInfos = build_recipientInfos(dest);
        byte[] digestAlgorithms = digestAlgorithms(dalg);
        // Must precede build_signerInfos, because this call sets iv.
        byte[] encryptedContentInfo = build_encrypted_content_info(text);
        byte[] certificates = build_certificates(signer);
        // A null signature makes build_signerInfo compute the signature itself.
        byte[] signerInfos = build_signerInfos(signer, privKey, dalg, text, p, null, is_empty, doAutAttr);
        // Only clears this method's reference; the caller's array is untouched.
        text = null;

        byte[][] pack = {version, recipientInfos, digestAlgorithms, encryptedContentInfo, certificates, signerInfos};
        byte[] signed_and_enveloped_data = ASN1.encode(pack, "SEQUENCE");

        return signed_and_enveloped_data;
    }

    /**
     * Same as the object overload, but certificate and key are read from the PKCS#12 file, once in
     * build_certificates and again in build_signerInfos.
     */
    private static byte[] build_SignedAndEnvelopedData (String dalg, byte[] text, String pfx_file,
                                                        String password, X509Certificate[] dest,
                                                        Provider p, boolean is_empty, boolean doAutAttr) throws Exception {
        tipo_pkcs7 = SIGNED_AND_ENVELOPE;

        byte[] version = version();
        byte[] recipientInfos = build_recipientInfos(dest);
        byte[] digestAlgorithms = digestAlgorithms(dalg);
        byte[] encryptedContentInfo = build_encrypted_content_info(text);
        byte[] certificates = build_certificates(pfx_file, password);
        byte[] signerInfos = build_signerInfos(pfx_file, password, dalg, text, p, is_empty, doAutAttr);
        text = null;

        byte[][] pack = {version, recipientInfos, digestAlgorithms, encryptedContentInfo, certificates, signerInfos};
        byte[] signed_and_enveloped_data = ASN1.encode(pack, "SEQUENCE");

        return signed_and_enveloped_data;
    }

    /**
     * The field order in pack follows SignedData: version, digest algorithms, content info,
     * certificates, signer infos; there are no recipient fields.
     */
    private static byte[] build_SignedData (String dalg, byte[] text, X509Certificate cert, PrivateKey PKey,
                                            Provider p, byte[] signature, boolean is_empty, boolean doAutAttr) throws Exception {
        tipo_pkcs7  = SIGNED;
        byte[] version = version();
        byte[] digestAlgorithms = digestAlgorithms(dalg);
        // When is_empty is true, the content is left out and only its type is written.
        byte[] contentInfo = build_contentInfo(text, is_empty);
        byte[] certificates = build_certificates(cert);
        byte[] signerInfos = build_signerInfos(cert, PKey, dalg, text, p, signature, is_empty, doAutAttr);
        byte[][] pack = {version, digestAlgorithms, contentInfo, certificates, signerInfos};
        byte[] signedData = ASN1.encode(pack, "SEQUENCE");

        return signedData;
    }

    /**
     * The zero-length signature array is non-null, so build_signerInfo embeds it as given instead
     * of signing the text.
     */
    private static byte[] build_SignedData (String dalg, byte[] text, String pfx_file,
                                            String password, boolean is_empty, boolean doAutAttr) throws Exception {
        X509Certificate cert = Utilities.getCertificateFromPFX(pfx_file, password.toCharArray());
        PrivateKey pKey = Utilities.getPrivateKeyFromPFX(pfx_file, password.toCharArray());
        byte[] signature = new byte[0];
        return build_SignedData(dalg, text, cert, pKey, null, signature, is_empty, doAutAttr);
    }

    /**
     * Wraps the single certificate's DER in a 0xA0 tag; the message therefore carries only the
     * signer's certificate.
     */
    private static byte[] build_certificates (X509Certificate cert) throws Exception {
        byte[] certificates = ASN1.encode(cert.getEncoded(), 0xA0);
        return certificates;
    }

    private static byte[] build_certificates (String pfx_file, String password) throws Exception {
	X509Certificate cert = Utilities.getCertificateFromPFX(pfx_file, password.toCharArray());
        return build_certificates (cert);
    }

    /**
     * The OCTET STRING is wrapped again in an explicit 0xA0 tag, as the content field of a content
     * info.
     */
    private static byte[] build_content (byte[] file_array) {
        byte[] pre_content = ASN1.encode(file_array, "OCTET STRING");
        byte[] content = ASN1.encode(pre_content, 0xA0);
        return content;
    }

    /**
     * With is_empty set, content stays a zero-length array, so the sequence holds only the content
     * type.
     */
    private static byte[] build_contentInfo (byte[] s, boolean is_empty) {
        int[] pkcs7_data = {0x06,0x09,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x01,0x07,0x01};

        byte[] contentType = ASN1.ArrayIntToByte(pkcs7_data);
        byte[] content = new byte[0];
        if (!is_empty) {
            content = build_content(s);
        }
        byte[][] pack = {contentType, content};
        byte[] contentInfo = ASN1.encode(pack, "SEQUENCE");

        return contentInfo;
    }

    /**
     * Encrypts the whole input with simetric_key in DESede CBC mode and records the IV for later
     * use by build_signerInfo.
     */
    private static byte[] build_encrypted_content_info (byte[] encrypt_me) throws Exception {
        int[] pre_contentType = {0x06,0x09,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x01,0x07,0x01};
        byte[] contentType = ASN1.ArrayIntToByte(pre_contentType);
        int[] pre_alg_id = {0x06,0x08,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x03,0x07};
        byte[] alg_id = ASN1.ArrayIntToByte(pre_alg_id);
        Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
        // No IV is passed here, so the cipher makes a random one, which is then read back through
        // getParameters.
        cipher.init(Cipher.ENCRYPT_MODE, simetric_key);
        AlgorithmParameters alg_params = cipher.getParameters();

        // These encoded parameters go into the algorithm identifier unchanged; they hold a
        // two-byte tag-and-length header followed by the eight IV bytes.
        byte[] params = alg_params.getEncoded();

        // Copies params[2..9], skipping the header; for example, a 10-byte params array gives the
        // last eight bytes.
        byte[] vector_ini = new byte[8];
        for (int i=0; i<8; i++) {
            vector_ini[i] = params[i+2];//quito los dos primeros
        }
        iv = new IvParameterSpec(vector_ini);
        byte[][] pack = {alg_id, params};
        byte[] content_encryption_algorithm = ASN1.encode(pack,"SEQUENCE");


        // PKCS5 padding makes the output a multiple of 8 bytes; for example, a 20-byte input gives
        // 24 bytes.
        byte[] encrypted = cipher.doFinal(encrypt_me);
        byte[] _encrypted_content = ASN1.encode(encrypted, "OCTET STRING");
        byte[] encrypted_content = ASN1.encode(_encrypted_content, 0xA0);

        byte[][] pack2 = {contentType, content_encryption_algorithm, encrypted_content};
        byte[] encrypted_content_info = ASN1.encode(pack2, "SEQUENCE");

        return encrypted_content_info;
    }

    /**
     * Signed-data entry point. When signature is non-null, it is embedded as the signature and the
     * content is always left out.
     */
    public static byte[] build_pkcs7(String alg_firma, byte[] text_toSign, X509Certificate cert, PrivateKey PKey,
                                     Provider p, byte[] signature, boolean is_empty, boolean doAutAttr) throws Exception {

        int[] pre_contentType = {0x06,0x09,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x01,0x07,0x02};

        byte[] contentType = ASN1.ArrayIntToByte(pre_contentType);

        byte[] signedData = build_SignedData(alg_firma, text_toSign, cert, PKey, p, signature,
                (signature == null) ? is_empty : true, doAutAttr);
        text_toSign = null;
        // The signed data is placed under an explicit 0xA0 tag after the content-type bytes.
        byte[] content = ASN1.encode(signedData, 0xA0);
        byte[][] pack = {contentType, content};
        byte[] pkcs7 = ASN1.encode(pack, "SEQUENCE");

        return pkcs7;
    }

    /**
     * Loads the certificate and key from the PKCS#12 file, then signs here with the default
     * provider and no precomputed signature.
     */
    public static byte[] build_pkcs7(String alg_firma, byte[] text_toSign, String pfx_file, String password,
                                     boolean is_empty, boolean doAutAttr) throws Exception {
        X509Certificate cert = Utilities.getCertificateFromPFX(pfx_file, password.toCharArray());
        PrivateKey p_Key = Utilities.getPrivateKeyFromPFX(pfx_file, password.toCharArray());
        // A null certificate is reported with the file name instead of failing later inside the
        // encoding.
        if (cert == null) {
            throw new Exception("Could not decode your PKCS12 file ("+pfx_file+")");
        }
        return build_pkcs7(alg_firma, text_toSign, cert, p_Key, null, null, is_empty, doAutAttr);
    }

    /**
     * Enveloped entry point that reads the signer from a PKCS#12 file; dest holds the recipients'
     * certificates.
     */
    public static byte[] build_pkcs7 (String alg_firma, byte[] text_toSign, String pfx_file,
                                      String password, X509Certificate[] dest, Provider p,
                                      boolean is_empty, boolean doAutAttr) throws Exception {
        int[] pre_contentType = {0x06,0x09,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x01,0x07,0x04};
        byte[] contentType = ASN1.ArrayIntToByte(pre_contentType);
        byte[] signed_and_enveloped_data = build_SignedAndEnvelopedData(alg_firma, text_toSign, pfx_file,
                                                                        password,
                                                                        dest, p, is_empty, doAutAttr);
        text_toSign = null;
        byte[] content = ASN1.encode(signed_and_enveloped_data, 0xA0);
        byte[][] pack = {contentType, content};
        byte[] pkcs7 = ASN1.encode(pack, "SEQUENCE");
        return pkcs7;
    }

    /**
     * Enveloped entry point that takes the signer's key and certificate directly.
     */
    public static byte[] build_pkcs7 (String alg_firma, byte[] text_toSign, PrivateKey privKey,
                                      X509Certificate signer, X509Certificate[] dest, Provider p,
                                      boolean is_empty, boolean doAutAttr) throws Exception {
        int[] pre_contentType = {0x06,0x09,0x2A,0x86,0x48,0x86,0xF7,0x0D,0x01,0x07,0x04};

        byte[] contentType = ASN1.ArrayIntToByte(pre_contentType);
        byte[] signed_and_enveloped_data = build_SignedAndEnvelopedData(alg_firma, text_toSign, privKey, signer,
                                                                        dest, p, is_empty, doAutAttr);
        text_toSign = null;
        byte[] content = ASN1.encode(signed_and_enveloped_data, 0xA0);
        byte[][] pack = {contentType, content};
        byte[] pkcs7 = ASN1.encode(pack, "SEQUENCE");
        return pkcs7;
    }

    /**
     * Builds one recipient entry: issuer and serial of the certificate, the certificate's key
     * algorithm, and simetric_key encrypted with the recipient's RSA public key.
     */
    private static byte[] build_recipientInfo(X509Certificate cert) throws Exception {
        byte[] version = {0x02,0x01,0x00};

        // Issuer and serial number together identify which recipient certificate holds the key
        // that unwraps this entry.
        byte[] issuer = cert.getIssuerX500Principal().getEncoded();
	byte[] serial_number = cert.getSerialNumber().toByteArray();
	byte[] serial_number_complete = ASN1.encode(serial_number, "INTEGER");

        byte[][] pack = {issuer, serial_number_complete};
        byte[] issuer_and_sn = ASN1.encode(pack ,"SEQUENCE");
        // Steps through the TBS fields in order (version, serial, signature, issuer, validity,
        // subject) to reach the subject public key info; this assumes the TBS starts with the
        // explicit version element.
        ASN1 tbs = new ASN1(cert.getTBSCertificate());
        ASN1 ver = new ASN1(tbs.getValue());
        ASN1 numero_serie = new ASN1(ver.getRemaining());
        ASN1 signature = new ASN1(numero_serie.getRemaining());
        ASN1 issuer2 = new ASN1(signature.getRemaining());
        ASN1 validity = new ASN1(issuer2.getRemaining());
        ASN1 subject = new ASN1(validity.getRemaining());

	ASN1 subjectPublicKeyInfo = new ASN1(subject.getRemaining());
	ASN1 spki_alg = new ASN1(subjectPublicKeyInfo.getValue());
	// The key encryption algorithm reuses the contents of the certificate's own public-key
	// algorithm identifier.
	byte[] keyEncryptionAlgorithm = ASN1.encode(spki_alg.getValue(), "SEQUENCE");

	PublicKey pubkey = cert.getPublicKey();
	byte[] pub_key_encoded = pubkey.getEncoded();
	// Walks the encoded public key: an algorithm identifier, then a BIT STRING whose payload is
	// the RSA modulus and exponent sequence.
	ASN1 public_key = new ASN1(pub_key_encoded);
	ASN1 tipo_obj = new ASN1(public_key.getValue());
	ASN1 objeto = new ASN1(tipo_obj.getRemaining());

	// Drops the BIT STRING's first content byte, the unused-bits count, so that the rest parses as
	// a sequence.
	byte[] objeto_sin_leading = new byte[objeto.getValue().length-1];
	for (int i=0; i<objeto.getValue().length-1; i++) {
	    objeto_sin_leading[i] = objeto.getValue()[i+1];
	}

	ASN1 objeto2 = new ASN1(objeto_sin_leading);
	ASN1 modulus = new ASN1(objeto2.getValue());
	ASN1 exponent = new ASN1(modulus.getRemaining());

	// k is the modulus length in bytes, leaving out a sign byte; for example, a 2048-bit modulus
	// encoded in 257 bytes with a leading zero gives k = 256.
	int k = modulus.getValue().length;
	if (modulus.getValue()[0] == 0) {
	    k = k-1;
	}

	byte[] data = simetric_key.getEncoded();
	// Three bytes are kept for the 00, 02 and 00 markers; with k = 256 and a 24-byte DESede key,
	// ps_length = 229. A modulus shorter than 27 bytes makes ps_length negative, and the
	// allocation throws.
	int ps_length = k - 3 - data.length;
	byte[] ps = new byte[ps_length];
	SecureRandom sr = new SecureRandom();

	sr.nextBytes(ps);

	// ps2 is a pool of random bytes used to replace zeros in ps.
	byte[] ps2 = new byte[ps_length];
	sr.nextBytes(ps2);
	// Each pass replaces zero bytes in ps with random picks from ps2 and counts the bytes that
	// were zero when checked. Since ps2 may hold zeros too, passes repeat until one finds no zero,
	// as the padding string must contain none.
	int how_many_are_zero= ps_length;
	while (how_many_are_zero > 0) {
	    how_many_are_zero = ps_length;
	    for (int i=0; i<ps_length; i++) {
		if (ps[i] == 0) {
		    ps[i] = ps2[sr.nextInt(ps_length)];
		} else {
		    how_many_are_zero--;
		}
	    }
	}

	// With k = 256, the layout is eb[0] = 00, eb[1] = 02, random padding in eb[2..230], eb[231] =
	// 00, and the key in eb[232..255].
	byte[] eb = new byte[k];
	eb[0] = 0x00;
	eb[1] = 0x02;
	System.arraycopy(ps, 0, eb, 2, ps_length);
	eb[ps_length+2] = 0x00;
	for (int i=0; i<data.length; i++) {
	    eb[i+ 2 + ps.length + 1] = data[i];
	}

	// The leading zero byte keeps x positive and smaller than the modulus.
	BigInteger x = new BigInteger(eb);
	BigInteger modulo = new BigInteger(modulus.getValue());
	BigInteger exponente = new BigInteger(exponent.getValue());
	// Raw RSA encryption: x raised to the public exponent modulo n.
	BigInteger y = x.modPow(exponente,modulo);

	// toByteArray can return k+1 bytes (an extra sign byte) or fewer than k bytes (leading zeros
	// dropped), so the value is brought to exactly k bytes.
	byte[] rsa_encoded = y.toByteArray();
	byte[] rsa_ajustado = new byte[k];

	if (rsa_encoded[0] == 0 && rsa_encoded.length > k) {
	    for (int i=0; i<k; i++) {
		rsa_ajustado[i] = rsa_encoded[i+1];
	    }
	} else if (rsa_encoded.length == k) {
	    System.arraycopy(rsa_encoded, 0, rsa_ajustado, 0, k);
	} else {
	    // Left-pads with zeros; for example, a 254-byte result with k = 256 gives diferencia = 2
	    // and two leading zero bytes.
	    int diferencia = k-rsa_encoded.length;
	    for (int i=0; i<diferencia; i++) {
		rsa_ajustado[i] = 0;
	    }
	    for (int i=diferencia; i<k; i++) {
		rsa_ajustado[i] = rsa_encoded[i-diferencia];
	    }
	}

	byte[] encrypted_key = ASN1.encode(rsa_ajustado, "OCTET STRING");
	byte[][] pack2 = {version, issuer_and_sn, keyEncryptionAlgorithm, encrypted_key};
	byte[] recipient_info = ASN1.encode(pack2, "SEQUENCE");

	return recipient_info;
    }

    /**
     * Makes one new DESede key for the message and wraps it for each recipient in turn. An empty
     * dest gives an empty SET, but the key is still generated.
     */
    private static byte[] build_recipientInfos (X509Certificate[] dest) throws Exception {
        KeyGenerator generator = KeyGenerator.getInstance("DESede");
        generator.init(new java.security.SecureRandom());
        simetric_key = generator.generateKey();
        byte[][] recipientInfo = new byte[dest.length][];
        for (int i=0; i<dest.length; i++) {
            recipientInfo[i] = build_recipientInfo(dest[i]);
        }

        byte[] recipientInfos = ASN1.encode(recipientInfo, "SET");

        return recipientInfos;
    }

    /**
     * Reads the certificate and key from the PKCS#12 file and signs with no precomputed signature.
     */
    private static byte[] build_signerInfo(String file, String password, String algoritmo_firma, byte[] file_to_sign,
                                           Provider p, boolean is_empty, boolean doAutAttr) throws Exception {
        X509Certificate cert = Utilities.getCertificateFromPFX(file, password.toCharArray());
        PrivateKey p_Key = Utilities.getPrivateKeyFromPFX(file, password.toCharArray());
        return build_signerInfo(cert, p_Key, algoritmo_firma, file_to_sign, p, null, is_empty, doAutAttr);
    }


    /**
     * Builds one signer entry. The digest names and OIDs are chosen from the signature algorithm,
     * and the signature comes from one of four cases that depend on is_empty, tipo_pkcs7,
     * signature and the attribute flag.
     */
    private static byte[] build_signerInfo(X509Certificate cert, PrivateKey PKey, String algoritmo_firma, byte[] file_to_sign,
                                           Provider p, byte[] signature, boolean is_empty, boolean doAuthenticatedAttr) throws IllegalArgumentException,
                                                                                                                               Exception {
        byte[] version = {0x02,0x01,0x01};

        // Issuer and serial number identify the signer's certificate inside the message.
        byte[] issuer = cert.getIssuerX500Principal().getEncoded();
        byte[] serial_number = cert.getSerialNumber().toByteArray();
	byte[] serial_number_complete = ASN1.encode(serial_number, "INTEGER");

	byte[][] pack = {issuer, serial_number_complete};
        byte[] issuer_and_sn = ASN1.encode(pack, "SEQUENCE");

	// This name-to-OID mapping must match the one in digestAlgorithms, so that both fields name
	// the same digest.
	String strSha256   = "2.16.840.1.101.3.4.2.1";
	String strSha384   = "2.16.840.1.101.3.4.2.2";
	String strSha512   = "2.16.840.1.101.3.4.2.3";
	String strSha224   = "2.16.840.1.101.3.4.2.4";
	String strMd2      = "1.2.840.113549.2.2";
	String strMd5      = "1.2.840.113549.2.5";
	String strSha1     = "1.3.14.3.2.26";

        String strHashAlgOID = "";
	String digestAlgorithmStr = "";
	// Matching ignores case; digestAlgorithmStr is the hash name passed to Utilities.getHash when
	// attributes are built.
	if (algoritmo_firma.equalsIgnoreCase("SHA1withRSA")) {
	    digestAlgorithmStr = "sha1";
	    strHashAlgOID = strSha1;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA224withRSA")) {
	    digestAlgorithmStr = "sha-224";
	    strHashAlgOID = strSha224;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA256withRSA")) {
	    digestAlgorithmStr = "sha-256";
	    strHashAlgOID = strSha256;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA384withRSA")) {
	    digestAlgorithmStr = "sha-384";
	    strHashAlgOID = strSha384;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA512withRSA")) {
	    digestAlgorithmStr = "sha-512";
	    strHashAlgOID = strSha512;
	} else if (algoritmo_firma.equalsIgnoreCase("MD5withRSA")) {
	    digestAlgorithmStr = "md5";
	    strHashAlgOID = strMd5;
	} else if (algoritmo_firma.equalsIgnoreCase("MD2withRSA")) {
	    digestAlgorithmStr = "md2";
	    strHashAlgOID = strMd2;
	} else {
	    throw new IllegalArgumentException ("Invalid signature algorithm "+ algoritmo_firma);
	}

	byte[] digestAlgorithm = Utilities.encodeDigestAlgorithm(strHashAlgOID);

        // Stays a zero-length array when no authenticated attributes are written.
        byte[] aut_attributes = new byte[0];

        // Attributes are added only for detached signed data that this method signs itself, with
        // the attribute flag set.
        if (is_empty && tipo_pkcs7 != SIGNED_AND_ENVELOPE && signature == null && doAuthenticatedAttr) {
            aut_attributes = authenticated_attributes(Utilities.getHash (file_to_sign, digestAlgorithmStr));
	}

        // These fixed algorithm-identifier bytes are written for every signature algorithm name.
        int[] RSA = {0x30, 0x0d, 0x06, 0x09, 0x2a, 0x86, 0x48, 0x86, 0xf7, 0x0d, 0x01, 0x01, 0x01, 0x05, 0x00};
        byte[] digestEncryptionAlgorithm = ASN1.ArrayIntToByte(RSA);
        byte[] pre_ed = new byte[0];

        // Case one signs the attribute encoding, cases two and three sign the raw input, and the
        // last case embeds the caller's signature without checking it.
        if (is_empty && tipo_pkcs7 != SIGNED_AND_ENVELOPE && signature == null && doAuthenticatedAttr) {
            byte[] aut_attributes_mod = new byte[aut_attributes.length];
            System.arraycopy (aut_attributes, 0, aut_attributes_mod, 0, aut_attributes_mod.length);
            // The signature covers the attributes encoded as a SET, while the message holds them
            // under the 0xA0 tag; the length bytes stay the same, so only byte 0 changes.
            aut_attributes_mod[0] = (byte)0x31;//CAMBIO EL LEADING DE A0 POR 31
            pre_ed = encrypted_digest(PKey, aut_attributes_mod, p, algoritmo_firma );
        } else if (is_empty && tipo_pkcs7 != SIGNED_AND_ENVELOPE && signature == null && ! doAuthenticatedAttr) {
            pre_ed = encrypted_digest(PKey, file_to_sign, p, algoritmo_firma );
        } else if (signature == null) {
            pre_ed = encrypted_digest(PKey, file_to_sign, p, algoritmo_firma );
        } else {
            pre_ed = signature;
        }
        byte[] pre_ed2 = new byte[0];
        // In enveloped messages, the signature is encrypted with the content key and IV, so iv
        // must already be set by build_encrypted_content_info.
        if (tipo_pkcs7 == SIGNED_AND_ENVELOPE) {
            Cipher cipher = Cipher.getInstance("DESede/CBC/PKCS5Padding");
            cipher.init(Cipher.ENCRYPT_MODE, simetric_key, iv);
            pre_ed2 = cipher.doFinal(pre_ed);
        } else {
            pre_ed2 = pre_ed;
        }
        byte[] encryptedDigest = ASN1.encode(pre_ed2, "OCTET STRING");
        // Entries appear in SignerInfo order; a zero-length aut_attributes adds no bytes.
        byte[][] pack2 = {version, issuer_and_sn, digestAlgorithm, aut_attributes, digestEncryptionAlgorithm, encryptedDigest
        };
        byte[] signerInfo = ASN1.encode(pack2, "SEQUENCE");

        return signerInfo;
    }

    /**
     * Wraps the single signer entry in a SET.
     */
    private static byte[] build_signerInfos (X509Certificate cert, PrivateKey PKey, String algoritmo_firma,
                                             byte[] text, Provider p, byte[] signature, boolean is_empty,
                                             boolean doAutAttr) throws Exception {
        byte[] signerInfo = build_signerInfo(cert, PKey,  algoritmo_firma, text, p, signature, is_empty, doAutAttr);
        byte[] signerInfos = ASN1.encode(signerInfo, "SET");

        return signerInfos;
    }

    /**
     * Loads the signer from the PKCS#12 file and delegates with no precomputed signature.
     */
    private static byte[] build_signerInfos (String pfx_file, String password, String algoritmo_firma, byte[] text,
                                             Provider p, boolean is_empty, boolean doAutAttr) throws Exception {
	X509Certificate cert = Utilities.getCertificateFromPFX(pfx_file, password.toCharArray());
	PrivateKey p_Key = Utilities.getPrivateKeyFromPFX(pfx_file, password.toCharArray());
        return build_signerInfos(cert, p_Key, algoritmo_firma, text, p, null, is_empty, doAutAttr);
    }

    /**
     * Maps the signature algorithm name to its digest OID and returns a SET holding one algorithm
     * identifier; an unknown name throws IllegalArgumentException here.
     */
    private static byte[] digestAlgorithms(String algoritmo_firma) throws Exception {
	String strSha256   = "2.16.840.1.101.3.4.2.1";
	String strSha384   = "2.16.840.1.101.3.4.2.2";
	String strSha512   = "2.16.840.1.101.3.4.2.3";
	String strSha224   = "2.16.840.1.101.3.4.2.4";
	String strMd2      = "1.2.840.113549.2.2";
	String strMd5      = "1.2.840.113549.2.5";
	String strSha1     = "1.3.14.3.2.26";

        String strHashAlgOID = "";
	if (algoritmo_firma.equalsIgnoreCase("SHA1withRSA")) {
	    strHashAlgOID = strSha1;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA224withRSA")) {
	    strHashAlgOID = strSha224;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA256withRSA")) {
	    strHashAlgOID = strSha256;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA384withRSA")) {
	    strHashAlgOID = strSha384;
	} else if (algoritmo_firma.equalsIgnoreCase("SHA512withRSA")) {
	    strHashAlgOID = strSha512;
	} else if (algoritmo_firma.equalsIgnoreCase("MD5withRSA")) {
	    strHashAlgOID = strMd5;
	} else if (algoritmo_firma.equalsIgnoreCase("MD2withRSA")) {
	    strHashAlgOID = strMd2;
	} else {
	    throw new IllegalArgumentException ("Invalid signature algorithm "+ algoritmo_firma);
	}

	byte[] digestAlgorithm = Utilities.encodeDigestAlgorithm(strHashAlgOID);
	digestAlgorithm = ASN1.encode(digestAlgorithm, "SET");
        return digestAlgorithm;
    }

    /**
     * Despite the name, this returns a full signature: the Signature object hashes the buffer and
     * signs the digest. A null provider uses the default provider lookup.
     */
    static private byte[] encrypted_digest(PrivateKey PKey, byte[] buffer, Provider p, String sigalg) throws Exception {
        byte[] realSig = new byte[0];
        Signature sig = null;
        if (p == null) {
            sig = Signature.getInstance (sigalg);
        } else {
            sig = Signature.getInstance(sigalg, p);
        }
        sig.initSign (PKey);
        sig.update (buffer);
        realSig = sig.sign();
        return realSig;
    }

    /**
     * Reads the private key from the PKCS#12 file, then signs as in the key overload.
     */
    static private byte[] encrypted_digest(String pfx_file, String pass, byte[] buffer, Provider p, String sigalg) throws Exception {
	PrivateKey privKey = Utilities.getPrivateKeyFromPFX(pfx_file, pass.toCharArray());
	return encrypted_digest (privKey, buffer, p, sigalg);
    }

    /**
     * Reads a password-encrypted private key file, decrypts it with PBEWithMD5AndDES, and returns
     * the content bytes of the RSA private exponent.
     */
    private static byte[] get_private_exponent() throws Exception {
	String private_file = "segurisign.key";
	String passw = "KEY_PASSWORD_PLACEHOLDER";

	// The path is relative, so the file is looked up in the process's working directory.
	byte[] private_file_bytes = Utilities.getBytesFromFile(new File(private_file));
	ASN1 _EncryptedPrivateKeyInfo = new ASN1(private_file_bytes);

	// Walks the encrypted key structure: the algorithm identifier with salt and iteration count in
	// its parameters, then the encrypted data.
	ASN1 encryptionAlgorithm = new ASN1(_EncryptedPrivateKeyInfo.getValue());

	ASN1 algorithm = new ASN1(encryptionAlgorithm.getValue());

	ASN1 encryptedData = new ASN1(encryptionAlgorithm.getRemaining());

	ASN1 parameters = new ASN1(algorithm.getRemaining());
	ASN1 salt = new ASN1(parameters.getValue());
	ASN1 iterations = new ASN1(salt.getRemaining());

	// Only the first byte of the iteration count is used below, so a count encoded in more than
	// one byte triggers this warning.
	if (iterations.getValue().length > 1) {
	    System.out.println("ALERTA: No se calculara bien el numero de iteraciones !!! \n\n");
	}

        Cipher cipher = Cipher.getInstance("PBEWithMD5AndDES");
        SecretKeyFactory skf = SecretKeyFactory.getInstance("PBEWithMD5AndDES");
        KeySpec ks = new PBEKeySpec(passw.toCharArray());
        // The salt bytes and the first byte of the count form the PBE parameters.
        AlgorithmParameterSpec aps = new PBEParameterSpec(salt.getValue(),iterations.getValue()[0]);
        SecretKey key = skf.generateSecret(ks);
        cipher.init(Cipher.DECRYPT_MODE,key, aps);
        byte[] decrypted = cipher.doFinal(encryptedData.getValue());

        // The decrypted bytes are PKCS#8, which the RSA key factory parses.
        KeyFactory keyFactory = KeyFactory.getInstance("RSA");
        PKCS8EncodedKeySpec pkcs8_eks = new PKCS8EncodedKeySpec(decrypted);
        PrivateKey private_key = keyFactory.generatePrivate(pkcs8_eks);

	// Walks the key's own encoding down to the RSA private key sequence and steps field by field:
	// version, modulus, public exponent, private exponent and the CRT values.
	ASN1 pkcs8 = new ASN1(private_key.getEncoded());
	ASN1 version = new ASN1(pkcs8.getValue());
	ASN1 oid = new ASN1(version.getRemaining());
	ASN1 privkey = new ASN1(oid.getRemaining());
	ASN1 privkey_value = new ASN1(privkey.getValue());
	ASN1 privkey_ver = new ASN1(privkey_value.getValue());
	ASN1 modulus = new ASN1(privkey_ver.getRemaining());
	ASN1 publicExponent = new ASN1(modulus.getRemaining());
	ASN1 privateExponent = new ASN1(publicExponent.getRemaining());
	ASN1 prime1 = new ASN1(privateExponent.getRemaining());
	ASN1 prime2 = new ASN1(prime1.getRemaining());
	ASN1 exponent1 = new ASN1(prime2.getRemaining());
	ASN1 exponent2 = new ASN1(exponent1.getRemaining());
	ASN1 coefficient = new ASN1(exponent2.getRemaining());

        // Returns the raw content bytes of the private exponent INTEGER, which may include a
        // leading sign byte.
        return privateExponent.getValue();

    }

    /**
     * Returns a fixed, pre-encoded version element shared by both the signed and the enveloped
     * builders; each call returns a new array.
     */
    private static byte[] version () {
        byte[] version = {0x02,0x01,0x01};
        return version;
    }

}
