package com.minetro.vitax.crypto;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;

/**
 * {@link InputStream} implementation that runs the input byte data through a {@link CipherEngine}.
 */
public class CipherEngineInputStream extends FilterInputStream {
    /** {@link CipherEngine} used by this object to en-/decrypt input data. */
    private final CipherEngine engine;

    /** Buffer for single byte reads. */
    private byte[] singleByteBuffer;

    /** Buffer for copying data from the input stream. */
    private byte[] inputBuffer;

    /** Buffer containing output data from the {@link CipherEngine}. */
    private byte[] buffer = new byte[0];

    /** Current read position of {@link #buffer}. */
    private int bufferPos = 0;

    /** Holds if the {@link CipherEngine#doFinal(byte[], int, int)} method was called and therefore no more data can be read. */
    private boolean done = false;

    /**
     * Creates a new instance.
     * @param engine {@link CipherEngine} used by this object to en-/decrypt input data.
     * @param in The {@link InputStream} to read data from.
     */
    public CipherEngineInputStream(CipherEngine engine, InputStream in) {
        super(in);
        this.engine = engine;
    }

    @Override
    public int read() throws IOException {
        int b;
        if (singleByteBuffer == null)
            singleByteBuffer = new byte[1];

        do {
            b = read(singleByteBuffer, 0, 1);
        } while (b == 0);
        if (b < 0)
            return -1; //No more data available

        b = singleByteBuffer[0];
        if (b < 0)
            b += 256; //Convert the signed byte to an unsigned value

        return b;
    }

    @Override
    public int read(byte[] buffer) throws IOException {
        return read(buffer, 0, buffer.length);
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int r, l;
        int bytesRead = 0;

        while (true) {
            l = Math.min(length, this.buffer.length - this.bufferPos);

            //First, try to reuse the data already contained in this.buffer
            if (l > 0) {
                System.arraycopy(this.buffer, this.bufferPos, buffer, offset, l);

                offset += l;
                length -= l;
                this.bufferPos += l;

                bytesRead += l;
            }

            if (this.done) {
                //No more data that could be added to the buffer
                if (bytesRead == 0) {
                    return -1; //No more data available
                } else {
                    return bytesRead;
                }
            } else if (length <= 0) {
                return bytesRead;
            } else {
                //Get another block of data
                if (this.inputBuffer == null)
                    this.inputBuffer = new byte[1024];
                r = this.in.read(this.inputBuffer, 0, this.inputBuffer.length);
                try {
                    if (r == -1) {
                        //doFinal must be called on the engine
                        this.buffer = this.engine.doFinal(new byte[0], 0, 0);
                        this.bufferPos = 0;
                        this.done = true;
                    } else {
                        this.buffer = this.engine.update(this.inputBuffer, 0, r);
                        this.bufferPos = 0;
                    }
                    if (this.buffer == null)
                        this.buffer = new byte[0]; //The engine gave no output for this block
                } catch (GeneralSecurityException exn) {
                    throw new IOException(exn);
                }
            }
        }
    }

    @Override
    public long skip(long n) throws IOException {
        if (n <= 0)
            return 0;
        byte[] buffer = new byte[(int) Math.min(n, 1024)];
        return Math.max(read(buffer), 0); //At the end of the stream nothing is skipped
    }

    @Override
    public int available() throws IOException {
        return super.available() + (this.buffer.length - this.bufferPos);
    }

    @Override
    public boolean markSupported() {
        return false;
    }
}
