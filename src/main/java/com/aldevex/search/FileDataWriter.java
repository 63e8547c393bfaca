package com.aldevex.search;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.OutputStream;

/**
 * Writes the property database to a stream; close() flushes and closes it.
 */
public class FileDataWriter implements DataWriter {

    private final DataOutputStream out;

    public FileDataWriter(OutputStream target) {
        this.out = new DataOutputStream(new BufferedOutputStream(target));
    }

    @Override
    public void write(byte[] b) throws IOException {
        out.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        out.writeInt(len);
        out.write(b, off, len);
    }

    @Override
    public void close() throws IOException {
        out.close();
    }
}
