package com.cyratix.superdem;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.util.ArrayList;

/**
 * Loads feature regions from binary region blobs and converts crossed
 * boundaries into building-like samples.
 */
public class RegionIndex {

    // Shared app settings, used when classifying crossings.
    SettingsStore settings = SettingsStore.getInstance();
    // Loaded regions; the list index is used to build ids.
    ArrayList<GeoFeature> regions = new ArrayList<GeoFeature>();
    // Offset added to generated ids; set when regions are loaded.
    int idOffset = 0;

    /** Returns true when two geographic segments properly cross. */
    boolean segmentsCross(FileNames.DoublePair p1, FileNames.DoublePair p2, FileNames.DoublePair q1, FileNames.DoublePair q2) {
        // d1 and d2 give which side of the line p1-p2 the points q1 and q2 fall on, and d3 and d4
        // do the same for p1 and p2 against q1-q2. Each is a cross product.
        double d1 = (p2.second - p1.second) * (q1.first - p1.first) - (p2.first - p1.first) * (q1.second - p1.second);
        double d2 = (p2.second - p1.second) * (q2.first - p1.first) - (p2.first - p1.first) * (q2.second - p1.second);
        double d3 = (q2.second - q1.second) * (p1.first - q1.first) - (q2.first - q1.first) * (p1.second - q1.second);
        double d4 = (q2.second - q1.second) * (p2.first - q1.first) - (q2.first - q1.first) * (p2.second - q1.second);
        // Both pairs must lie strictly on opposite sides. Touching at an endpoint or lying
        // collinear gives a zero product, which does not count as a crossing.
        return d1 * d2 < 0.0 && d3 * d4 < 0.0;
    }

    /** Collects every crossing of the given segment with each region boundary. */
    void collectCrossings(FileNames.DoublePair p1, FileNames.DoublePair p2, ArrayList<FileNames.ExtendedMixedRecord> out) {
        for (int i = 0; i < regions.size(); i++) {
            for (int j = 0; j < regions.get(i).points.size(); j++) {
                int k;
                // The last vertex joins back to the first, so each boundary is a closed ring. A
                // one-point region yields a zero-length edge, which never crosses.
                if (j == regions.get(i).points.size() - 1) {
                    k = 0;
                } else {
                    k = j + 1;
                }
                if (!segmentsCross(p1, p2, regions.get(i).points.get(j), regions.get(i).points.get(k))) {
                    continue;
                }
                FileNames.DoublePair inter = intersectionPoint(p1, p2, regions.get(i).points.get(j), regions.get(i).points.get(k));
                FileNames.ExtendedMixedRecord s = new FileNames.ExtendedMixedRecord(
                        0.0,
                        (int) (regions.get(i).end * 100.0),
                        inter.first,
                        inter.second,
                        makeId(i),
                        (int) (regions.get(i).span * 100.0),
                        FileNames.classifyDistance(regions.get(i).start, regions.get(i).weight, settings.rulerStep)
                );
                out.add(s);
            }
        }
    }

    /** Builds an identifier from the region index and the current id offset. */
    int makeId(int index) {
        // For example, index 3 with offset 7 gives 300000007. Ids stay within int range only for
        // index 0 to 21 (21 × 100000000 = 2100000000).
        return index * 100000000 + idOffset;
    }

    /** Intersects a crossing segment against a boundary to estimate the hit point. */
    FileNames.DoublePair intersectionPoint(FileNames.DoublePair p1, FileNames.DoublePair p2, FileNames.DoublePair q1, FileNames.DoublePair q2) {
        // t runs along p, with t = 1 at p1 and t = 0 at p2. The denominator is zero for parallel
        // lines, but callers reach here only after segmentsCross has passed.
        double t = ((q2.first - q1.first) * (q2.second - p2.second) + (q1.second - q2.second) * (q2.first - p2.first)) / ((p1.second - p2.second) * (q2.first - q1.first) - (q2.second - q1.second) * (p1.first - p2.first));
        return new FileNames.DoublePair(p1.first * t + p2.first * (1.0 - t), p1.second * t + p2.second * (1.0 - t));
    }

    /** Parses a binary region blob into reusable `GeoFeature` objects. */
    boolean loadRegions(int offset, byte[] buffer) {
        int size = buffer.length;
        int startSize = regions.size();
        ByteArrayInputStream byteStream = new ByteArrayInputStream(buffer);
        BufferedInputStream bufferedStream = new BufferedInputStream(byteStream);
        DataInputStream dis = new DataInputStream(bufferedStream);
        try {
            // Fields depend on version: 101 and up adds the index list, 102 and up adds type, pref
            // and label, and 103 and up adds weight.
            int version = dis.readInt();
            int count = dis.readInt();
            // Below version 102 every region gets "", 0 and 0 for these values.
            String nextLabel = "";
            int nextType = 0;
            int nextPref = 0;
            for (int i = 0; i < count; i++) {
                GeoFeature region = new GeoFeature();
                String name = dis.readUTF();
                // Stored as thousandths, so 12345 reads as 12.345.
                double start = dis.readInt() / 1000.0;
                double span = dis.readInt() / 1000.0;
                if (version >= 102) {
                    nextType = dis.readInt();
                    nextPref = dis.readInt();
                    nextLabel = dis.readUTF();
                }
                double rawWeight = 0.0;
                if (version >= 103) {
                    rawWeight = dis.readInt() / 1000.0;
                }
                int vertexCount = dis.readInt();
                for (int j = 0; j < vertexCount; j++) {
                    // Stored in units of 1/360000 degree, so 12600000 reads as 35.0.
                    double vertexLat = dis.readInt() / 360000.0;
                    double vertexLon = dis.readInt() / 360000.0;
                    region.addPoint(vertexLat, vertexLon);
                }
                if (version >= 101) {
                    int indexCount = dis.readInt();
                    for (int k = 0; k < indexCount; k++) {
                        int regionIndex = dis.readInt();
                        region.addIndex(regionIndex);
                    }
                }
                region.setDetails(name, start, span, nextType, nextPref, nextLabel, rawWeight);
                // Regions are appended, so repeated loads add to the list rather than replace it.
                regions.add(region);
            }
            // On a read failure this line is skipped, so idOffset keeps its old value. Regions
            // parsed before the failure are removed again, and false is returned.
            idOffset = offset;
        } catch (Exception e) {
            while (regions.size() > startSize) {
                regions.remove(regions.size() - 1);
            }
            return false;
        } finally {
            try { dis.close(); } catch (Exception e) {}
        }
        return true;
    }

}
