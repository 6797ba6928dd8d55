package com.minetro.vitax.crypto;

/**
 * Provides an algorithm identifier.
 */
public interface AlgorithmProvider {
    /**
     * Returns the algorithm identifier.
     * @return The algorithm identifier.
     */
    String getAlgorithm();
}
