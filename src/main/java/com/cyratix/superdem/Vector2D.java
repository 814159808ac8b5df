/*
 * A 2D float vector with no setters. subtract returns a new instance, the sign of cross tells
 * which side the argument lies on, and dot and length use the standard formulas.
 */
package com.cyratix.superdem;

public class Vector2D {
    private float x;
    private float y;

    public Vector2D(float x, float y) {
        this.x = x;
        this.y = y;
    }

    public float cross(Vector2D vector) {
        return x * vector.y - y * vector.x;
    }

    public float dot(Vector2D vector) {
        return x * vector.x + y * vector.y;
    }

    public float length() {
        return (float) Math.sqrt(x * x + y * y);
    }

    public Vector2D subtract(Vector2D vector) {
        return new Vector2D(x - vector.x, y - vector.y);
    }

}
