/*
 * Converts latitude/longitude between numbered reference bodies, each an ellipsoid plus a
 * Cartesian offset kept in the bodies list. transformPoint selects the source body, converts the
 * point to Cartesian coordinates with the inherited geodeticToEcef, and shifts it with
 * offsetBetweenFrames. It then selects the target body and converts back with ecefToGeodetic.
 * setCurrentBody copies a body's derived values into inherited fields, so the selected body is
 * shared state that the conversions run under, and transformPoint resets it to body 0 when done.
 * The constructor must fill LookupTables before buildBodies reads them.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

public class FrameTransformer extends GeoCalculator {
    /**
     * Indexed by body number; entries 0 to 6 are set in code and later ones come from
     * LookupTables.datumParams.
     */
    ArrayList<EllipsoidParams> bodies = new ArrayList<EllipsoidParams>();

    public FrameTransformer() {
        super();
        // buildBodies reads datumCount and datumParams, so the tables have to be initialised
        // first.
        LookupTables.initDatumParams();
        buildBodies();
    }

    FileNames.LatLon transformPoint(double lat, double lon, int fromBody, int toBody) {
        // The same body needs no shift, so the input is returned unchanged and the selected body
        // is left alone.
        if (fromBody == toBody)
            return new FileNames.LatLon(lat, lon);
        setCurrentBody(fromBody);
        // Height is taken as zero and the height part of the result is dropped, so only the
        // horizontal position is moved.
        FileNames.DoubleTriple ecef = geodeticToEcef(lat, lon, 0.0);
        FileNames.DoubleTriple offset = offsetBetweenFrames(ecef.first, ecef.second, ecef.third, fromBody, toBody);
        setCurrentBody(toBody);
        FileNames.DoubleTriple geo = ecefToGeodetic(offset.first, offset.second, offset.third);
        // Restores body 0 so later inherited conversions do not keep running with the target
        // body's values.
        setCurrentBody(0);
        return new FileNames.LatLon(geo.first, geo.second);
    }

    int getBodyCount() {
        return bodies.size();
    }

    /**
     * The result is point + source offset - target offset; for example, going from body 1 to body
     * 0 gives x - 146.414, y + 507.337, z + 680.507. An index outside bodies makes ArrayList.get
     * throw IndexOutOfBoundsException.
     */
    FileNames.DoubleTriple offsetBetweenFrames(double x, double y, double z, int fromBody, int toBody) {
        if (fromBody != toBody) {
            double dx = -bodies.get(toBody).offsetX + bodies.get(fromBody).offsetX + x;
            double dy = -bodies.get(toBody).offsetY + bodies.get(fromBody).offsetY + y;
            double dz = -bodies.get(toBody).offsetZ + bodies.get(fromBody).offsetZ + z;
            return new FileNames.DoubleTriple(dx, dy, dz);
        }
        return new FileNames.DoubleTriple(x, y, z);
    }

    void buildBodies() {
        EllipsoidParams body0 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body0.equatorialRadius = 6378137.0;
        body0.flattening = 0.0033528106647474805;
        body0.offsetX = 0.0;
        body0.offsetY = 0.0;
        body0.offsetZ = 0.0;
        bodies.add(body0);
        EllipsoidParams body1 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body1.equatorialRadius = 6377397.155;
        body1.flattening = 0.0033427731799399794;
        body1.offsetX = -146.414;
        body1.offsetY = 507.337;
        body1.offsetZ = 680.507;
        bodies.add(body1);
        EllipsoidParams body2 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body2.equatorialRadius = 6378137.0;
        body2.flattening = 0.003352810681182319;
        body2.offsetX = 0.0;
        body2.offsetY = 0.0;
        body2.offsetZ = 0.0;
        bodies.add(body2);
        EllipsoidParams body3 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body3.equatorialRadius = 6378206.4;
        body3.flattening = 0.0033900753040885176;
        body3.offsetX = -8.0;
        body3.offsetY = 160.0;
        body3.offsetZ = 176.0;
        bodies.add(body3);
        EllipsoidParams body4 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body4.equatorialRadius = 6378137.0;
        body4.flattening = 0.003352810681182319;
        body4.offsetX = 0.0;
        body4.offsetY = 0.0;
        body4.offsetZ = 0.0;
        bodies.add(body4);
        EllipsoidParams body5 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body5.equatorialRadius = 6378388.0;
        body5.flattening = 0.003367003367003367;
        body5.offsetX = -87.0;
        body5.offsetY = -98.0;
        body5.offsetZ = -121.0;
        bodies.add(body5);
        EllipsoidParams body6 = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
        body6.equatorialRadius = 6378388.0;
        body6.flattening = 0.003367003367003367;
        body6.offsetX = -86.0;
        body6.offsetY = -98.0;
        body6.offsetZ = -119.0;
        bodies.add(body6);
        for (int i = 7; i < LookupTables.datumCount; ++i) {
            EllipsoidParams datumBody = new EllipsoidParams(0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0, 0.0);
            double[][] params = LookupTables.datumParams;
            // Columns 4 and 5 are differences added to body 0's radius and flattening, and columns
            // 1 to 3 are negated to give the offset, so a row of zeros reproduces body 0.
            datumBody.equatorialRadius = (params[i][4] + 6378137.0);
            datumBody.flattening = (params[i][5] + 0.0033528106647474805);
            datumBody.offsetX = -params[i][1];
            datumBody.offsetY = -params[i][2];
            datumBody.offsetZ = -params[i][3];
            bodies.add(datumBody);
        }
        // Derived values are filled only for indices below LookupTables.datumCount.
        for (int i = 0; i < LookupTables.datumCount; ++i) {
            bodies.get(i).equatorialDiameter = bodies.get(i).equatorialRadius * 2.0;
            bodies.get(i).equatorialRadiusSquared = bodies.get(i).equatorialRadius * bodies.get(i).equatorialRadius;
            bodies.get(i).polarRadius = bodies.get(i).equatorialRadius * (1.0 - bodies.get(i).flattening);
            bodies.get(i).polarRadiusSquared = bodies.get(i).polarRadius * bodies.get(i).polarRadius;
            // With b = a(1 - f), b²/a² = 1 - 2f + f², so this equals flatteningTerm below up to
            // rounding; both forms are stored.
            bodies.get(i).eccentricitySquared = 1.0 - bodies.get(i).polarRadius * bodies.get(i).polarRadius / (bodies.get(i).equatorialRadius * bodies.get(i).equatorialRadius);
            bodies.get(i).flatteningTerm = 2.0 * bodies.get(i).flattening - bodies.get(i).flattening * bodies.get(i).flattening;
            bodies.get(i).curvatureScale = bodies.get(i).equatorialRadius * (1.0 - bodies.get(i).eccentricitySquared);
            // Scaled by heightScale, which is inherited from GeoCalculator.
            bodies.get(i).scaledDiameter = bodies.get(i).equatorialRadius * 2.0 * heightScale;
        }
    }

    /**
     * Only these three values are copied; the other derived fields stay on the body entry and are
     * not selected here.
     */
    void setCurrentBody(int index) {
        equatorialRadiusSquared = bodies.get(index).equatorialRadiusSquared;
        polarRadiusSquared = bodies.get(index).polarRadiusSquared;
        flatteningTerm = bodies.get(index).flatteningTerm;
    }
}
