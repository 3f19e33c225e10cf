package dalrano.segurisign;

/**
 * Builds the value that an RSA PKCS#1 v1.5 signature encrypts.
 */
class ToSignDigest {

    /**
     * DigestInfo ::= SEQUENCE { AlgorithmIdentifier, OCTET STRING hash }
     *
     * @param hash the digest of the data
     * @param digestName MD5, SHA-1, SHA-224, SHA-256, SHA-384 or SHA-512
     * @return the DER DigestInfo
     */
    static byte[] packDigest(byte[] hash, String digestName) throws Exception {
        final String oid = switch (digestName) {
            case "MD5" -> "1.2.840.113549.2.5";
            case "SHA-1" -> "1.3.14.3.2.26";
            case "SHA-224" -> "2.16.840.1.101.3.4.2.4";
            case "SHA-256" -> "2.16.840.1.101.3.4.2.1";
            case "SHA-384" -> "2.16.840.1.101.3.4.2.2";
            case "SHA-512" -> "2.16.840.1.101.3.4.2.3";
            default -> throw new IllegalArgumentException("Invalid digest algorithm " + digestName);
        };
        final byte[][] pack = {Utilities.encodeDigestAlgorithm(oid), ASN1.encode(hash, "OCTET STRING")};
        return ASN1.encode(pack, "SEQUENCE");
    }
}
