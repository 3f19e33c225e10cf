package dalrano.segurisign.base64;

/**
 * Base64 encoding and decoding, done by java.util.Base64.
 */
public class Base64 {

    private static boolean enters = true;

    /**
     * Turns line breaks in the output of encode on or off.
     *
     * @param enters true to break the output in lines of 76 characters
     */
    public static void setEnters(boolean enters) {
        Base64.enters = enters;
    }

    public static String encode(byte[] data) {
        return (enters ? java.util.Base64.getMimeEncoder() : java.util.Base64.getEncoder()).encodeToString(data);
    }

    /**
     * Decodes Base64 text; line breaks and other characters outside the alphabet are skipped.
     */
    public static byte[] decode(String data) {
        return java.util.Base64.getMimeDecoder().decode(data);
    }
}
