/*
 * Mutable three-component double vector; negate returns a new vector, while normalize scales this
 * one in place to unit length.
 */
package com.cyratix.superdem;

final class Vector3
{
    double x;
    double y;
    double z;

    public Vector3()
    {
        x=0;
        y=0;
        z=0;
    }

    public Vector3(final double i, final double j, final double k)
    {
        x=i;
        y=j;
        z=k;
    }


    public Vector3 negate()
    {
        return new Vector3(-x,
                -y,
                -z);
    }

    public boolean normalize() {
        final double ix = x;
        final double iy = y;
        final double iz = z;
        final double mag = Math.sqrt(ix * ix + iy * iy + iz * iz);
        // A zero vector has no direction, so it is left unchanged and false is returned.
        if (mag == 0) {
            return false;
        }
        x = ix / mag;
        y = iy / mag;
        z = iz / mag;
        return true;
    }


}
