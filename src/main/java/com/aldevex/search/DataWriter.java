package com.aldevex.search;

import java.io.Closeable;
import java.io.IOException;

/**
 * Sink for the stored property database (see PropertyDatabase.save(DataWriter)).
 */
public interface DataWriter extends Closeable {

    /**
     * Writes the bytes as they are.
     */
    void write(byte[] b) throws IOException;

    /**
     * Writes len as a big-endian 32-bit int, then len bytes of b from off, so that a reader can
     * read the length with DataReader.readInt and then the bytes.
     */
    void write(byte[] b, int off, int len) throws IOException;
}
