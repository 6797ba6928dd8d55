package com.minetro.vitax.crypto;

import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;
import java.util.ArrayList;
import java.util.List;

/**
 * Wrapper for symmetric cryptographic algorithms used to encrypt and decrypt messages.
 */
public class CipherWrapper {
    /** The encryption/decryption engine. */
    private final CipherEngine engine;

    /** Temporary storage for the output data chunks produced by the engine until {@code doFinal} is called. */
    private final List<byte[]> out = new ArrayList<>();

    /**
     * Creates a new instance.
     * @param engine The encryption/decryption engine.
     */
    public CipherWrapper(CipherEngine engine) {
        this.engine = engine;
    }

    /**
     * Updates the cipher engine with input data that should be processed.
     * @param message Input data that should be processed.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     */
    public void update(byte[] message) throws GeneralSecurityException {
        update(message, 0, message.length);
    }

    /**
     * Updates the cipher engine with input data that should be processed.
     * @param message Input data that should be processed (buffer).
     * @param offset Offset in the input data buffer where the data starts.
     * @param length Length of the input data in the input data buffer.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     */
    public void update(byte[] message, int offset, int length) throws GeneralSecurityException {
        byte[] output = this.engine.update(message, offset, length);
        if (output != null && output.length > 0)
            this.out.add(output); //Hold on to the result until the doFinal method is called
    }

    /**
     * Finishes processing with the cipher engine and returns the processed message.
     * @return The processed message.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     */
    public byte[] doFinal() throws GeneralSecurityException {
        return doFinal(new byte[0], 0, 0);
    }

    /**
     * Finishes processing with the cipher engine and returns the processed message.
     * @param message Input data that should be processed.
     * @return The processed message.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     */
    public byte[] doFinal(byte[] message) throws GeneralSecurityException {
        return doFinal(message, 0, message.length);
    }

    /**
     * Finishes processing with the cipher engine and returns the processed message.
     * @param message Input data that should be processed (buffer).
     * @param offset Offset in the input data buffer where the data starts.
     * @param length Length of the input data in the input data buffer.
     * @return The processed message.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     */
    public byte[] doFinal(byte[] message, int offset, int length) throws GeneralSecurityException {
        byte[] output;
        try {
            output = this.engine.doFinal(message, offset, length);
        } catch (GeneralSecurityException exn) {
            this.out.clear(); //The chunks of the failed operation must not show up in the next result
            throw exn;
        }
        if (output != null && output.length > 0)
            this.out.add(output);

        byte[] result;
        if (this.out.size() == 0) {
            result = new byte[0];
        } else if (this.out.size() == 1) {
            result = this.out.get(0);
        } else {
            int size = 0;
            for (byte[] b : this.out)
                size += b.length;
            result = new byte[size];
            int pos = 0;
            for (byte[] b : this.out) {
                System.arraycopy(b, 0, result, pos, b.length);
                pos += b.length;
            }
        }
        this.out.clear();
        return result;
    }

    /**
     * Runs the encryption algorithm on a message to quickly compute the encrypted message.
     * @param message Message to encrypt/decrypt.
     * @return Encrypted/Decrypted message.
     * @throws GeneralSecurityException Any error during the encryption/decryption operation.
     */
    public byte[] run(byte[][] message) throws GeneralSecurityException {
        return run(message, 0, 0, null);
    }

    /**
     * Runs the encryption algorithm on a message to quickly compute the encrypted message.
     * @param message Message to encrypt/decrypt.
     * @param messageOffset Offset within the message array where processing should start (default is 0).
     * @param firstArrayOffset Offset within the first byte array in {@code message} that should be processed (default is 0).
     * @param prefix Prefix to prepend on the result (may be null).
     * @return Encrypted/Decrypted message.
     * @throws GeneralSecurityException Any error during the encryption/decryption operation.
     */
    public byte[] run(byte[][] message, int messageOffset, int firstArrayOffset, byte[] prefix) throws GeneralSecurityException {
        if (message == null || message.length == 0)
            throw new IllegalArgumentException("Missing message data");

        if (prefix != null && prefix.length > 0)
            this.out.add(prefix);

        for (int i = messageOffset; i < message.length - 1; i++) {
            if (i == messageOffset && firstArrayOffset > 0)
                update(message[i], firstArrayOffset, message[i].length - firstArrayOffset);
            else
                update(message[i]);
        }
        if (messageOffset == message.length - 1 && firstArrayOffset > 0)
            return doFinal(message[message.length - 1], firstArrayOffset, message[message.length - 1].length - firstArrayOffset);
        else
            return doFinal(message[message.length - 1]);
    }

    /**
     * Finishes processing with the cipher engine and writes the processed message to the provided output stream.
     * @param streamOut The output stream to write the processed message to.
     * @throws GeneralSecurityException If updating the cipher engine fails.
     * @throws IOException  If writing to the output stream fails.
     * @return The number of bytes written to the output stream.
     */
    public int doFinal(OutputStream streamOut) throws GeneralSecurityException, IOException {
        int size = 0;

        byte[] output;
        try {
            output = this.engine.doFinal(new byte[0], 0, 0);
        } catch (GeneralSecurityException exn) {
            this.out.clear(); //The chunks of the failed operation must not show up in the next result
            throw exn;
        }
        if (output != null && output.length > 0)
            this.out.add(output);

        for (byte[] b : this.out) {
            streamOut.write(b);
            size += b.length;
        }
        this.out.clear();

        return size;
    }
}
