/*
 * Keeps one document's data: a name and integer type, two bound corners, loose points, point
 * lists, polygons made of an outer ring plus holes, and string, int and double property maps. The
 * four-argument constructor allocates every collection empty. copyFrom then fills a separate set
 * of collections from another instance, so adding or removing entries in one instance's lists or
 * maps does not change the other's.
 */
package com.cyratix.superdem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a document's name, range, point lists, polygons and keyed values. Both constructors leave
 * radius and markerType unset.
 */
final class DocumentState {
    int markerType;

    String name = "";
    int type = 0;
    double radius;
    FileNames.DoublePair boundsMax = null;
    FileNames.DoublePair boundsMin = null;

    ArrayList<FileNames.FloatPair> points = null;
    ArrayList<PointList> lines = null;
    ArrayList<TrackBuffer> polygons = null;

    HashMap<String, String> stringProperties = null;
    HashMap<String, Integer> intProperties = null;
    HashMap<String, Double>  doubleProperties = null;

    /**
     * Leaves points, lines, polygons and the three property maps null, so code that reads them
     * needs the other constructor or copyFrom to run first.
     */
    public DocumentState() {

    }

    /**
     * start is stored as boundsMax and end as boundsMin, in that order. Each collection starts
     * empty rather than null, so callers can add to it at once.
     */
    public DocumentState(String name, int index, FileNames.DoublePair start, FileNames.DoublePair end) {
        this.name = name;
        this.type = index;
        this.boundsMax = start;
        this.boundsMin = end;
        this.points = new ArrayList<FileNames.FloatPair>();
        this.lines = new ArrayList<PointList>();
        this.polygons = new ArrayList<TrackBuffer>();

        this.stringProperties = new HashMap<String, String>();
        this.intProperties = new HashMap<String, Integer>();
        this.doubleProperties = new HashMap<String, Double>();
    }

    /**
     * other's collections must be non-null. Points and point lists are rebuilt as new PointF2
     * objects, while boundsMax and boundsMin stay shared with other.
     */
    public void copyFrom( DocumentState other ) {
        // radius and markerType are not assigned here and keep this instance's own values.
        this.name = other.name;
        this.type = other.type;
        this.boundsMax = other.boundsMax;
        this.boundsMin = other.boundsMin;

        // Fresh collections replace this instance's old ones, so lists previously handed out from
        // this object are left as they were.
        this.points = new ArrayList<FileNames.FloatPair>();
        this.lines = new ArrayList<PointList>();
        this.polygons = new ArrayList<TrackBuffer>();
        this.stringProperties = new HashMap<String, String>();
        this.intProperties = new HashMap<String, Integer>();
        this.doubleProperties = new HashMap<String, Double>();

        for (int i=0; i<other.points.size(); i++) {
            points.add(new FileNames.FloatPair(other.points.get(i).first, other.points.get(i).second));
        }

        for (int i=0; i<other.lines.size(); i++) {
            PointList list = new PointList();

            for (int p=0; p<other.lines.get(i).items.size(); p++) {
                list.items.add(new FileNames.FloatPair(other.lines.get(i).items.get(p).first, other.lines.get(i).items.get(p).second));
            }
            lines.add(list);
        }

        for (int i=0; i<other.polygons.size(); i++) {
            TrackBuffer buffer = new TrackBuffer();

            // Unlike the other point lists, the elements of outer are added as the same objects,
            // not copies.
            buffer.outer.items.addAll(other.polygons.get(i).outer.items);

            // Hole rings are copied point by point, unlike outer.
            for (int p=0; p<other.polygons.get(i).holes.size(); p++) {
                PointList list = new PointList();
                for (int k=0; k<other.polygons.get(i).holes.get(p).items.size(); k++) {
                    list.items.add(new FileNames.FloatPair(other.polygons.get(i).holes.get(p).items.get(k).first, other.polygons.get(i).holes.get(p).items.get(k).second));
                }
                buffer.holes.add(list);
            }
            polygons.add(buffer);
        }

        // putAll copies the entries only, so both maps share the same String, Integer and Double
        // values; those types are immutable.
        stringProperties.putAll(other.stringProperties);
        intProperties.putAll(other.intProperties);
        doubleProperties.putAll(other.doubleProperties);
    }
}
