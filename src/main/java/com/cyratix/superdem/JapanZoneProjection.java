/*
 * Converts plane rectangular coordinates in one of Japan's 19 zones into latitude and longitude in
 * degrees, using series in the third flattening n. The constructor fills the coefficient arrays
 * once through computeCoefficients, after the instance initializer has set zoneOrigins.
 * inverseProject takes metres from a zone origin, adds the meridian arc to the origin latitude,
 * and removes series corrections to reach the conformal latitude and longitude offset. It then
 * converts that to geodetic latitude. The helpers apply sin, cos, sinh or cosh to a value times
 * each multiplier, and multiply, sum or dot arrays from given offsets.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

/**
 * 平面直角座標系（第1系～第19系）の座標から緯度経度への変換。
 */
public class JapanZoneProjection extends GeoCalculator {
    /**
     * The lengths fix the term counts (6, 6 and 7 here), and computeCoefficients overwrites every
     * entry; index 0 of forwardCoeffsA and inverseCoeffsB is set to 0.
     */
    Double[] meridianCoeffs = new Double[]{1., 2., 3., 4., 5., 6.};
    Double[] forwardCoeffsA = new Double[]{1., 2., 3., 4., 5., 6.};
    Double[] inverseCoeffsB = new Double[]{1., 2., 3., 4., 5., 6., 7.};
    /**
     * These two are not overwritten; they supply the multipliers j in terms such as sin(2jφ), 1–5
     * and 1–6.
     */
    Double[] cosCoeffs = new Double[]{1., 2., 3., 4., 5.};
    Double[] coshCoeffs = new Double[]{1., 2., 3., 4., 5., 6.};
    /**
     * Multiplies every ellipsoid length, so distances from the origin are scaled by 0.9999.
     */
    double scaleFactor = 0.9999;
    double semiMajorAxis = 6378137.;
    double inverseFlattening = 298.257222101;
    /**
     * Equals f/(2 − f) with f = 1/inverseFlattening: 0.0033528107 / 1.9966471893 ≈ 0.0016792204.
     */
    double thirdFlattening = 0.0016792203946287445;
    /**
     * Indexed by zone number minus one, the same index inverseProject takes as zone.
     */
    FileNames.DoublePair[] zoneOrigins = new FileNames.DoublePair[19];
        //第1系から第19系までの座標系原点（緯度, 経度）
    {
        zoneOrigins[0] = new FileNames.DoublePair(33.000000, 129.500000);
        zoneOrigins[1] = new FileNames.DoublePair(33.000000, 131.000000);
        zoneOrigins[2] = new FileNames.DoublePair(36.000000, 132.16666667);
        zoneOrigins[3] = new FileNames.DoublePair(33.000000, 133.500000);
        zoneOrigins[4] = new FileNames.DoublePair(36.000000, 134.33333333);
        zoneOrigins[5] = new FileNames.DoublePair(36.000000, 136.000000);
        zoneOrigins[6] = new FileNames.DoublePair(36.000000, 137.16666667);
        zoneOrigins[7] = new FileNames.DoublePair(36.000000, 138.500000);
        zoneOrigins[8] = new FileNames.DoublePair(36.000000, 139.83333333);
        zoneOrigins[9] = new FileNames.DoublePair(40.000000, 140.83333333);
        zoneOrigins[10] = new FileNames.DoublePair(44.000000, 140.250000);
        zoneOrigins[11] = new FileNames.DoublePair(44.000000, 142.250000);
        zoneOrigins[12] = new FileNames.DoublePair(44.000000, 144.250000);
        zoneOrigins[13] = new FileNames.DoublePair(26.000000, 142.000000);
        zoneOrigins[14] = new FileNames.DoublePair(26.000000, 127.500000);
        zoneOrigins[15] = new FileNames.DoublePair(26.000000, 124.000000);
        zoneOrigins[16] = new FileNames.DoublePair(26.000000, 131.000000);
        zoneOrigins[17] = new FileNames.DoublePair(+20.000000, +136.000000);
        zoneOrigins[18] = new FileNames.DoublePair(+26.000000, +154.000000);
    }
    public JapanZoneProjection(){
            init();
    }
    Double[] multiply(Double[] aAry, int aL, Double[] bAry, int bL) {
        ArrayList<Double>ab = new ArrayList<Double>();

        // Length is the shorter remainder; e.g. lengths 6 and 5 with offsets 1 and 0 give five
        // products a[1]b[0] … a[5]b[4].
        int minRange = Math.min(aAry.length - aL, bAry.length - bL);

        for(int i = 0; i < minRange; ++i)
        {
            ab.add(aAry[i + aL] * bAry[i + bL]);
        }
        return ab.toArray(new Double[0]);
    }
    Double[] sinArray(Double delta, Double[] sigmaAry){
        ArrayList<Double>sArray = new ArrayList<Double>();

        for(int i = 0; i < sigmaAry.length; ++i)
        {
            // With σ = cosCoeffs and delta = 2φ, the results are sin 2φ, sin 4φ … sin 10φ; the
            // cos, sinh and cosh helpers follow the same pattern.
            sArray.add(Math.sin(delta * sigmaAry[i]));
        }
        return sArray.toArray(new Double[0]);
    }
    Double[] sinhArray(Double delta, Double[] sigmaAry){

        ArrayList<Double>sArray = new ArrayList<Double>();

        for(int i = 0; i < sigmaAry.length; ++i)
        {
            sArray.add(Math.sinh(delta * sigmaAry[i]));
        }
        return sArray.toArray(new Double[0]);
    }
    Double sum(Double[] ary){
        double dSum = 0;
        for(int i = 0; i < ary.length; ++i)
        {
            // An empty array gives 0.
            dSum += ary[i];
        }
        return dSum;
    }
    // x_metres, y_metres: 平面直角座標（メートル）、zone: 座標系原点の番号（0始まり）
    FileNames.DoublePair inverseProject(double x_metres, double y_metres, int zone){
        // zone must be 0–18, or zoneOrigins throws ArrayIndexOutOfBoundsException; pi comes from
        // GeoCalculator.
        double originLatRad = zoneOrigins[zone].first * pi / 180;//[rad]
        double originLonRad = zoneOrigins[zone].second * pi / 180;//[rad]
        // Scaled rectifying radius; dividing by it turns metres into the normalised ξ, η below.
        double m0 = scaleFactor * semiMajorAxis /(1 + thirdFlattening) * meridianCoeffs[0];
        // Arc from the equator to the origin latitude, A0·φ0 + Σ A_j sin 2jφ0 for j 1–5; offset 1
        // pairs meridianCoeffs[1..5] with those sines.
        double m = scaleFactor * semiMajorAxis /(1 + thirdFlattening) * (meridianCoeffs[0] * originLatRad + dotProduct(meridianCoeffs, 1, sinArray(2 * originLatRad, cosCoeffs), 0));
        // x runs along the meridian, so the origin's arc is added before normalising, while y runs
        // across it.
        double phi = (x_metres + m) /m0;//[rad]
        double lambda = y_metres /m0;//[rad]
        // Subtracts five terms forwardCoeffsA[j]·sin(2jξ)·cosh(2jη); the next line uses cos·sinh
        // to get η′.
        double phi_prime = phi - sum(multiply(forwardCoeffsA, 1, multiply(sinArray(phi * 2, cosCoeffs), 0, coshArray(lambda * 2., cosCoeffs), 0), 0));//[rad]
        double lambda_prime = lambda - sum(multiply(forwardCoeffsA, 1, multiply(cosArray(phi * 2, cosCoeffs), 0, sinhArray(lambda * 2., cosCoeffs), 0), 0));//[rad]
        // Conformal latitude from ξ′ and η′.
        double beta = Math.asin(Math.sin(phi_prime) /Math.cosh(lambda_prime));//[rad]
        // Adds six terms inverseCoeffsB[j]·sin(2jβ), with j 1–6 from coshCoeffs.
        double latitude_rad = beta + dotProduct(inverseCoeffsB, 1, sinArray(2 * beta, coshCoeffs), 0);//[rad]
        // Example: zone 8 with x = y = 0 gives η = η′ = 0, so the longitude is exactly
        // 139.83333333, and the latitude comes back near 36.
        double longitude_rad = originLonRad + Math.atan(Math.sinh(lambda_prime) /Math.cos(phi_prime));//[rad]

        return new FileNames.DoublePair(latitude_rad * 180 / pi, longitude_rad * 180 / pi);//[度]
    }

    void computeCoefficients(){
        // All three read thirdFlattening, so a change to it needs this to run again to keep the
        // arrays in step.
        computeMeridianCoeffs(thirdFlattening);
        computeForwardCoeffs(thirdFlattening);
        computeInverseCoeffs(thirdFlattening);
    }
    void init(){
        computeCoefficients();
    }
    void computeMeridianCoeffs(double n)
    {
        ArrayList<Double> meridianArray = new ArrayList<Double>();
        // A0, the factor m0 uses; entries 1–5 are the sine coefficients of the arc series.
        meridianArray.add(Math.pow(n, 2)/4 + Math.pow(n, 4)/64 + 1);
        meridianArray.add(-3./2 * (n - Math.pow(n, 3)/8 - Math.pow(n, 5)/64));
        meridianArray.add(15./16 * (Math.pow(n, 2) - Math.pow(n, 4)/4));
        meridianArray.add(-35./48 * (Math.pow(n, 3) - 5./16 * Math.pow(n, 5)));
        meridianArray.add(315./512 * Math.pow(n, 4));
        meridianArray.add(-693./1280 * Math.pow(n, 5));

        for(int i = 0; i < meridianCoeffs.length; ++i)
        {
            meridianCoeffs[i] = meridianArray.get(i);
        }
    }//m0,mの式各項。
    void computeForwardCoeffs(double n)
    {
        ArrayList<Double> forwardArray = new ArrayList<Double>();
        // Index 0 is 0 so that offset 1 in inverseProject pairs entries 1–5 with multipliers 1–5.
        forwardArray.add(0.);
        forwardArray.add(n/2 - 2./3 * Math.pow(n, 2.) + 37./96 * Math.pow(n, 3.) - 1./360 * Math.pow(n, 4.) - 81./512 * Math.pow(n, 5.));
        forwardArray.add(1./48 * Math.pow(n, 2.) + 1./15 * Math.pow(n, 3.) - 437./1440 * Math.pow(n, 4.) + 46./105 * Math.pow(n, 5.));
        forwardArray.add(17./480 * Math.pow(n, 3.) - 37./840 * Math.pow(n, 4.) - 209./4480 * Math.pow(n, 5.));
        forwardArray.add(4397./161280 * Math.pow(n, 4.) - 11./504 * Math.pow(n, 5.));
        forwardArray.add(4583./161280 * Math.pow(n, 5.));
        for(int i = 0; i < forwardCoeffsA.length; ++i)
        {
            forwardCoeffsA[i] = forwardArray.get(i);
        }
    }
    void computeInverseCoeffs(double n)
    {
        ArrayList<Double> inverseArray = new ArrayList<Double>();
        // Again index 0 is unused; entries 1–6 pair with coshCoeffs 1–6.
        inverseArray.add(0.);
        inverseArray.add(2 * n - 2./3 * Math.pow(n, 2.) - 2 * Math.pow(n, 3.) + 2.577777777777778 * Math.pow(n, 4.) + 0.5777777777777777 * Math.pow(n, 5.) - 4.228148148148148 * Math.pow(n, 6.));
        inverseArray.add(7./3 * Math.pow(n, 2.) -8./5 * Math.pow(n, 3.) - 227./45 * Math.pow(n, 4.) + 2704./315 * Math.pow(n, 5.) + 2323./945 * Math.pow(n, 6.));
        inverseArray.add(56./15 * Math.pow(n, 3.) - 136./35 * Math.pow(n, 4.) - 1262./105 * Math.pow(n, 5.) + 73814./2835 * Math.pow(n, 6.));
        inverseArray.add(4279./630 * Math.pow(n, 4.) - 332./35 * Math.pow(n, 5.) - 399572./14175 * Math.pow(n, 6.));
        inverseArray.add(4174./315 * Math.pow(n, 5.) - 144838./6237 * Math.pow(n, 6.));
        inverseArray.add(601676./22275 * Math.pow(n, 6.));
        for(int i = 0; i < inverseCoeffsB.length; ++i)
        {
            inverseCoeffsB[i] = inverseArray.get(i);
        }
    }
    Double[] cosArray(Double delta, Double[] sigmaAry){

        ArrayList<Double>cArray = new ArrayList<Double>();

        for(int i = 0; i < sigmaAry.length; ++i)
        {
            cArray.add(Math.cos(delta * sigmaAry[i]));
        }
        return cArray.toArray(new Double[0]);
    }
    Double[] coshArray(Double delta, Double[] sigmaAry){

        ArrayList<Double>cArray = new ArrayList<Double>();

        for(int i = 0; i < sigmaAry.length; ++i)
        {
            cArray.add(Math.cosh(delta * sigmaAry[i]));
        }
        return cArray.toArray(new Double[0]);
    }
    Double dotProduct(Double[] aAry, int aL, Double[] bAry, int bL){

        double ab = 0;
        // Same offset rule as multiply, but it returns the sum of the products.
        int minRange = Math.min(aAry.length - aL, bAry.length - bL);

        for(int i = 0; i < minRange; ++i)
        {
            ab += aAry[i + aL] * bAry[i + bL];
        }
        return ab;
    }
}
