/*
 * Converts between geodetic coordinates (latitude and longitude in degrees, plus altitude),
 * earth-centred Cartesian (ECEF) coordinates and a local frame around a reference point, and
 * measures distance and bearing between two positions. Every method takes degrees and converts to
 * radians with pi/180 itself. The constructor derives the ellipsoid constants once from
 * equatorialRadius and flattening, and every method then shares them. The local-frame conversions
 * read cached reference values, so setReference must run before enuToEcef, ecefToEnu,
 * ecefToEnuCurved or the combined conversions built on them.
 */
package com.cyratix.superdem;

public class GeoCalculator {

    /**
     * Reference point for the local frame, in degrees and altitude units; only setReference writes
     * it.
     */
    double refLat = 0d;
    double refLon = 0d;
    double refAlt = 0d;
    /**
     * Sines and cosines of the reference latitude and longitude, and the reference's ECEF position
     * in refX to refZ, all cached by updateReference. They start at 0 rather than at the values
     * for a 0,0 reference, so until setReference runs, every rotation term in the local-frame
     * conversions is zero.
     */
    double cosRefLat = 0d;
    double sinRefLat = 0d;
    double cosRefLon = 0d;
    double sinRefLon = 0d;
    double refX = 0d;
    double refY = 0d;
    double refZ = 0d;
    /**
     * The constructor derives every field from polarRadius to flatteningTerm from these two
     * values, so changing either changes all results.
     */
    double equatorialRadius = 6378137;
    double flattening = 0.0033528106647474805;
    double polarRadius = 0.0;
    double equatorialRadiusSquared = 0.0;
    double polarRadiusSquared = 0.0;
    double eccentricitySquared = 0.0;
    double meridianRadiusBase = 0.0;
    double flatteningTerm = 0.0;
    double pi = Math.PI;
    /**
     * Divisor used only by ecefToEnuCurved when it adjusts the vertical component for curvature.
     */
    double heightScale = 1.156;

    /**
     * Field initialisers run before this body, so equatorialRadius and flattening are already set.
     * eccentricitySquared is 1 - b²/a² and flatteningTerm is 2f - f². With b = a(1 - f) both equal
     * the same quantity; ecefToGeodetic uses the second and flatDistance the first.
     * meridianRadiusBase is a(1 - e²), the numerator of the meridian radius of curvature.
     */
    public GeoCalculator() {
        polarRadius = equatorialRadius * (1 - flattening);
        equatorialRadiusSquared = equatorialRadius * equatorialRadius;
        polarRadiusSquared = polarRadius * polarRadius;
        eccentricitySquared = 1 - (polarRadiusSquared / equatorialRadiusSquared);
        meridianRadiusBase = equatorialRadius * (1.0 - eccentricitySquared);
        flatteningTerm = (2 * flattening) - (flattening * flattening);
    }

    /**
     * Delegates to initialBearing with the arguments unchanged.
     */
    public double bearing(double lat1, double lon1, double lat2, double lon2) {
        return this.initialBearing(lat1, lon1, lat2, lon2);
    }

    /**
     * Returns an angle in degrees within [0, 360). atan2 gets the tangent-form term as its y
     * argument and sin(deltaLon) as x; the result is shifted by 90 and then wrapped back into
     * range. Example: with both points on the equator and lon2 10 degrees greater than lon1, y is
     * 0 and x is sin(10°) > 0, so atan2 gives 0, which becomes -90 and then 270.
     */
    public double initialBearing(double lat1, double lon1, double lat2, double lon2) {
        double lat2Rad = lat2 * pi / 180d;
        double deltaLon = lon2 * pi / 180d - lon1 * pi / 180d;
        double angle = Math.atan2(
                Math.cos(lat2Rad) * Math.tan(lat1 * pi / 180d) - Math.sin(lat2Rad) * Math.cos(deltaLon),
                Math.sin(deltaLon)
        );
        angle = angle * 180d / pi;
        angle = angle - 90d;

        if (angle > 180d) {
            angle = angle - 180d;
            angle = angle + -180d;
        }

        // Example: a shifted value of -200 becomes -200 + 360 = 160.
        if (angle < -180d) {
            angle = angle + 180d;
            angle = angle + 180d;
        }

        // normalise into [0, 360)
        if (angle < 0d) {
            // Example: -90 becomes 270, while a value already in [0, 90] is returned unchanged.
            angle = angle + 360d;
        }

        return angle;
    }

    /**
     * Always uses method 1, the flat approximation.
     */
    public double distance(double lat1, double lon1, double lat2, double lon2) {
        return this.distanceByMethod(lat1, lon1, lat2, lon2, 1);
    }

    /**
     * Method 0 selects sphericalDistance and 1 selects flatDistance; any other value, including
     * negatives, selects vincentyDistance.
     */
    public double distanceByMethod(double lat1, double lon1, double lat2, double lon2, int method) {
        return method == 0 ? this.sphericalDistance(lat1, lon1, lat2, lon2) : (method == 1 ? this.flatDistance(lat1, lon1, lat2, lon2) : this.vincentyDistance(lat1, lon1, lat2, lon2));
    }

    /**
     * Spherical law of cosines. The acos of the dot product of the two unit position vectors is
     * the central angle in radians, which is scaled by the sphere radius 6371009, in the same unit
     * as equatorialRadius. Identical points give acos(1) = 0.
     */
    public double sphericalDistance(double lat1, double lon1, double lat2, double lon2) {
        return Math.acos(
                (
                        Math.sin((lat1 * pi / 180d))
                                * Math.sin((lat2 * pi / 180d))
                ) + (
                        Math.cos((lat1 * pi / 180d))
                                * Math.cos((lat2 * pi / 180d))
                                * Math.cos((lon1 * pi / 180d) - (lon2 * pi / 180d))
                )
        ) * 6371009d;
    }

    /**
     * Treats the area as flat. The latitude difference is scaled by the meridian radius M, the
     * longitude difference by N times the cosine of the mean latitude, and the two legs are
     * combined with Pythagoras. Both radii are taken at the mean latitude, so the result drifts as
     * the points move further apart.
     */
    public double flatDistance(double lat1, double lon1, double lat2, double lon2) {
        double deltaLon;
        double meanLat;
        // handle crossing of the antimeridian
        if (Math.abs(lon1 - lon2) > 180d) {
            // Takes the longitude difference the short way. Example: lon1 = 179 and lon2 = -179
            // give 179 - 181 = -2 degrees; lon1 = -179 and lon2 = 179 give 360 - 179 - 179 = 2.
            // The sign does not matter because the difference is squared.
            if (lon1 < 0d) {
                deltaLon = 360d + lon1 - lon2;
            } else if (lon2 < 0d) {
                deltaLon = lon1 - (360d + lon2);
            } else {
                deltaLon = lon1 - lon2;
            }
        } else {
            deltaLon = lon1 - lon2;
        }

        meanLat = (lat1 + lat2) / 2d * pi / 180;

        // Meridian radius of curvature a(1 - e²) / (1 - e² sin²φ)^1.5 at the mean latitude.
        double M = meridianRadiusBase / Math.sqrt(
                Math.pow(1d - eccentricitySquared * Math.sin(meanLat) * Math.sin(meanLat), 3d)
        );

        // Prime vertical radius of curvature a / sqrt(1 - e² sin²φ); multiplied by cos φ it gives
        // the radius of the parallel at the mean latitude.
        double N = equatorialRadius / Math.sqrt(
                1d - eccentricitySquared * Math.sin(meanLat) * Math.sin(meanLat)
        );

        return Math.sqrt(
                Math.pow(M * (lat1 - lat2) * pi / 180d, 2d)
                        + Math.pow(N * Math.cos(meanLat) * deltaLon * pi / 180d, 2d)
        );
    }

    /**
     * Inverse ellipsoidal distance on reduced latitudes atan((1 - f) tan φ). lambda starts as the
     * longitude difference and is refined on the auxiliary sphere. The series coefficients coefA
     * and coefB then turn the angular distance sigma into a length in the unit of polarRadius.
     */
    public double vincentyDistance(double lat1, double lon1, double lat2, double lon2) {
        double reducedLat1 = Math.atan((1d - this.flattening) * Math.tan((lat1 * pi / 180d)));
        double reducedLat2 = Math.atan((1d - this.flattening) * Math.tan((lat2 * pi / 180d)));
        double sinU1 = Math.sin(reducedLat1);
        double cosU1 = Math.cos(reducedLat1);
        double sinU2 = Math.sin(reducedLat2);
        double cosU2 = Math.cos(reducedLat2);
        double deltaLon = lon1 * pi / 180d - lon2 * pi / 180d;
        double lambda = deltaLon;
        double sinAlpha = 0.0;
        double cosSqAlpha = 0.0;
        double cosSigma = 0.0;
        double sinSigma = 0d;
        double sigma = 0d;
        double cos2SigmaM = 0d;
        // fixed number of iterations of the inverse formula
        for (int iteration = 0; iteration < 2; iteration++) {
            double sinLambda = Math.sin(lambda);
            double cosLambda = Math.cos(lambda);
            sinSigma = Math.sqrt(
                    Math.pow(cosU2 * sinLambda, 2d)
                            + Math.pow((cosU1 * sinU2) - (sinU1 * cosU2 * cosLambda), 2d)
            );
            cosSigma = (sinU1 * sinU2) + (cosU1 * cosU2 * cosLambda);
            sigma = Math.atan2(sinSigma, cosSigma);
            // Coincident points give sinSigma 0; returning here also avoids dividing by it on the
            // next line.
            if (sinSigma == 0d) {
                return 0d;
            }
            sinAlpha = cosU1 * cosU2 * sinLambda / sinSigma;
            cosSqAlpha = 1d - (sinAlpha * sinAlpha);
            // cosSqAlpha is 0 when the line runs along the equator; the cos2SigmaM term is then
            // set to 0 instead of dividing by zero.
            cos2SigmaM = cosSqAlpha == 0d ? 0d : cosSigma - (2d * sinU1 * sinU2) / cosSqAlpha;
            double c = (this.flattening / 16d) * cosSqAlpha * (4d + ((4d - 3d * cosSqAlpha) * this.flattening));
            lambda = deltaLon + ((1d - c) * this.flattening * sinAlpha * (sigma + (c * sinSigma * (cos2SigmaM + (c * cosSigma * (2d * cos2SigmaM * cos2SigmaM + -1d))))));
        }

        // uSquared is cos²α (a² - b²) / b². When cosSqAlpha is 0 it is 0, which makes coefA 1 and
        // coefB 0, so the result is polarRadius times sigma.
        double uSquared = (cosSqAlpha * (this.equatorialRadius * this.equatorialRadius - this.polarRadius * this.polarRadius))
                /
                (this.polarRadius * this.polarRadius);

        double coefA = 1d + (uSquared / 16384d) * ((4096d + uSquared * (-768d + uSquared * (320d - 175d * uSquared))));
        double coefB = (uSquared / 1024d) * ((256d + uSquared * (-128d + uSquared * (74d - 47d * uSquared))));
        return this.polarRadius * coefA * (sigma - coefB * sinSigma * (cos2SigmaM + ((coefB / 4d) * (cosSigma * (2d * cos2SigmaM * cos2SigmaM + -1d) - (0.16666666666666666 * coefB * cos2SigmaM * (4d * sinSigma * sinSigma + -3d) * (4d * cos2SigmaM * cos2SigmaM + -3d))))));
    }

    /**
     * Runs enuToEcef and then ecefToGeodetic, so the result depends on the reference set by
     * setReference.
     */
    FileNames.DoubleTriple enuToGeodetic(double enuX, double enuY, double enuZ) {
        FileNames.DoubleTriple ecef = enuToEcef(enuX, enuY, enuZ);
        return ecefToGeodetic(ecef.first, ecef.second, ecef.third);
    }

    /**
     * Reverse of enuToGeodetic, through the same ECEF step.
     */
    FileNames.DoubleTriple geodeticToEnu(double lat, double lon, double alt) {
        FileNames.DoubleTriple ecef = geodeticToEcef(lat, lon, alt);
        return ecefToEnu(ecef.first, ecef.second, ecef.third);
    }

    /**
     * Same as geodeticToEnu, except that the vertical component gets the curvature adjustment from
     * ecefToEnuCurved.
     */
    FileNames.DoubleTriple geodeticToEnuCurved(double lat, double lon, double alt) {
        FileNames.DoubleTriple ecef = geodeticToEcef(lat, lon, alt);
        return ecefToEnuCurved(ecef.first, ecef.second, ecef.third);
    }

    /**
     * Caches the reference sines and cosines and converts the reference itself to ECEF with the
     * same formula as geodeticToEcef, so a point equal to the reference maps to (0, 0, 0) in the
     * local frame.
     */
    void updateReference() {
        double latRad = (refLat * pi) / 180d;
        double lonRad = (refLon * pi) / 180d;
        cosRefLat = Math.cos(latRad);
        sinRefLat = Math.sin(latRad);
        cosRefLon = Math.cos(lonRad);
        sinRefLon = Math.sin(lonRad);
        double normal = this.equatorialRadiusSquared
                / Math.sqrt((this.equatorialRadiusSquared * cosRefLat * cosRefLat) + (this.polarRadiusSquared * sinRefLat * sinRefLat));
        refX = ((normal + refAlt) * cosRefLat) * cosRefLon;
        refY = ((normal + refAlt) * cosRefLat) * sinRefLon;
        refZ = (((normal * this.polarRadiusSquared) / this.equatorialRadiusSquared + refAlt) * sinRefLat);
    }

    /**
     * The only method that changes the reference. It must run before any local-frame conversion
     * and again whenever the reference moves, because updateReference recomputes every cached
     * value.
     */
    void setReference(double lat, double lon, double alt) {
        refLat = lat;
        refLon = lon;
        refAlt = alt;
        updateReference();
    }

    /**
     * N is the prime vertical radius, written as a² / sqrt(a² cos²φ + b² sin²φ). X and Y share the
     * distance (N + h) cos φ from the polar axis, and Z scales N by b²/a². Example: latitude 0,
     * longitude 0 and altitude 0 give N = a and the point (6378137, 0, 0).
     */
    FileNames.DoubleTriple geodeticToEcef(double lat, double lon, double alt) {
        double latRadi = (lat * pi) / 180d;
        double lonRadi = (lon * pi) / 180d;
        double cosLat = Math.cos(latRadi);
        double sinLat = Math.sin(latRadi);
        double lonCos = Math.cos(lonRadi);
        double lonSin = Math.sin(lonRadi);
        double normal = this.equatorialRadiusSquared
                / Math.sqrt((this.equatorialRadiusSquared * cosLat * cosLat) + (this.polarRadiusSquared * sinLat * sinLat));
        double radialX = (normal + alt) * cosLat;
        double rectX = radialX * lonCos;
        double rectY = radialX * lonSin;
        double rectZ = ((normal * this.polarRadiusSquared) / this.equatorialRadiusSquared + alt) * sinLat;
        return new FileNames.DoubleTriple(rectX, rectY, rectZ);
    }

    /**
     * Rotates a local vector into ECEF with the transpose of the matrix in ecefToEnu and adds the
     * reference position, so the two methods invert each other. enuX lies on the east axis, enuY
     * on the reference's ellipsoid normal, and enuZ on the axis (sin φ cos λ, sin φ sin λ, -cos
     * φ), which points south.
     */
    FileNames.DoubleTriple enuToEcef(double enuX, double enuY, double enuZ) {
        return new FileNames.DoubleTriple(
                (this.sinRefLat * this.cosRefLon) * enuZ
                        + (-this.sinRefLon) * enuX
                        + (this.cosRefLat * this.cosRefLon) * enuY
                        + this.refX,
                (this.sinRefLat * this.sinRefLon) * enuZ
                        + (this.cosRefLon) * enuX
                        + (this.cosRefLat * this.sinRefLon) * enuY
                        + this.refY,
                (this.cosRefLat * -1d) * enuZ
                        + (this.sinRefLat) * enuY
                        + this.refZ
        );
    }

    /**
     * Iterative inversion. A first latitude comes from atan2(z, (1 - e²) p), where p is the
     * distance from the polar axis; one refinement then recomputes it from the previous N and
     * altitude. Altitude is p / cos φ - N. Longitude uses the half-angle form 2·atan2(y, x + p),
     * which needs no branch on the sign of x.
     */
    FileNames.DoubleTriple ecefToGeodetic(double x, double y, double z) {
        double[] latArr = {0d, 0d, 0d};
        double[] normalArr = {0d, 0d, 0d};
        double[] altArr = {0d, 0d, 0d};
        double horizontalDistance = Math.hypot(x, y);
        latArr[0] = Math.atan2(z, (1.0 - this.flatteningTerm) * horizontalDistance);
        double cosLat = Math.cos(latArr[0]);
        double sinLat = Math.sin(latArr[0]);
        normalArr[0] = this.equatorialRadiusSquared / Math.sqrt(
                (equatorialRadiusSquared * cosLat * cosLat) + (this.polarRadiusSquared * sinLat * sinLat)
        );
        altArr[0] = (horizontalDistance / cosLat) - normalArr[0];
        // The body runs once, for i = 1; index 1 holds the latitude and altitude that are
        // returned.
        for (int i = 1; i < 2; i++) {
            latArr[i] = Math.atan2(z / horizontalDistance, 1d - this.flatteningTerm * normalArr[i - 1] / (normalArr[i - 1] + altArr[i - 1]));
            cosLat = Math.cos(latArr[i]);
            sinLat = Math.sin(latArr[i]);
            normalArr[i] = this.equatorialRadiusSquared / Math.sqrt(
                    (equatorialRadiusSquared * cosLat * cosLat) + (this.polarRadiusSquared * sinLat * sinLat)
            );
            altArr[i] = (horizontalDistance / cosLat) - normalArr[i];
        }

        double rawLatitude = (latArr[1] * 180d) / pi;
        double rawLongitude = (Math.atan2(y, x + horizontalDistance) * 2 * 180) / pi;
        double rawAltitude = altArr[1];
        return new FileNames.DoubleTriple(rawLatitude, rawLongitude, rawAltitude);
    }

    /**
     * Subtracts the reference and rotates into the local frame. The components come out in order:
     * the east axis, the projection on the reference's ellipsoid normal, and the south-pointing
     * axis used by enuToEcef.
     */
    FileNames.DoubleTriple ecefToEnu(double x, double y, double z) {
        return new FileNames.DoubleTriple(
                (-this.sinRefLon) * (x - this.refX) + (y - this.refY) * (this.cosRefLon),
                (this.cosRefLon * this.cosRefLat) * (x - this.refX) + (this.cosRefLat * this.sinRefLon) * (y - this.refY) + (z - this.refZ) * this.sinRefLat,
                (this.sinRefLat * this.cosRefLon) * (x - this.refX) + (this.sinRefLat * this.sinRefLon) * (y - this.refY) - (z - this.refZ) * this.cosRefLat
        );
    }

    /**
     * eastAxis and upAxis are the first and third components of ecefToEnu. Their planar length d
     * gives a sphere drop of d² / (2a), and the normal component is then shifted by that drop
     * minus the drop divided by heightScale.
     */
    FileNames.DoubleTriple ecefToEnuCurved(double x, double y, double z) {
        double eastAxis = -this.sinRefLon * (x - this.refX) + (y - this.refY) * this.cosRefLon;
        double upAxis = (this.sinRefLat * this.cosRefLon) * (x - this.refX) + (this.sinRefLat * this.sinRefLon) * (y - this.refY) - (z - this.refZ) * this.cosRefLat;
        double radialDistance = Math.hypot(eastAxis, upAxis);
        // Example: d = 10000 gives 1e8 / 12756274 ≈ 7.84. Then 7.84 / 1.156 - 7.84 ≈ -1.06, so
        // about 1.06 is added to the normal component.
        double curvature = (radialDistance * radialDistance) / (this.equatorialRadius * 2);

        return new FileNames.DoubleTriple(
                eastAxis,
                (this.cosRefLon * this.cosRefLat) * (x - this.refX) + (this.cosRefLat * this.sinRefLon) * (y - this.refY) + (z - this.refZ) * this.sinRefLat - (curvature / heightScale - curvature),
                upAxis
        );
    }
}
