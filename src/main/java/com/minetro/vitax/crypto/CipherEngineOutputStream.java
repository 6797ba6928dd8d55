package com.minetro.vitax.crypto;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

/**
 * {@link OutputStream} implementation that runs the output byte data through a {@link CipherEngine}.
 */
public class CipherEngineOutputStream extends FilterOutputStream {
    /** {@link CipherEngine} used by this object to en-/decrypt output data. */
    private final CipherEngine engine;

    /**
     * Creates a new instance.
     * @param engine {@link CipherEngine} used by this object to en-/decrypt output data.
     * @param out The {@link OutputStream} to write the processed data to.
     */
    public CipherEngineOutputStream(CipherEngine engine, OutputStream out) {
        super(out);
        this.engine = engine;
    }

    @Override
    public void write(byte[] b, int off, int len) throws IOException {
        try {
            byte[] r = this.engine.update(b, off, len);
            if (r != null && r.length > 0)
                this.out.write(r, 0, r.length);
        } catch (GeneralSecurityException exn) {
            throw new IOException(exn);
        }
    }

    @Override
    public void write(int b) throws IOException {
        write(new byte[]{(byte)b}, 0, 1);
    }

    @Override
    public void close() throws IOException {
        try {
            byte[] b = this.engine.doFinal(new byte[0], 0, 0);
            if (b != null && b.length > 0)
                this.out.write(b, 0, b.length);
        } catch (GeneralSecurityException exn) {
            throw new IOException(exn);
        } finally {
            super.close();
        }
    }
}
