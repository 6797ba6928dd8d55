package com.minetro.vitax.crypto;

/**
 * Holds the name of an Elliptic Curve definition.
 */
public interface ECNamedParameterSpec {
    /**
     * Getter for the name of the curve definition.
     * @return The name of the curve definition.
     */
    String getName();
}
