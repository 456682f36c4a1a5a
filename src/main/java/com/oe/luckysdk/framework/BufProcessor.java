/*
 * Reads and writes big-endian 16-bit values in a caller's byte array. It uses separate read and
 * write cursors, which both begin at the start offset and each advance by two per call.
 */
package com.oe.luckysdk.framework;

public class BufProcessor {
    private byte[] buf = null;
    private int start = 0;
    private int readPos = 0;
    private int writePos = 0;

    public BufProcessor(byte[] buf, int start) {
        if (buf == null) {
            throw new IllegalArgumentException("BufProcessor must init with a buf not null!");
        }
        this.buf = buf;
        this.start = start;
        this.readPos = this.start;
        this.writePos = this.start;
    }

    public BufProcessor writeShort(short value) {
        // The high byte goes first, so 0x0102 stores 0x01 then 0x02. Fewer than two bytes left
        // past writePos throws ArrayIndexOutOfBoundsException.
        this.buf[this.writePos++] = (byte)((value >> 8) & 0xff);
        this.buf[this.writePos++] = (byte)(value & 0xff);
        return this;
    }

    public short readShort() {
        // Both bytes are masked before combining, so 0xFF, 0xFF gives -1 as a short rather than a
        // sign-extended mix.
        short value = (short)(((0xFF & buf[readPos]) << 8) |
                (0xFF & buf[readPos + 1]));
        readPos += 2;
        return value;
    }

}
