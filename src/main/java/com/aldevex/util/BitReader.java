package com.aldevex.util;

import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads values of 1 to 32 bits from a stream of known length, most significant bit first: the
 * first value's top bit is bit 7 of the first byte. Used for the property database update stream.
 */
public class BitReader {

    private final InputStream in;
    private final long totalBits;
    private long bitsRead;
    // the byte being consumed and how many of its bits are still unread
    private int current;
    private int bitsLeft;

    public BitReader(InputStream in, int length) {
        this.in = in;
        this.totalBits = 8L * length;
    }

    /**
     * Returns the next n bits (1..32) as an unsigned value; for n = 32 the int may be negative.
     * Throws EOFException past the end of the stream.
     */
    public int readBits(int n) throws IOException {
        long value = 0;
        while (n > 0) {
            if (bitsLeft == 0) {
                current = in.read();
                if (current < 0) {
                    throw new EOFException("Read past the end of the bit stream");
                }
                bitsLeft = 8;
            }
            int take = Math.min(n, bitsLeft);
            int shift = bitsLeft - take;
            value = (value << take) | ((current >>> shift) & ((1 << take) - 1));
            bitsLeft -= take;
            n -= take;
            bitsRead += take;
        }
        return (int) value;
    }

    /**
     * Skips the unread bits of the current byte, so the next read starts on a byte boundary.
     */
    public void align() {
        bitsRead += bitsLeft;
        bitsLeft = 0;
    }

    public boolean hasRemaining() {
        return bitsRead < totalBits;
    }

    /**
     * The part of the stream read so far, 0 to 1.
     */
    public double getFraction() {
        return totalBits > 0 ? (double) bitsRead / totalBits : 1.0;
    }

    public void close() throws IOException {
        in.close();
    }
}
