package com.cyratix.superdem;

/**
 * Matrix helpers shared by the software 3D renderer.
 */
public class RenderBase {

    /**
     * Returns a new matrix a * b; the arguments are left unchanged. A point is transformed by the
     * product as b first, then a.
     */
    Matrix4 multiply(Matrix4 a, Matrix4 b) {
        Matrix4 result = new Matrix4();
        for (int row = 0; row < 4; row++) {
            for (int col = 0; col < 4; col++) {
                double sum = 0.0;
                for (int k = 0; k < 4; k++) {
                    sum += a.values[row * 4 + k] * b.values[k * 4 + col];
                }
                result.values[row * 4 + col] = sum;
            }
        }
        return result;
    }
}
