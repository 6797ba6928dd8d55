/*
 * Checks that ECPreMultiplication behaves as a value. equals and hashCode follow its content and
 * survive a Java serialization round trip. A different last result byte or a different format
 * string makes two values unequal. The constructor refuses a null in each of its four arguments
 * with IllegalArgumentException.
 */
package com.minetro.vitax.crypto;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.UUID;

import org.junit.jupiter.api.Test;

/**
 * ECPreMultiplication as a value.
 */
class ECPreMultiplicationTest {
    private final UUID participant = UUID.fromString("123e4567-e89b-12d3-a456-426614174000");

    /** Equal content compares and hashes equal, also after a serialization round trip. */
    @Test
    void comparesByContentAfterSerialization() throws Exception {
        byte[] result = {4, 5, 6};
        ECPreMultiplication value = new ECPreMultiplication(participant, new byte[]{1, 2, 3}, "X.509", result);
        // The caller's array changes after construction, yet the copy must still equal a value
        // holding {4, 5, 6}, so the test needs the constructor to keep its own copy.
        result[0] = 9;

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ObjectOutputStream out = new ObjectOutputStream(bytes)) {
            out.writeObject(value);
        }
        // Reading the object back builds a new instance, so equality here depends on content
        // rather than identity.
        Object copy = new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();

        ECPreMultiplication same = new ECPreMultiplication(participant, new byte[]{1, 2, 3}, "X.509", new byte[]{4, 5, 6});
        assertEquals(same, copy);
        assertEquals(same.hashCode(), copy.hashCode());
        assertNotEquals(new ECPreMultiplication(participant, new byte[]{1, 2, 3}, "X.509", new byte[]{4, 5, 7}), copy);
        assertNotEquals(new ECPreMultiplication(participant, new byte[]{1, 2, 3}, "RAW", new byte[]{4, 5, 6}), copy);
        // Comparing with an object of another type must give false, not throw.
        assertNotEquals(copy, "not a value");
    }

    /** Each null part is refused. */
    @Test
    void refusesNullParts() {
        // One array serves both byte arguments, so each call below differs from a valid call only
        // in its single null.
        byte[] data = {1};
        assertThrows(IllegalArgumentException.class, () -> new ECPreMultiplication(null, data, "X.509", data));
        assertThrows(IllegalArgumentException.class, () -> new ECPreMultiplication(participant, null, "X.509", data));
        assertThrows(IllegalArgumentException.class, () -> new ECPreMultiplication(participant, data, null, data));
        assertThrows(IllegalArgumentException.class, () -> new ECPreMultiplication(participant, data, "X.509", null));
    }
}
