package dalrano.segurisign;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

/**
 * DER encoding of the ASN.1 elements that PKCS7 builds, and reading of one element at a time.
 */
class ASN1 {

    private final byte[] value;
    private final byte[] remaining;

    /**
     * Reads the first element of a DER stream: its content is getValue() and the bytes after it
     * getRemaining().
     *
     * @param der the DER stream
     */
    ASN1(byte[] der) {
        int pos = 1;
        int length = der[pos++] & 0xFF;
        if (length > 0x7F) { //long form: the low bits count the length octets
            final int octets = length & 0x7F;
            length = 0;
            for (int i = 0; i < octets; i++) {
                length = (length << 8) | (der[pos++] & 0xFF);
            }
        }
        value = Arrays.copyOfRange(der, pos, pos + length);
        remaining = Arrays.copyOfRange(der, pos + length, der.length);
    }

    byte[] getValue() {
        return value;
    }

    byte[] getRemaining() {
        return remaining;
    }

    static byte[] ArrayIntToByte(int[] values) {
        final byte[] bytes = new byte[values.length];
        for (int i = 0; i < values.length; i++) {
            bytes[i] = (byte) values[i];
        }
        return bytes;
    }

    static byte[] encode(byte[] content, String type) {
        return encode(content, tag(type));
    }

    /**
     * Wraps the concatenated parts; an empty part adds nothing.
     */
    static byte[] encode(byte[][] parts, String type) {
        return encode(parts, tag(type));
    }

    static byte[] encode(byte[][] parts, int tag) {
        final ByteArrayOutputStream content = new ByteArrayOutputStream();
        for (byte[] part : parts) {
            content.writeBytes(part);
        }
        return encode(content.toByteArray(), tag);
    }

    /**
     * Tag, definite length (short form below 128, long form above) and content.
     */
    static byte[] encode(byte[] content, int tag) {
        final ByteArrayOutputStream der = new ByteArrayOutputStream();
        der.write(tag);
        if (content.length < 0x80) {
            der.write(content.length);
        } else {
            final int octets = (Integer.SIZE - Integer.numberOfLeadingZeros(content.length) + 7) / 8;
            der.write(0x80 | octets);
            for (int i = octets - 1; i >= 0; i--) {
                der.write(content.length >>> (8 * i));
            }
        }
        der.writeBytes(content);
        return der.toByteArray();
    }

    private static int tag(String type) {
        return switch (type) {
            case "SEQUENCE" -> 0x30;
            case "SET" -> 0x31;
            case "OCTET STRING" -> 0x04;
            case "INTEGER" -> 0x02;
            default -> throw new IllegalArgumentException("Unknown ASN.1 type " + type);
        };
    }
}
