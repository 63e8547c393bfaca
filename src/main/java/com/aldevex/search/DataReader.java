package com.aldevex.search;

import java.io.Closeable;
import java.io.IOException;

/**
 * Source of the stored property database (see PropertyDatabase.load). Reads what a DataWriter
 * wrote: raw bytes, and the big-endian int that DataWriter puts before a length-prefixed array.
 */
public interface DataReader extends Closeable {

    /**
     * Fills the whole array, or throws EOFException.
     */
    void readFully(byte[] b) throws IOException;

    /**
     * A big-endian 32-bit int.
     */
    int readInt() throws IOException;
}
