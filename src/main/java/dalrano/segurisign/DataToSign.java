package dalrano.segurisign;

/**
 * Tells how the input given to a sign method is read.
 */
public class DataToSign {

    /**
     * TEXT: the input itself is signed; FILE: the input is a path and its file is signed;
     * HASH: the input is a digest already computed (hex text or binary bytes).
     */
    public enum Data2Sign {
        TEXT, FILE, HASH
    }
}
