package app.brivomex;

/**
 * Line settings of the USB serial port. The defaults are those of NMEA 0183: 4800 baud, 8 data
 * bits, no parity, 1 stop bit. stopBits and parity use the CDC line coding values (stop bits 0 = 1,
 * 1 = 1.5, 2 = 2; parity 0 none, 1 odd, 2 even, 3 mark, 4 space).
 */
public final class SerialConfig {
    public int baudRate = 4800;
    public int dataBits = 8;
    public int stopBits = 0;
    public int parity = 0;

    public final void copyFrom(SerialConfig other) {
        this.baudRate = other.baudRate;
        this.dataBits = other.dataBits;
        this.stopBits = other.stopBits;
        this.parity = other.parity;
    }

    /**
     * The 7 bytes of a CDC SET_LINE_CODING request: baud rate (little endian), stop bits, parity,
     * data bits.
     */
    public final byte[] toLineCoding() {
        return new byte[] {
                (byte) baudRate, (byte) (baudRate >> 8), (byte) (baudRate >> 16), (byte) (baudRate >> 24),
                (byte) stopBits, (byte) parity, (byte) dataBits };
    }
}
