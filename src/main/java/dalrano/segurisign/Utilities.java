package dalrano.segurisign;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyFactory;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.MessageDigest;
import java.security.PrivateKey;
import java.security.cert.X509Certificate;
import java.security.interfaces.RSAPrivateKey;
import java.security.interfaces.RSAPublicKey;
import java.util.Collections;
import java.util.HexFormat;

import javax.crypto.Cipher;
import javax.crypto.EncryptedPrivateKeyInfo;
import javax.crypto.SecretKey;
import javax.crypto.SecretKeyFactory;
import javax.crypto.spec.PBEKeySpec;

import org.ietf.jgss.Oid;

import dalrano.segurisign.base64.Base64;

/**
 * Key, certificate, hash and file helpers for Signer and PKCS7.
 */
class Utilities {

    private static final String ENCRYPTED_KEY_PEM = "-----BEGIN ENCRYPTED PRIVATE KEY-----";

    static X509Certificate getCertificateFromPFX(String path, char[] password) throws Exception {
        return getCertificateFromPFX(getBytesFromFile(path), password);
    }

    /**
     * The certificate of the first key entry in a PKCS#12 file.
     */
    static X509Certificate getCertificateFromPFX(byte[] pfx, char[] password) throws Exception {
        final KeyStore store = loadPFX(pfx, password);
        return (X509Certificate) store.getCertificate(keyAlias(store));
    }

    static PrivateKey getPrivateKeyFromPFX(String path, char[] password) throws Exception {
        return getPrivateKeyFromPFX(getBytesFromFile(path), password);
    }

    /**
     * The private key of the first key entry in a PKCS#12 file.
     */
    static PrivateKey getPrivateKeyFromPFX(byte[] pfx, char[] password) throws Exception {
        final KeyStore store = loadPFX(pfx, password);
        return (PrivateKey) store.getKey(keyAlias(store), password);
    }

    private static KeyStore loadPFX(byte[] pfx, char[] password) throws Exception {
        final KeyStore store = KeyStore.getInstance("PKCS12");
        store.load(new ByteArrayInputStream(pfx), password);
        return store;
    }

    private static String keyAlias(KeyStore store) throws KeyStoreException {
        for (String alias : Collections.list(store.aliases())) {
            if (store.isKeyEntry(alias)) {
                return alias;
            }
        }
        throw new KeyStoreException("The PKCS#12 file holds no private key");
    }

    /**
     * AlgorithmIdentifier ::= SEQUENCE { OID, NULL }
     *
     * @param dottedOid the algorithm's OID, e.g. 2.16.840.1.101.3.4.2.1
     */
    static byte[] encodeDigestAlgorithm(String dottedOid) throws Exception {
        final byte[][] pack = {new Oid(dottedOid).getDER(), {0x05, 0x00}};
        return ASN1.encode(pack, "SEQUENCE");
    }

    /**
     * @param alg a MessageDigest name in any case, e.g. SHA-256, sha1, md5
     */
    static byte[] getHash(byte[] data, String alg) throws Exception {
        return MessageDigest.getInstance(alg).digest(data);
    }

    static byte[] getHashFromFile(String alg, File file) throws Exception {
        return getHash(getBytesFromFile(file), alg);
    }

    static byte[] getBytesFromFile(File file) throws Exception {
        return Files.readAllBytes(file.toPath());
    }

    static byte[] getBytesFromFile(String path) throws Exception {
        return getBytesFromFile(new File(path));
    }

    static byte[] hexStr2ByteArray(String hex) {
        return HexFormat.of().parseHex(hex);
    }

    static String PrintBytes(byte[] bytes) {
        return HexFormat.ofDelimiter(" ").formatHex(bytes);
    }

    PrivateKey getPrivateKeyFromKeyFile(String path, String password) throws Exception {
        return getPrivateKeyFromKeyFile(getBytesFromFile(path), password);
    }

    /**
     * The RSA private key from an encrypted PKCS#8 key (EncryptedPrivateKeyInfo), in DER or PEM.
     */
    PrivateKey getPrivateKeyFromKeyFile(byte[] key, String password) throws Exception {
        final String pem = new String(key, StandardCharsets.US_ASCII);
        final int begin = pem.indexOf(ENCRYPTED_KEY_PEM);
        if (begin >= 0) {
            key = Base64.decode(pem.substring(begin + ENCRYPTED_KEY_PEM.length(), pem.indexOf("-----END", begin)));
        }
        final EncryptedPrivateKeyInfo info = new EncryptedPrivateKeyInfo(key);
        // For PBES2 the JDK names the cipher by its parameters, e.g. PBEWithHmacSHA256AndAES_256.
        final String algorithm = info.getAlgName().equals("PBES2") ? info.getAlgParameters().toString() : info.getAlgName();
        final SecretKey secret = SecretKeyFactory.getInstance(algorithm).generateSecret(new PBEKeySpec(password.toCharArray()));
        final Cipher cipher = Cipher.getInstance(algorithm);
        cipher.init(Cipher.DECRYPT_MODE, secret, info.getAlgParameters());
        return KeyFactory.getInstance("RSA").generatePrivate(info.getKeySpec(cipher));
    }

    /**
     * @return true only when the private key belongs to the certificate's public key
     */
    boolean verifica_consistencia(X509Certificate certificate, PrivateKey privateKey) {
        return certificate.getPublicKey() instanceof RSAPublicKey publicKey
                && privateKey instanceof RSAPrivateKey rsaPrivateKey
                && publicKey.getModulus().equals(rsaPrivateKey.getModulus());
    }
}
