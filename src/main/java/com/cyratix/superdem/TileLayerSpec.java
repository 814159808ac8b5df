/*
 * Holds the settings of one tile layer: identity and display text, overlay flag, type code, zoom
 * range, origin, corner bounds, opacity and a map type number. The base source, overlay source,
 * zoom scale and zoom offset are kept as per-zoom lists, which the full constructor fills with one
 * value for each zoom from 0 to 22.
 */
package com.cyratix.superdem;

import java.util.ArrayList;

final class TileLayerSpec {
    String id;
    String displayName;
    Boolean hasOverlay;
    int typeCode;
    ArrayList<Integer> baseSources;
    ArrayList<Integer> overlaySources;
    ArrayList<Integer> zoomScales;
    ArrayList<Integer> zoomOffsets;
    int maxZoom;
    int minZoom;
    double originX;
    double originY;
    FileNames.DoublePair minCorner;
    FileNames.DoublePair maxCorner;
    String description;
    int opacity;
    int googleMapType;

    /**
     * Leaves every field at its default, with the lists and hasOverlay null, for callers that set
     * fields one by one.
     */
    public TileLayerSpec() {

    }

    public TileLayerSpec(String id,
                  String displayName,
                  boolean hasOverlay,
                  int typeCode,
                  int baseSource,
                  int overlaySource,
                  int zoomScale,
                  int zoomOffset,
                  int maxZoom,
                  int minZoom,
                  double originX,
                  double originY,
                  FileNames.DoublePair minCorner,
                  FileNames.DoublePair maxCorner,
                  String description,
                  int opacity,
                  int googleMapType
    ) {
        this.id = id;
        this.displayName = displayName;
        this.hasOverlay = hasOverlay;
        this.typeCode = typeCode;
        this.baseSources = new ArrayList<>();
        this.baseSources.clear();
        // 23 copies make index z valid for zooms 0 through 22; clearing a freshly created list has
        // no effect.
        for (int z = 0; z < 23; z++) {
            this.baseSources.add(baseSource);
        }
        this.overlaySources = new ArrayList<>();
        this.overlaySources.clear();
        for (int z = 0; z < 23; z++) {
            this.overlaySources.add(overlaySource);
        }
        this.zoomScales = new ArrayList<>();
        this.zoomScales.clear();
        for (int z = 0; z < 23; z++) {
            this.zoomScales.add(zoomScale);
        }
        this.zoomOffsets = new ArrayList<>();
        this.zoomOffsets.clear();
        for (int z = 0; z < 23; z++) {
            this.zoomOffsets.add(zoomOffset);
        }
        this.maxZoom = maxZoom;
        this.minZoom = minZoom;
        this.originX = originX;
        this.originY = originY;
        this.minCorner = minCorner;
        this.maxCorner = maxCorner;
        this.description = description;
        this.opacity = opacity;
        this.googleMapType = googleMapType;
    }


}
