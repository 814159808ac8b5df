package com.cyratix.superdem;

/**
 * 4x4 matrix of doubles for the software 3D renderer, stored row by row: values[row * 4 + col].
 * A new matrix is the identity.
 */
final class Matrix4 {
    double[] values = new double[16];

    public Matrix4() {
        reset();
    }

    /**
     * Sets the matrix back to the identity.
     */
    void reset() {
        for (int i = 0; i < 16; i++) {
            values[i] = (i % 5 == 0) ? 1.0 : 0.0;
        }
    }
}
