/*
 * Holds one map feature's points and indices with its name, start, span, end, style, order,
 * description, weight and a centroid computed when details are set.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

public class GeoFeature {

    ArrayList<FileNames.DoublePair> points = new ArrayList<>();
    ArrayList<Integer> indices = new ArrayList<>();
    FileNames.DoublePair centroid = new FileNames.DoublePair(0.0,0.0);

    double start = 0.0;
    double span = 0.0;
    double end = 0.0;

    String name = "";
    int style = 0;
    int order = 0;
    String description = "";
    double weight = 0.0;

    void addPoint(double x, double y) {
        points.add(new FileNames.DoublePair(x, y));
    }

    void addIndex(int index) {
        indices.add(index);
    }

    /**
     * Arithmetic mean of the points: (0,0) and (2,4) give (1,2). With no points both divisions are
     * 0.0/0 and give NaN.
     */
    FileNames.DoublePair computeCentroid() {
        double x = 0.0;
        double y = 0.0;
        for (int i = 0; i < points.size(); i++) {
            x = x + points.get(i).first;
            y = y + points.get(i).second;
        }
        return new FileNames.DoublePair(x / points.size(), y / points.size());
    }

    void setDetails(String name, double start, double span, int style, int order, String description, double weight) {
        this.name = name;
        this.start = start;
        this.span = span;
        // end is start plus span, so 10 and 5 give 15. The centroid uses only the points present
        // now, so points must be added first; later addPoint calls leave it stale.
        end = start + span;
        centroid = computeCentroid();

        this.style = style;
        this.order = order;
        this.description = description;
        this.weight = weight;
    }
}
