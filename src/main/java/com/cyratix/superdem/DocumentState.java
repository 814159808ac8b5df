package com.cyratix.superdem;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Holds a document's name, range, point lists, layers and keyed values. Both constructors leave
 * scale and count unset.
 */
final class DocumentState {
    int count;

    String name = "";
    int index = 0;
    double scale;
    FileNames.DoublePair start = null;
    FileNames.DoublePair end = null;

    ArrayList<FileNames.FloatPair> points = null;
    ArrayList<ItemList2> groups = null;
    ArrayList<TrackBuffer> layers = null;

    HashMap<String, String> labels = null;
    HashMap<String, Integer> intValues = null;
    HashMap<String, Double>  doubleValues = null;

    /**
     * Every collection stays null here, so this object may be the target of copyFrom but not its
     * source.
     */
    public DocumentState() {

    }

    public DocumentState(String name, int index, FileNames.DoublePair start, FileNames.DoublePair end) {
        this.name = name;
        this.index = index;
        this.start = start;
        this.end = end;
        this.points = new ArrayList<FileNames.FloatPair>();
        this.groups = new ArrayList<ItemList2>();
        this.layers = new ArrayList<TrackBuffer>();

        this.labels = new HashMap<String, String>();
        this.intValues = new HashMap<String, Integer>();
        this.doubleValues = new HashMap<String, Double>();
    }

    /**
     * other's collections must be non-null. Points and point lists are rebuilt as new PointF2
     * objects, while start and end stay shared with other.
     */
    public void copyFrom( DocumentState other ) {
        this.name = other.name;
        this.index = other.index;
        this.start = other.start;
        this.end = other.end;

        this.points = new ArrayList<FileNames.FloatPair>();
        this.groups = new ArrayList<ItemList2>();
        this.layers = new ArrayList<TrackBuffer>();
        this.labels = new HashMap<String, String>();
        this.intValues = new HashMap<String, Integer>();
        this.doubleValues = new HashMap<String, Double>();

        for (int i=0; i<other.points.size(); i++) {
            points.add(new FileNames.FloatPair(other.points.get(i).first, other.points.get(i).second));
        }

        for (int i=0; i<other.groups.size(); i++) {
            ItemList2 list = new ItemList2();

            for (int p=0; p<other.groups.get(i).items.size(); p++) {
                list.items.add(new FileNames.FloatPair(other.groups.get(i).items.get(p).first, other.groups.get(i).items.get(p).second));
            }
            groups.add(list);
        }

        for (int i=0; i<other.layers.size(); i++) {
            TrackBuffer buffer = new TrackBuffer();

            // Unlike the other point lists, the elements of current are added as the same objects,
            // not copies.
            buffer.current.items.addAll(other.layers.get(i).current.items);

            for (int p=0; p<other.layers.get(i).points.size(); p++) {
                ItemList2 list = new ItemList2();
                for (int k=0; k<other.layers.get(i).points.get(p).items.size(); k++) {
                    list.items.add(new FileNames.FloatPair(other.layers.get(i).points.get(p).items.get(k).first, other.layers.get(i).points.get(p).items.get(k).second));
                }
                buffer.points.add(list);
            }
            layers.add(buffer);
        }

        // The map entries are copied, but the String, Integer and Double values are immutable and
        // shared.
        labels.putAll(other.labels);
        intValues.putAll(other.intValues);
        doubleValues.putAll(other.doubleValues);
    }
}
