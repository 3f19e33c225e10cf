package dalrano.segurisign;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

import java.io.FileInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.MessageDigest;
import java.security.Signature;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.HexFormat;

import org.bouncycastle.cert.X509CertificateHolder;
import org.bouncycastle.cms.CMSProcessableByteArray;
import org.bouncycastle.cms.CMSSignedData;
import org.bouncycastle.cms.SignerInformation;
import org.bouncycastle.cms.jcajce.JcaSimpleSignerInfoVerifierBuilder;
import org.junit.Test;

public class SignerTest {

    private static final String DIR = "src/test/resources/";
    private static final String P12 = DIR + "store.p12";
    private static final String CERT = DIR + "cert.pem";
    private static final String KEY = DIR + "key.pem";
    private static final String PASS = "secret";
    private static final String TEXT = "Texto de prueba";

    /** Verifies the message's only signer with its certificate; detached is the content for a detached message. */
    private static CMSSignedData verify(byte[] p7, byte[] detached) throws Exception {
        final CMSSignedData cms = detached == null ? new CMSSignedData(p7) : new CMSSignedData(new CMSProcessableByteArray(detached), p7);
        final X509CertificateHolder cert = (X509CertificateHolder) cms.getCertificates().getMatches(null).iterator().next();
        final SignerInformation signer = cms.getSignerInfos().getSigners().iterator().next();
        assertTrue(signer.verify(new JcaSimpleSignerInfoVerifierBuilder().build(cert)));
        return cms;
    }

    private static void assertAttached(byte[] p7, byte[] content) throws Exception {
        assertArrayEquals(content, (byte[]) verify(p7, null).getSignedContent().getContent());
    }

    private static byte[] bytes(String file) throws Exception {
        return Files.readAllBytes(Path.of(DIR, file));
    }

    @Test
    public void signsTextAttachedWithPkcs12() throws Exception {
        final Signer s = new Signer();
        s.sign(P12, PASS, TEXT);
        assertTrue(s.isSuccess());
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
        assertEquals(Base64.getEncoder().encodeToString(s.getDERSignedMessage()), s.getB64SignedMessage());
    }

    @Test
    public void signsTextDetached() throws Exception {
        final Signer s = new Signer();
        s.setDoDetached(true);
        s.sign(P12, PASS, TEXT);
        verify(s.getDERSignedMessage(), TEXT.getBytes());
        assertNull(new CMSSignedData(s.getDERSignedMessage()).getSignedContent());
        final X509Certificate cert = (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new FileInputStream(CERT));
        final Signature rsa = Signature.getInstance("SHA256withRSA");
        rsa.initVerify(cert);
        rsa.update(TEXT.getBytes());
        assertTrue(rsa.verify(Base64.getDecoder().decode(s.getB64Signature())));
    }

    @Test
    public void reusedSignerSignsAttachedAfterDetached() throws Exception {
        final Signer s = new Signer();
        s.setDoDetached(true);
        s.sign(P12, PASS, "first");
        s.setDoDetached(false);
        s.sign(P12, PASS, "second text");
        assertAttached(s.getDERSignedMessage(), "second text".getBytes());
    }

    @Test
    public void signsBytes() throws Exception {
        final byte[] data = {0, 1, 2, (byte) 0xFF};
        final Signer s = new Signer();
        s.sign(P12, PASS, data);
        assertAttached(s.getDERSignedMessage(), data);
        s.sign(CERT, KEY, PASS, data);
        assertAttached(s.getDERSignedMessage(), data);
    }

    @Test
    public void signsWithCertificateAndEncryptedKeyFiles() throws Exception {
        final Signer s = new Signer();
        s.sign(CERT, KEY, PASS, TEXT);
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
    }

    @Test
    public void signsWithKeyMaterialInMemoryAsDerAndBase64() throws Exception {
        final Base64.Encoder b64 = Base64.getEncoder();
        final Signer s = new Signer();
        s.sign(bytes("key.der"), bytes("cert.der"), PASS, TEXT);
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
        s.sign(b64.encode(bytes("key.der")), b64.encode(bytes("cert.der")), PASS, TEXT);
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
        s.sign(bytes("store.p12"), PASS, TEXT);
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
        s.sign(b64.encode(bytes("store.p12")), PASS, TEXT);
        assertAttached(s.getDERSignedMessage(), TEXT.getBytes());
    }

    @Test
    public void signsFileAndHashInput() throws Exception {
        final Signer s = new Signer();
        s.setInputTextDataIs(DataToSign.Data2Sign.FILE);
        s.sign(P12, PASS, DIR + "cert.der");
        assertAttached(s.getDERSignedMessage(), bytes("cert.der"));
        s.setDoDetached(true);
        s.sign(P12, PASS, DIR + "cert.der");
        verify(s.getDERSignedMessage(), bytes("cert.der"));

        final byte[] hash = MessageDigest.getInstance("SHA-256").digest(TEXT.getBytes());
        s.setInputTextDataIs(DataToSign.Data2Sign.HASH);
        s.sign(P12, PASS, HexFormat.of().formatHex(hash));
        verify(s.getDERSignedMessage(), TEXT.getBytes());
        s.sign(P12, PASS, hash);
        verify(s.getDERSignedMessage(), TEXT.getBytes());

        Exception e = assertThrows(Exception.class, () -> s.sign(P12, PASS, "abcd"));
        assertEquals("Invalid hex hash for signing process: SHA256WithRSA", e.getMessage());
        e = assertThrows(Exception.class, () -> s.sign(P12, PASS, new byte[20]));
        assertEquals("Invalid binary hash for signing process: SHA256WithRSA", e.getMessage());
    }

    @Test
    public void signsWithChosenDigestAlgorithm() throws Exception {
        final Signer s = new Signer();
        s.setDoDetached(true);
        s.setDigestAlgorithm(Signer.DigestAlgorithms.SHA512);
        s.sign(P12, PASS, TEXT);
        final SignerInformation signer = verify(s.getDERSignedMessage(), TEXT.getBytes()).getSignerInfos().getSigners().iterator().next();
        assertEquals("2.16.840.1.101.3.4.2.3", signer.getDigestAlgOID());
    }

    @Test
    public void refusesEmptyArgumentsWrongPasswordsAndMismatchedKeys() throws Exception {
        final Signer s = new Signer();
        Exception e = assertThrows(Exception.class, () -> s.sign(P12, PASS, ""));
        assertEquals("Input to sign cannot be an empty string", e.getMessage());

        s.sign(P12, PASS, TEXT);
        assertThrows(Exception.class, () -> s.sign(P12, "wrong", TEXT));
        assertFalse(s.isSuccess());
        assertThrows(Exception.class, () -> s.sign(CERT, KEY, "wrong", TEXT));

        e = assertThrows(Exception.class, () -> s.sign(CERT, DIR + "other-key.pem", PASS, TEXT));
        assertEquals("El par de llaves no es consistente", e.getMessage());
    }
}
