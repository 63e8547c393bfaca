/*
 * Adapts an InputStream to DataReader by wrapping it in a buffered DataInputStream, so readFully
 * and readInt follow DataInputStream's big-endian behavior and throw EOFException at a short end.
 */
package com.aldevex.search;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Reads the property database from a stream (the stored file or the bundled gzip resource).
 */
public class FileDataReader implements DataReader {

    private final InputStream source;
    private final DataInputStream in;

    public FileDataReader(InputStream source) {
        this.source = source;
        this.in = new DataInputStream(new BufferedInputStream(source));
    }

    @Override
    public void readFully(byte[] b) throws IOException {
        in.readFully(b);
    }

    @Override
    public int readInt() throws IOException {
        return in.readInt();
    }

    @Override
    public void close() throws IOException {
        // Closing the wrapper also closes the source stream, so only this reader needs closing.
        in.close();
    }

    @Override
    public String toString() {
        // Names the source stream, for logs.
        return "FileDataReader[" + source + "]";
    }
}
