package com.cyratix.superdem;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * UTM and MGRS on the WGS84 ellipsoid. selectZone picks the zone of a position; toGrid and
 * toLatLon then convert in that zone. Grid positions are passed and returned as (northing,
 * easting) in metres, in a LatLon whose lat holds the northing and lon the easting; southern
 * northings are negative (add 10,000,000 for the usual false northing). computeSquare splits a
 * grid position into the MGRS 100 km square letters and the metres inside the square.
 */
public class GeoConverter {

    private static final double A = 6378137.0;
    private static final double F = 1.0 / 298.257223563;
    private static final double K0 = 0.9996;
    private static final double E2 = F * (2.0 - F);
    private static final double EP2 = E2 / (1.0 - E2);
    private static final String BANDS = "CDEFGHJKLMNPQRSTUVWX";
    private static final String[] COLUMN_LETTERS = {"ABCDEFGH", "JKLMNPQR", "STUVWXYZ"};
    private static final String ROW_LETTERS = "ABCDEFGHJKLMNPQRSTUV";

    /** UTM zone number, 1 to 60. */
    int zone = 54;
    /** Zone number and latitude band, e.g. "54S". */
    String zoneName = "54S";
    /** MGRS 100 km square letters, e.g. "UE". */
    String squareLetters = "";
    /** Metres east and north inside the 100 km square, 0 to 99999. */
    int squareEasting = 0;
    int squareNorthing = 0;

    /**
     * Selects the zone holding the position, with the Norway and Svalbard exceptions, and sets
     * zone and zoneName.
     */
    void selectZone(double lat, double lon) {
        double lonN = lon;
        while (lonN < -180.0) lonN += 360.0;
        while (lonN >= 180.0) lonN -= 360.0;
        int z = (int) Math.floor((lonN + 180.0) / 6.0) + 1;
        if (lat >= 56.0 && lat < 64.0 && lonN >= 3.0 && lonN < 12.0) z = 32;
        if (lat >= 72.0 && lat < 84.0) {
            if (lonN >= 0.0 && lonN < 9.0) z = 31;
            else if (lonN >= 9.0 && lonN < 21.0) z = 33;
            else if (lonN >= 21.0 && lonN < 33.0) z = 35;
            else if (lonN >= 33.0 && lonN < 42.0) z = 37;
        }
        zone = z;
        zoneName = String.format(Locale.US, "%d%c", z, band(lat));
    }

    private static char band(double lat) {
        int i = (int) Math.floor((lat + 80.0) / 8.0);
        if (i < 0) i = 0;
        if (i > BANDS.length() - 1) i = BANDS.length() - 1;
        return BANDS.charAt(i);
    }

    private double centralMeridian() {
        return Math.toRadians(zone * 6.0 - 183.0);
    }

    /**
     * (lat, lon) in degrees to (northing, easting) in the selected zone.
     */
    FileNames.LatLon toGrid(double lat, double lon) {
        double phi = Math.toRadians(lat);
        double sin = Math.sin(phi);
        double cos = Math.cos(phi);
        double tan = Math.tan(phi);
        double n = A / Math.sqrt(1.0 - E2 * sin * sin);
        double t = tan * tan;
        double c = EP2 * cos * cos;
        double dl = Math.toRadians(lon) - centralMeridian();
        while (dl > Math.PI) dl -= 2.0 * Math.PI;
        while (dl < -Math.PI) dl += 2.0 * Math.PI;
        double a = cos * dl;
        double m = meridianArc(phi);
        double easting = K0 * n * (a + (1.0 - t + c) * a * a * a / 6.0
                + (5.0 - 18.0 * t + t * t + 72.0 * c - 58.0 * EP2) * Math.pow(a, 5) / 120.0) + 500000.0;
        double northing = K0 * (m + n * tan * (a * a / 2.0 + (5.0 - t + 9.0 * c + 4.0 * c * c) * Math.pow(a, 4) / 24.0
                + (61.0 - 58.0 * t + t * t + 600.0 * c - 330.0 * EP2) * Math.pow(a, 6) / 720.0));
        return new FileNames.LatLon(northing, easting);
    }

    /**
     * (northing, easting) in the selected zone to (lat, lon) in degrees.
     */
    FileNames.LatLon toLatLon(double northing, double easting) {
        double x = easting - 500000.0;
        double m = northing / K0;
        double mu = m / (A * (1.0 - E2 / 4.0 - 3.0 * E2 * E2 / 64.0 - 5.0 * E2 * E2 * E2 / 256.0));
        double e1 = (1.0 - Math.sqrt(1.0 - E2)) / (1.0 + Math.sqrt(1.0 - E2));
        double phi1 = mu + (3.0 * e1 / 2.0 - 27.0 * Math.pow(e1, 3) / 32.0) * Math.sin(2.0 * mu)
                + (21.0 * e1 * e1 / 16.0 - 55.0 * Math.pow(e1, 4) / 32.0) * Math.sin(4.0 * mu)
                + (151.0 * Math.pow(e1, 3) / 96.0) * Math.sin(6.0 * mu)
                + (1097.0 * Math.pow(e1, 4) / 512.0) * Math.sin(8.0 * mu);
        double sin = Math.sin(phi1);
        double cos = Math.cos(phi1);
        double tan = Math.tan(phi1);
        double c1 = EP2 * cos * cos;
        double t1 = tan * tan;
        double n1 = A / Math.sqrt(1.0 - E2 * sin * sin);
        double r1 = A * (1.0 - E2) / Math.pow(1.0 - E2 * sin * sin, 1.5);
        double d = x / (n1 * K0);
        double phi = phi1 - (n1 * tan / r1) * (d * d / 2.0
                - (5.0 + 3.0 * t1 + 10.0 * c1 - 4.0 * c1 * c1 - 9.0 * EP2) * Math.pow(d, 4) / 24.0
                + (61.0 + 90.0 * t1 + 298.0 * c1 + 45.0 * t1 * t1 - 252.0 * EP2 - 3.0 * c1 * c1) * Math.pow(d, 6) / 720.0);
        double lambda = centralMeridian() + (d - (1.0 + 2.0 * t1 + c1) * Math.pow(d, 3) / 6.0
                + (5.0 - 2.0 * c1 + 28.0 * t1 - 3.0 * c1 * c1 + 8.0 * EP2 + 24.0 * t1 * t1) * Math.pow(d, 5) / 120.0) / cos;
        return new FileNames.LatLon(Math.toDegrees(phi), Math.toDegrees(lambda));
    }

    private static double meridianArc(double phi) {
        return A * ((1.0 - E2 / 4.0 - 3.0 * E2 * E2 / 64.0 - 5.0 * E2 * E2 * E2 / 256.0) * phi
                - (3.0 * E2 / 8.0 + 3.0 * E2 * E2 / 32.0 + 45.0 * E2 * E2 * E2 / 1024.0) * Math.sin(2.0 * phi)
                + (15.0 * E2 * E2 / 256.0 + 45.0 * E2 * E2 * E2 / 1024.0) * Math.sin(4.0 * phi)
                - (35.0 * E2 * E2 * E2 / 3072.0) * Math.sin(6.0 * phi));
    }

    /**
     * Sets squareLetters, squareEasting and squareNorthing for a grid position of the selected
     * zone. A negative (southern) northing is taken as northing + 10,000,000.
     */
    void computeSquare(double northing, double easting) {
        if (northing < 0.0) northing += 10000000.0;
        int e = (int) Math.floor(easting);
        int n = (int) Math.floor(northing);
        int set = (zone - 1) % 3;
        int col = e / 100000 - 1;
        if (col < 0) col = 0;
        if (col > 7) col = 7;
        int row = (n / 100000) % 20;
        if (zone % 2 == 0) row = (row + 5) % 20;
        squareLetters = "" + COLUMN_LETTERS[set].charAt(col) + ROW_LETTERS.charAt(row);
        squareEasting = ((e % 100000) + 100000) % 100000;
        squareNorthing = ((n % 100000) + 100000) % 100000;
    }

    /**
     * Reads "54S 500000 3900000" (zone, band, easting, northing; an "m" after the numbers and
     * "N"/"E" are allowed) and gives (true, lat, lon), or false when the text is not UTM.
     */
    FileNames.DoublePairResult parseUtm(String text) {
        Pattern p = Pattern.compile("^\\s*(\\d{1,2})\\s*([C-HJ-NP-Xc-hj-np-x])\\s+(\\d+(?:\\.\\d+)?)\\s*m?\\s*[Ee]?\\s*[, ]\\s*(\\d+(?:\\.\\d+)?)\\s*m?\\s*[Nn]?\\s*$");
        Matcher m = p.matcher(text);
        if (!m.matches()) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        int z = Integer.parseInt(m.group(1));
        char b = Character.toUpperCase(m.group(2).charAt(0));
        if (z < 1 || z > 60) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        double easting = Double.parseDouble(m.group(3));
        double northing = Double.parseDouble(m.group(4));
        return fromGrid(z, b, northing, easting);
    }

    /**
     * Reads an MGRS reference such as "54SUE1234567890" or "54S UE 12345 67890" (1 to 5 digits
     * each) and gives (true, lat, lon) of the square's south-west corner at that precision, or
     * false when the text is not MGRS.
     */
    FileNames.DoublePairResult parseMgrs(String text) {
        String s = text.trim().toUpperCase(Locale.US);
        Pattern p = Pattern.compile("^(\\d{1,2})\\s*([C-HJ-NP-X])\\s*([A-HJ-NP-Z])([A-HJ-NP-V])\\s*(\\d*)\\s*(\\d*)$");
        Matcher m = p.matcher(s);
        if (!m.matches()) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        int z = Integer.parseInt(m.group(1));
        if (z < 1 || z > 60) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        char b = m.group(2).charAt(0);
        String digitsE = m.group(5);
        String digitsN = m.group(6);
        if (digitsN.equals("")) {
            if (digitsE.length() % 2 != 0) return new FileNames.DoublePairResult(false, 0.0, 0.0);
            digitsN = digitsE.substring(digitsE.length() / 2);
            digitsE = digitsE.substring(0, digitsE.length() / 2);
        }
        if (digitsE.length() != digitsN.length() || digitsE.length() > 5) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        double scale = Math.pow(10, 5 - digitsE.length());
        double inE = digitsE.equals("") ? 0.0 : Integer.parseInt(digitsE) * scale;
        double inN = digitsN.equals("") ? 0.0 : Integer.parseInt(digitsN) * scale;

        int set = (z - 1) % 3;
        int col = COLUMN_LETTERS[set].indexOf(m.group(3).charAt(0));
        int row = ROW_LETTERS.indexOf(m.group(4).charAt(0));
        if (col < 0 || row < 0) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        if (z % 2 == 0) row = (row + 15) % 20;
        double easting = (col + 1) * 100000.0 + inE;
        double northing = row * 100000.0 + inN;
        // the row letters repeat every 2,000 km: move up to the band's southern edge
        double bandSouth = (BANDS.indexOf(b) * 8.0) - 80.0;
        zone = z;
        double minNorthing = toGrid(bandSouth, z * 6.0 - 183.0).lat;
        if (minNorthing < 0.0) minNorthing += 10000000.0;
        minNorthing -= 100000.0;
        while (northing < minNorthing) northing += 2000000.0;
        return fromGrid(z, b, northing, easting);
    }

    private FileNames.DoublePairResult fromGrid(int z, char b, double northing, double easting) {
        if (BANDS.indexOf(b) < 0) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        zone = z;
        zoneName = String.format(Locale.US, "%d%c", z, b);
        // bands C to M are south of the equator
        if (b < 'N') northing -= 10000000.0;
        FileNames.LatLon ll = toLatLon(northing, easting);
        if (ll.lat < -90.0 || ll.lat > 90.0) return new FileNames.DoublePairResult(false, 0.0, 0.0);
        return new FileNames.DoublePairResult(true, ll.lat, ll.lon);
    }
}
