/*
 * Checked exception that SixBitReader.readBits throws when the payload runs out before the
 * requested bits have been read.
 */
package app.gps;

public final class OutOfBitsException extends Exception {
    public OutOfBitsException() {
        super("Ran out of bits");
    }
}
