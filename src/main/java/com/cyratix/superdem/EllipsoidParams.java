/*
 * Plain holder of one datum's ellipsoid constants: the constructor stores all thirteen values
 * exactly as given and computes none of them, so the derived fields agree with equatorialRadius
 * and flattening only if the caller computed them from those two.
 */
package com.cyratix.superdem;

/**
 * Ellipsoid of one geodetic datum: its offset from WGS84 in earth-centred metres, its equatorial
 * radius and flattening, and the values FrameTransformer derives from them.
 */
final class EllipsoidParams {
    double offsetX;
    double offsetY;
    double offsetZ;
    double equatorialRadius;
    double flattening;
    /**
     * These values are kept beside the two defining ones so conversions can read them directly;
     * nothing here recalculates them if equatorialRadius or flattening is later reassigned.
     */
    double equatorialDiameter;
    double equatorialRadiusSquared;
    double polarRadius;
    double polarRadiusSquared;
    double eccentricitySquared;
    double flatteningTerm;
    double curvatureScale;
    double scaledDiameter;

    /**
     * Each argument goes to the same-named field in declared order with no checks, so a zero or
     * negative radius is stored as is.
     */
    public EllipsoidParams(double offsetX, double offsetY, double offsetZ, double equatorialRadius, double flattening,
                           double equatorialDiameter, double equatorialRadiusSquared, double polarRadius,
                           double polarRadiusSquared, double eccentricitySquared, double flatteningTerm,
                           double curvatureScale, double scaledDiameter) {
        this.offsetX = offsetX;
        this.offsetY = offsetY;
        this.offsetZ = offsetZ;
        this.equatorialRadius = equatorialRadius;
        this.flattening = flattening;
        this.equatorialDiameter = equatorialDiameter;
        this.equatorialRadiusSquared = equatorialRadiusSquared;
        this.polarRadius = polarRadius;
        this.polarRadiusSquared = polarRadiusSquared;
        this.eccentricitySquared = eccentricitySquared;
        this.flatteningTerm = flatteningTerm;
        this.curvatureScale = curvatureScale;
        this.scaledDiameter = scaledDiameter;
    }
}
