import java.nio.file.Files;
import java.nio.file.Path;

import dalrano.segurisign.DataToSign;
import dalrano.segurisign.Signer;

/**
 * Signs a text with a PKCS#12 file and writes the detached PKCS#7 message in DER.
 * Usage: java -cp target/segurisign-1.0.jar examples/Sign.java store.p12 password "text" out.p7
 */
public class Sign {

    public static void main(String[] args) throws Exception {
        Signer firmador = new Signer();
        firmador.setDoDetached(true);
        firmador.setInputTextDataIs(DataToSign.Data2Sign.TEXT);

        firmador.sign(args[0], args[1], args[2]);

        byte[] outPKCS7 = firmador.getDERSignedMessage();
        Files.write(Path.of(args[3]), outPKCS7);
    }
}
