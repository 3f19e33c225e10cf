package dalrano.segurisign;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.security.PrivateKey;
import java.security.Provider;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Calendar;

import javax.crypto.Cipher;

import dalrano.segurisign.base64.Base64;

/**
 * Implements all methods to sign.<br>
 * Previous to sign is recomended to configure the object with the methods: setDoDetached, setInputTextDataIs, setVerbose
 * A sample:
 * <code>
	Signer firmador = new Signer();
	firmador.setDoDetached(true);
	firmador.setInputTextDataIs(TEXT);
	firmador.setVerbose(true);

	//PFX sign process 
	firmador.sign(pfxFile,passw,text2sign);

	//OR PEM keys sign process
	firmador.sign(usercert,pemFile,passw,text2sign);

	//Get signed stream
	byte[] outPKCS7 = firmador.getDERSignedMessage();
 * </code>
 * 
 */
public class Signer {

    private static final int MD5_LEN = 16; //128 bits
    private static final int SHA1_LEN = 20; //160 bits
    private static final int SHA224_LEN = 28; //224 bits
    private static final int SHA256_LEN = 32; //256 bits
    private static final int SHA384_LEN = 48; //384 bits
    private static final int SHA512_LEN = 64; //512 bits

    private static final String MD5_NAME = "MD5";
    private static final String SHA1_NAME = "SHA-1";
    private static final String SHA224_NAME = "SHA-224";
    private static final String SHA256_NAME = "SHA-256";
    private static final String SHA384_NAME = "SHA-384";
    private static final String SHA512_NAME = "SHA-512";

    private static final String RSA_MD5_NAME = "MD5withRSA";
    private static final String RSA_SHA1_NAME = "SHA1WithRSA";
    private static final String RSA_SHA224_NAME = "SHA224WithRSA";
    private static final String RSA_SHA256_NAME = "SHA256WithRSA";
    private static final String RSA_SHA384_NAME = "SHA384WithRSA";
    private static final String RSA_SHA512_NAME = "SHA512WithRSA";

    /**
     * Each constant ties a digest name to its matching RSA signature algorithm and to its output
     * length in bytes, which is used to validate hash input.
     */
    public enum DigestAlgorithms {

        MD5(MD5_NAME, RSA_MD5_NAME, MD5_LEN),
        SHA1(SHA1_NAME, RSA_SHA1_NAME, SHA1_LEN),
        SHA224(SHA224_NAME, RSA_SHA224_NAME, SHA224_LEN),
        SHA256(SHA256_NAME, RSA_SHA256_NAME, SHA256_LEN),
        SHA384(SHA384_NAME, RSA_SHA384_NAME, SHA384_LEN),
        SHA512(SHA512_NAME, RSA_SHA512_NAME, SHA512_LEN);

        private final String digAlgName;
        private final String rsaSigAlgName;
        private final int digestLen;

        DigestAlgorithms(final String digAlgName, final String rsaSigAlgName, final int digestLen) {
            this.rsaSigAlgName = rsaSigAlgName;
            this.digAlgName = digAlgName;
            this.digestLen = digestLen;
        }

        /**
         * @return the digAlgName
         */
        public String getDigestAlgorithmName() {
            return digAlgName;
        }

        /**
         * @return the digestLen
         */
        public int getDigestLen() {
            return digestLen;
        }

        /**
         * @return the rsaSigAlgName
         */
        public String getRsaSigAlgName() {
            return rsaSigAlgName;
        }

    }

    private String usercert;
    private String user_privkey;
    DataToSign.Data2Sign inputTextDataIs;
    private byte[] userCertBytes;
    private byte[] user_privKeyBytes;    
    private String passw;
    private String text_to_sign;
    private boolean isPasswSet;
    private boolean isTextToSignSet;
    private boolean isUserCertSet;
    private boolean isUserPrivSet;
    private boolean doDetached;
    private String errorMessage;
    private String resultado; //NOT USED
    private final String license;
    private boolean verbose = false;
    private boolean keysFromP12;
    private boolean isPKCS12Set;
    private String pkcs12Keys;
    private byte[] pkcs12KeysBytes;
    private boolean success;
    private byte[] signature;
    private byte[] msg;
    private byte[] info2Sign;
    private boolean keysSettedAsBytes;
    private DigestAlgorithms digestAlgorithm;

    public Signer() {
        passw = ""; //NOI18N
        text_to_sign = "";
        isPasswSet = false;
        isTextToSignSet = false;
        usercert = "";
        userCertBytes = null;
        user_privkey = "";
        user_privKeyBytes = null;        
        isUserCertSet = false;
        isUserPrivSet = false;
        errorMessage = ""; //NOI18N
        resultado = ""; //NOI18N
        license = "\n\nCopyright 1996-%s Example Vendor Corp.\n"
                + "All rights reserved.\n\n"
                + "The use of this code is granted under the terms established \n"
                + "in the license agreement.\n\n"
                + "Reproduction of this source code, in whole or in part,\n"
                + "in any form or medium without express written permission    \n"
                + "from Example Vendor Corp. is prohibited.         \n\n";
        verbose = false;
        keysFromP12 = false;
        isPKCS12Set = false;
        pkcs12Keys = "";
        pkcs12KeysBytes = null;
        success = false;
        inputTextDataIs = DataToSign.Data2Sign.TEXT;
        doDetached = false;
        // The current year fills the %s in the notice printed on every construction.
        final Calendar cal = Calendar.getInstance();
        System.out.println(String.format(license, cal.get(Calendar.YEAR)));            
        // Default digest is SHA-256 unless setDigestAlgorithm changes it.
        digestAlgorithm = DigestAlgorithms.SHA256;
        keysSettedAsBytes = false;
    }

    /**
     * Checks for missing inputs only record and print errorMessage; they never stop the run, and
     * when several are missing only the last message survives.
     */
    private void _firmaPK1() throws Exception {
        if (keysFromP12) {
            if (!isPKCS12Set) {
                errorMessage = "A personal information exchange file must be set before trying to sign.";
                if (verbose) {
                    System.out.println(errorMessage);
                }
            }
        } else { //using PEM keys
            if (!isUserCertSet) {
                errorMessage = "A digital certificate file must be set before trying to sign.";
                if (verbose) {
                    System.out.println(errorMessage);
                }
            }
            if (!isUserPrivSet) {
                errorMessage = "A private key file must be set before trying to sign.";
                if (verbose) {
                    System.out.println(errorMessage);
                }
            }
        }
        if (!isPasswSet) {
            errorMessage = "A password must be set before trying to sign.";
            if (verbose) {
                System.out.println(errorMessage);
            }
        }
        if (!isTextToSignSet) {
            errorMessage = "A text to be signed must be set.";
            if (verbose) {
                System.out.println(errorMessage);
            }
        }
        // success is reset before loading keys, so a failed attempt never reports the previous
        // call's success.
        success = false;
        PrivateKey privateKey = null;

        try {
            final CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            X509Certificate certificate = null;
            if (!keysFromP12) {
                //PEM key processing
                final InputStream certificateStream = !keysSettedAsBytes ? new FileInputStream(usercert) : new ByteArrayInputStream(userCertBytes);
                try {
                    certificate = (X509Certificate) certificateFactory.generateCertificate(certificateStream);
                } finally {
                    try {
                        certificateStream.close();
                    } catch (Exception e) {
                    }
                }
                final Utilities ut = new Utilities();
                if (!keysSettedAsBytes) {
                    privateKey = ut.getPrivateKeyFromKeyFile(user_privkey, passw);
                } else {
                    privateKey = ut.getPrivateKeyFromKeyFile(user_privKeyBytes, passw);
                }
            } else { //PFX processing.
                try {
                    certificate = !keysSettedAsBytes ? Utilities.getCertificateFromPFX(pkcs12Keys, passw.toCharArray()) : Utilities.getCertificateFromPFX(pkcs12KeysBytes, passw.toCharArray());
                    privateKey = !keysSettedAsBytes ? Utilities.getPrivateKeyFromPFX(pkcs12Keys, passw.toCharArray()) : Utilities.getPrivateKeyFromPFX(pkcs12KeysBytes, passw.toCharArray());
                } catch (Exception e) {
                    errorMessage = e.getMessage() != null ? e.getMessage() : e.toString();

                    // Known provider messages are mapped to user-facing Spanish errors; any other
                    // failure is rethrown with its original message, or with its type when it has none.
                    if (errorMessage.contains("unsupported PKCS12 bag type 1.2.840.113549.1.12.10.1.1")) {
                        throw new Exception("El formato de su pfx es obsoleto o no soportado, intente de favor un formato reciente");
                    }
                    if (errorMessage.contains("toDerInputStream rejects tag") || errorMessage.contains("DER input, Integer tag error")) {
                        throw new Exception("De favor aseg\u00farese que ha seleccionado un archivo pkcs#12");
                    }
                    if (errorMessage.contains("failed to decrypt safe contents entry")) {
                        throw new Exception("Clave de acceso incorrecta");
                    }
                    throw new Exception(errorMessage);
                }

            }

            //Despues de verificar consistencia llamar a firma:
            final Utilities u = new Utilities();
            // The certificate and private key must form a pair; a mismatch aborts before any
            // signing.
            if (!u.verifica_consistencia(certificate, privateKey)) {
                errorMessage = "El par de llaves no es consistente";
                throw new Exception(errorMessage);
            }
            firma(certificate, privateKey, text_to_sign);
        } catch (CertificateException certificateException) {
            errorMessage = "El certificado digital está corrupto o no es un certificado";
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw certificateException;
        } catch (Exception exception) {
            errorMessage = exception.toString();
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw exception;
        } finally {
            // info2Sign is cleared after every attempt, success or failure, so bytes from one
            // byte[] call never leak into a later String call.
            info2Sign = null;            
            privateKey = null;
        }
    }

    /**
     * Get B64 encoded digital signature
     *
     * @return Base 64 signature
     */
    public String getB64Signature() {
        // setEnters is static, so this setting affects every Base64 user in the process.
        Base64.setEnters(false);
        // This throws if no signature was produced, for example when an attached non-hash sign
        // ran.
        return Base64.encode(this.signature);
    }

    /**
     * After a sign method is called this method can be used to return the
     * PKCS7 message in B64
     *
     * @return PKCS7 message in base 64
     */
    public String getB64SignedMessage() {
        Base64.setEnters(false);
        // msg stays null until a sign call succeeds.
        return Base64.encode(this.msg);
    }

    /**
     * Get the selected digest algorithm form digest algorithms: 
     * MD5, SHA-1, SHA-224, SHA-256, SHA-384, SHA-512
     * @return digestAlgorithm
     */
    public DigestAlgorithms getDigestAlgorithm() {
        return digestAlgorithm;
    }

    /**
     * Sets the digest algorithm, it can be one from digest algorithms: 
     * MD5, SHA-1, SHA-224, SHA-256, SHA-384, SHA-512
     * Default digest algorithm is SHA-256
     * @param digestAlgorithm
     */
    public void setDigestAlgorithm(DigestAlgorithms digestAlgorithm) {
        this.digestAlgorithm = digestAlgorithm;
    }

    /**
     * Cipher the data with a private key.
     *
     * @param rsaPrivKey The private key to sign
     * @param toCipher The data to cipher
     * @return The cipheres array of bytes.
     */
    private byte[] cipherWPrivateKey(final PrivateKey rsaPrivKey, final byte[] toCipher) throws Exception {

        Cipher myCipher;
        // PKCS1Padding with ENCRYPT_MODE on a private key yields block type 1 padding, the form
        // RSA signatures use.
        myCipher = Cipher.getInstance("RSA/ECB/PKCS1Padding"); //NOI18N
        if (verbose) {
            System.out.println("myCipher=" + myCipher);
        }
        myCipher.init(Cipher.ENCRYPT_MODE, rsaPrivKey);
        if (verbose) {
            System.out.println("Luego del init");
        }

        final byte[] theValue2Return = myCipher.doFinal(toCipher);
        if (verbose) {
            System.out.println("Luego del doFinal theValue2Return.length=" + theValue2Return.length);
        }
        return theValue2Return;
    }

    /**
     * Packs the hash into the DigestInfo form for digAlg, then encrypts it with the private key to
     * form a PKCS#1 v1.5 signature value.
     */
    private byte[] encodeSignature(final PrivateKey privKey, final byte[] hash, final String digAlg) throws Exception {
        try {
            final byte[] toSign_ = ToSignDigest.packDigest(hash, digAlg);
            if (verbose) {
                System.out.println("Antes de cifrar la digestion codificada " + toSign_.length);
                System.out.println(Utilities.PrintBytes(toSign_));
            }
            return cipherWPrivateKey(privKey, toSign_);
        } catch (Exception e) {
            final String theError = e.getMessage();
            if (verbose) {
                e.printStackTrace();
            }
            if (theError.indexOf("unsupported PKCS12 bag type 1.2.840.113549.1.12.10.1.1") != -1) {
                throw new Exception("The format of your pfx is unsupported or old, please try another one");
            }
            if (theError.indexOf("toDerInputStream rejects tag") != -1) {
                throw new Exception("Please be sure a pfx file was selected");
            }
            throw new Exception(theError);
        }

    }

    /**
     * Chooses what goes into the PKCS#7: detached mode carries only the hash, attached mode
     * carries the content itself.
     */
    private void firma(final X509Certificate x509certificate, final PrivateKey privatekey, final String inputText) throws Exception {
        final Provider prov = null; //PROVIDER not being used
        final String signAlg = digestAlgorithm.getRsaSigAlgName();
        final String hashAlg = digestAlgorithm.getDigestAlgorithmName();
        byte[] infoHash = null;
        byte[] info = null;
        // Byte input set by a byte[] sign overload takes precedence over text_to_sign; text, file
        // and hex hash modes are used only when no bytes are pending.
        if (info2Sign != null && info2Sign.length != 0) { //data. either to hash (detached) or for sign (sign)    
            if (inputTextDataIs.equals(DataToSign.Data2Sign.HASH)) {
                // Binary hash input must match the digest size exactly, e.g. 32 bytes for SHA-256;
                // a mismatch aborts before any key use.
                if (info2Sign.length != digestAlgorithm.digestLen) { //if digest len not match the input data len
                    throw new Exception("Invalid binary hash for signing process: " + digestAlgorithm.getRsaSigAlgName());
                }
                infoHash = info2Sign;
                // Clearing info2Sign marks that the binary hash was consumed, which the signature
                // condition below relies on.
                info2Sign = null;
            } else if (doDetached) {
                infoHash = Utilities.getHash(info2Sign, hashAlg);
            } else {
                info = info2Sign;
            }
        } else {
            if (inputTextDataIs.equals(DataToSign.Data2Sign.FILE)) {
                if (doDetached) {
                    final File theFile2Hash = new File(inputText);
                    infoHash = Utilities.getHashFromFile(hashAlg, theFile2Hash);
                } else {
                    info = Utilities.getBytesFromFile(inputText);
                }
            } else if (inputTextDataIs.equals(DataToSign.Data2Sign.HASH)) {
                // Hex hash input takes two characters per byte, so SHA-256 needs exactly 64 hex
                // characters.
                if (inputText.length() != digestAlgorithm.digestLen * 2) { //if digest len not match the input data len
                    throw new Exception("Invalid hex hash for signing process: " + digestAlgorithm.getRsaSigAlgName());
                }
                infoHash = Utilities.hexStr2ByteArray(inputText);

                // In attached hash mode the hash bytes themselves become the encapsulated content.
                if (!doDetached) {
                    info = infoHash;
                }
            } else if (inputTextDataIs.equals(DataToSign.Data2Sign.TEXT)) {
                if (doDetached) {
                    // getBytes() uses the platform default charset, so the same text can hash
                    // differently across platforms.
                    infoHash = Utilities.getHash(inputText.getBytes(), hashAlg);
                } else {
                    info = inputText.getBytes();
                }
            } else {
                throw new Exception("Input text was not defined properly");
            }
        }

        // A raw hash with no data argument is signed here even when not detached; when info2Sign
        // held a binary hash it was cleared above, so this path also runs for it. A call that
        // computes none passes none, and build_pkcs7 then signs the content itself.
        signature = null;
        if (doDetached || (inputTextDataIs.equals(DataToSign.Data2Sign.HASH) && info2Sign == null)) {
            signature = encodeSignature(privatekey, infoHash, digestAlgorithm.getDigestAlgorithmName());
        }
        msg = PKCS7.build_pkcs7(signAlg, doDetached ? infoHash : info, x509certificate, privatekey, prov, signature, doDetached, false);
        if (verbose) {
            System.out.println("El arreglo de bytes del pkcs7 tiene una longitud de " + msg.length + " bytes.");
        }
        success = true;
    }

    /**
     * Returns the error message setted when any exception is thrown during
     * the sign process
     *
     * @return The error message string.
     */
    public String getErrorMessage() {
        if (verbose) {
            System.out.println(errorMessage);
        }
        return errorMessage;
    }

    /**
     * Returns a byte array containing the SignedData ASN.1 DER stream
     * generated by the sign process
     *
     * @return A ASN.1 DER stream conforming to the cryptographic message
     * syntax standart, or null if sign process fail
     */
    public byte[] getDERSignedMessage() {
        return msg;
    }

    /**
     * Returns the detached attribute.
     *
     * @return true if the detached attribute is setted
     */
    public boolean isDoDetached() {
        return doDetached;
    }

    /**
     * Whether the sign operation was successful.
     *
     * @return true for a successful sign operation, false otherwise
     */
    public boolean isSuccess() {
        return success;
    }

    /**
     * Set detached attribute for the SignedData Class by default is set in
     * false
     *
     * @param doDetached set true if is necessary detached signature, false
     * otherwise
     */
    public void setDoDetached(boolean doDetached) {
        this.doDetached = doDetached;
    }

    /**
     * Sets how the input to sign is interpreted
     *
     * @param inputTextDataIs whether the input is text, a file path or a hash
     */
    public void setInputTextDataIs(DataToSign.Data2Sign inputTextDataIs) {
        this.inputTextDataIs = inputTextDataIs;
    }

    /**
     * Enables console messages during the sign process
     *
     * @param verbose set true to generate the messages
     */
    public void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    /**
     * Sign the text give the two strings pointing to the key sotre in pem
     * format and the password
     *
     * @throws Exception Exception can be thrown during method execution
     * @param userCertificatePath The path to .pem digital certificate.
     * @param userPrivateKeyPath The path to .pem private key.
     * @param privateKeyPassword The password for the private key.
     * @param toSign the string that we want to sign
     */
    public void sign(String userCertificatePath, String userPrivateKeyPath, String privateKeyPassword, String toSign) throws Exception {

        if (verbose) {
            System.out.println("firmaPK1 - par de llaves"); //NOI18N
            System.out.println("Parametros recibidos:");                //NOI18N
            System.out.println("1 - " + userCertificatePath);                         //NOI18N
            System.out.println("2 - " + userPrivateKeyPath);                      //NOI18N
            System.out.println("3 - ****");                      //NOI18N
            System.out.println("4 - *" + toSign + "*");                   //NOI18N
            System.out.println("5 - doDetached " + doDetached);                   //NOI18N
            System.out.println("6 - inputTextDataIs " + inputTextDataIs);         }                             //NOI18N
        if (userCertificatePath == null || userCertificatePath.equals("")) { //NOI18N
            errorMessage = "Digital certificate cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.usercert = userCertificatePath;
        this.isUserCertSet = true;

        if (userPrivateKeyPath == null || userPrivateKeyPath.equals("")) { //NOI18N
            errorMessage = "Private key cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.user_privkey = userPrivateKeyPath;
        this.isUserPrivSet = true;

        if (privateKeyPassword == null || privateKeyPassword.equals("")) { //NOI18N
            errorMessage = "Password cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.passw = privateKeyPassword;
        this.isPasswSet = true;

        if (toSign == null || toSign.equals("")) { //NOI18N
            errorMessage = "Text to sign cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.text_to_sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        // Selects PEM path inputs for _firmaPK1.
        this.keysFromP12 = false;
        this.keysSettedAsBytes = false;
        _firmaPK1();
    }

    /**
     * Sign the text give a string pointing to the pfx and the password
     *
     * @throws Exception Exception can be thrown during method execution
     * @param pkcs12Path The path to personal information exchange file.
     * @param pkcs12Password The password for the personal information exchange
     * file.
     * @param toSign the string that we want to sign
     */
    public void sign(String pkcs12Path, String pkcs12Password, String toSign) throws Exception {

        if (verbose) {
            System.out.println("firmaPK1 - par de llaves"); //NOI18N
            System.out.println("Parametros recibidos:");                //NOI18N
            System.out.println("1 - " + pkcs12Path);                                 //NOI18N
            System.out.println("2 - ****");                              //NOI18N
            System.out.println("3 - " + toSign);                           //NOI18N
            System.out.println("4 - doDetached " + doDetached);                   //NOI18N
            System.out.println("5 - inputTextDataIs " + inputTextDataIs);
        } //NOI18N

        if (pkcs12Path == null || pkcs12Path.equals("")) { //NOI18N
            errorMessage = "Personal information exchange file cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.pkcs12Keys = pkcs12Path;
        this.isPKCS12Set = true;
        if (pkcs12Password == null || pkcs12Password.equals("")) { //NOI18N
            errorMessage = "Password cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.passw = pkcs12Password;
        this.isPasswSet = true;

        if (toSign == null || toSign.equals("")) { //NOI18N
            errorMessage = "Input to sign cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.text_to_sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        // Selects PKCS#12 path input for _firmaPK1.
        this.keysFromP12 = true;
        this.keysSettedAsBytes = false;
        _firmaPK1();
    }

    /**
     * Sign a byte array giving a string pointing to the pfx and the password
     *
     * @throws Exception Exception can be thrown during method execution
     * @param pkcs12Path The path to personal information exchange file.
     * @param pkcs12Password The password for the personal information exchange
     * file.
     * @param toSign the byte array that we want to sign
     */
    public void sign(String pkcs12Path, String pkcs12Password, byte[] toSign) throws Exception {

        if (pkcs12Path == null || pkcs12Path.equals("")) { //NOI18N
            errorMessage = "Personal information exchange file cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.pkcs12Keys = pkcs12Path;
        this.isPKCS12Set = true;
        if (pkcs12Password == null || pkcs12Password.equals("")) { //NOI18N
            errorMessage = "Password cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.passw = pkcs12Password;
        this.isPasswSet = true;

        if (toSign == null || toSign.length == 0) { //NOI18N
            errorMessage = "Input to sign cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        // Bytes go to info2Sign rather than text_to_sign, so firma takes the byte branch.
        this.info2Sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        this.keysFromP12 = true;
        this.keysSettedAsBytes = false;
        _firmaPK1();
    }

    /**
     * Sign a byte array give the two strings pointing to the key sotre in pem
     * format and the password
     *
     * @throws Exception Exception can be thrown during method execution
     * @param userCertificatePath The path to .pem digital certificate.
     * @param userPrivateKeyPath The path to .pem private key.
     * @param privateKeyPassword The password for the private key.
     * @param toSign the byte array that we want to sign
     */
    public void sign(String userCertificatePath, String userPrivateKeyPath, String privateKeyPassword, byte[] toSign) throws Exception {

        if (verbose) {
            System.out.println("firmaPK1 - par de llaves"); //NOI18N
            System.out.println("Parametros recibidos:");                //NOI18N
            System.out.println("1 - " + userCertificatePath);                         //NOI18N
            System.out.println("2 - " + userPrivateKeyPath);                      //NOI18N
            System.out.println("3 - ****");                      //NOI18N
            System.out.println("4 - *" + toSign + "*");                   //NOI18N
            System.out.println("5 - doDetached " + doDetached);                   //NOI18N
            System.out.println("6 - inputTextDataIs " + inputTextDataIs);         }                             //NOI18N
        if (userCertificatePath == null || userCertificatePath.equals("")) { //NOI18N
            errorMessage = "Digital certificate cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.usercert = userCertificatePath;
        this.isUserCertSet = true;

        if (userPrivateKeyPath == null || userPrivateKeyPath.equals("")) { //NOI18N
            errorMessage = "Private key cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.user_privkey = userPrivateKeyPath;
        this.isUserPrivSet = true;

        if (privateKeyPassword == null || privateKeyPassword.equals("")) { //NOI18N
            errorMessage = "Password cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.passw = privateKeyPassword;
        this.isPasswSet = true;

        if (toSign == null || toSign.length == 0) { //NOI18N
            errorMessage = "Data to sign cannot be null or an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        // Bytes go to info2Sign, which firma checks before text_to_sign.
        this.info2Sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        this.keysFromP12 = false;
        this.keysSettedAsBytes = false;
        _firmaPK1();
    }

    /**
     * Sign the text giving two byte arrays that represents the private key
     * and the digital certificate
     *
     * @throws Exception Exception can be thrown during method execution
     * @param privateKey The byte[] with the private key to sign.
     * @param certificate The byte[] with the .pem digital certificate.
     * @param privateKeyPassword The password for the private key.
     * @param toSign the string that we want to sign
     */
    public void sign(byte[] privateKey, byte[] certificate, String privateKeyPassword, String toSign) throws Exception {
        if (privateKey == null || privateKey.length == 0) {
            errorMessage = "Invalid argument privateKey"; //NOI18N
            throw new IllegalArgumentException(errorMessage);
        }
        // A first byte of 0x30 is taken as DER (an ASN.1 SEQUENCE tag); anything else is treated
        // as Base64 text and decoded.
        this.user_privKeyBytes = privateKey[0] == 0x30 ? privateKey : Base64.decode(new String(privateKey));
        this.isUserPrivSet = true;

        if (certificate == null || certificate.length == 0) {
            errorMessage = "Invalid argument certificate"; //NOI18N
            throw new IllegalArgumentException(errorMessage);
        }
        // Same DER-or-Base64 rule as for the private key.
        this.userCertBytes = certificate[0] == 0x30 ? certificate : Base64.decode(new String(certificate));
        this.isUserCertSet = true;

        // Unlike the path overloads, blank whitespace-only passwords are also rejected here.
        if (privateKeyPassword == null || privateKeyPassword.trim().isEmpty()) { //NOI18N
            errorMessage = "Invalid argument privateKeyPassword"; //NOI18N
            throw new IllegalArgumentException(errorMessage);
        }
        this.passw = privateKeyPassword;
        this.isPasswSet = true;

        if (toSign == null || toSign.trim().isEmpty()) { //NOI18N
            errorMessage = "Data to sign cannot be null or an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.text_to_sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        this.keysFromP12 = false;
        // Tells _firmaPK1 to read the decoded certificate and key bytes instead of file paths.
        this.keysSettedAsBytes = true;
        _firmaPK1();
    }

    /**
     * Sign the text giving a byte array that represents a pfx file and its
     * password
     *
     * @throws Exception Exception can be thrown during method execution
     * @param pkcs12Bytes The byte[] representing a pfx file to sign.
     * @param pkcs12Password The password for the private key.
     * @param toSign the string that we want to sign
     */
    public void sign(byte[] pkcs12Bytes, String pkcs12Password, String toSign) throws Exception {
        if (pkcs12Bytes == null || pkcs12Bytes.length == 0) {
            errorMessage = "Invalid argument pkcs12Bytes"; //NOI18N
            throw new IllegalArgumentException(errorMessage);
        }

        // The password is checked before the bytes are decoded, so a bad password leaves the
        // stored key bytes untouched.
        if (pkcs12Password == null || pkcs12Password.trim().isEmpty()) { //NOI18N
            errorMessage = "Password cannot be an empty string"; //NOI18N
            throw new IllegalArgumentException(errorMessage);
        }
        // Same DER-or-Base64 rule as for the key material; it runs only after both argument checks
        // pass.
        this.pkcs12KeysBytes = pkcs12Bytes[0] == 0x30 ? pkcs12Bytes : Base64.decode(new String(pkcs12Bytes));
        this.isPKCS12Set = true;
        this.passw = pkcs12Password;
        this.isPasswSet = true;

        if (toSign == null || toSign.trim().isEmpty()) { //NOI18N
            errorMessage = "Input to sign cannot be an empty string"; //NOI18N
            if (verbose) {
                System.out.println(errorMessage);
            }
            throw new Exception(errorMessage);
        }
        this.text_to_sign = toSign;
        this.isTextToSignSet = true;
        this.errorMessage = "";
        this.resultado = "";
        this.keysFromP12 = true;
        // Tells _firmaPK1 to read pkcs12KeysBytes instead of a file path.
        this.keysSettedAsBytes = true;
        _firmaPK1();
    }

}
