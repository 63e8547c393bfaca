/*
 * Packs and unpacks integers in big-endian byte order at an offset of a byte array. Only Java's
 * own array checks apply, so an offset too close to the end throws ArrayIndexOutOfBoundsException.
 * The write methods return the array they wrote into, so a null array can be passed to get a new
 * one.
 */
package com.aldevex.search;

/**
 * Big-endian (most significant byte first) reads and writes of unsigned 16- and 24-bit and signed
 * 32-bit values at an offset of a byte array, as used by the property database's blocks, slot
 * index and data pages.
 */
public final class ByteCodec {

    /**
     * Only static methods; the private constructor prevents instances.
     */
    private ByteCodec() {
    }

    public static int readInt(byte[] b, int off) {
        // Each byte is masked with 0xff so sign extension does not fill higher bits with ones.
        // Bytes 12 34 56 78 give 0x12345678, and a first byte of 0x80 or more gives a negative
        // int.
        return ((b[off] & 0xff) << 24) | ((b[off + 1] & 0xff) << 16)
                | ((b[off + 2] & 0xff) << 8) | (b[off + 3] & 0xff);
    }

    /**
     * 0..16777215; 0xffffff is the "no slot" marker.
     */
    public static int readInt24(byte[] b, int off) {
        // At most three bytes, so the result is never negative; bytes 01 00 00 give 65536.
        return ((b[off] & 0xff) << 16) | ((b[off + 1] & 0xff) << 8) | (b[off + 2] & 0xff);
    }

    /**
     * Unsigned, 0..65535.
     */
    public static int readShort(byte[] b, int off) {
        return ((b[off] & 0xff) << 8) | (b[off + 1] & 0xff);
    }

    /**
     * The same as readShort.
     */
    public static int readInt16(byte[] b, int off) {
        return readShort(b, off);
    }

    /**
     * Writes into b at off and returns b; a null b gets a new array of off + 4 bytes.
     */
    public static byte[] writeInt(int v, byte[] b, int off) {
        if (b == null) {
            b = new byte[off + 4];
        }
        // The >>> shift brings in zeros and the (byte) cast keeps the low 8 bits, so each byte
        // gets one part of v.
        b[off] = (byte) (v >>> 24);
        b[off + 1] = (byte) (v >>> 16);
        b[off + 2] = (byte) (v >>> 8);
        b[off + 3] = (byte) v;
        return b;
    }

    /**
     * Writes the low 24 bits of v; a null b gets a new array of off + 3 bytes.
     */
    public static byte[] writeInt24(int v, byte[] b, int off) {
        if (b == null) {
            b = new byte[off + 3];
        }
        // The top 8 bits of v are dropped: 0x01ABCDEF writes AB CD EF.
        b[off] = (byte) (v >>> 16);
        b[off + 1] = (byte) (v >>> 8);
        b[off + 2] = (byte) v;
        return b;
    }

    /**
     * Writes the low 16 bits of v; a null b gets a new array of off + 2 bytes.
     */
    public static byte[] writeShort(int v, byte[] b, int off) {
        if (b == null) {
            b = new byte[off + 2];
        }
        // 0x12345 writes 23 45, losing the higher bits.
        b[off] = (byte) (v >>> 8);
        b[off + 1] = (byte) v;
        return b;
    }
}
