/*
 * Draws the extent of loaded terrain on a GoogleMap as a translucent blue rectangle with a light
 * outline, crossed by two straight diagonal lines, and removes that drawing again. The polygon and
 * polylines fields keep the map objects so that clear can take them off the map. draw calls clear
 * before adding anything, so one instance has at most one rectangle and two diagonals on the map
 * at a time. Each DoublePair is read with first as latitude and second as longitude.
 */
package com.cyratix.superdem;

import android.graphics.Color;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Polygon;
import com.google.android.gms.maps.model.PolygonOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;

/**
 * BoundsOverlay は、読み込み済み地形の範囲を表すラインを地図上に表示するときに使用します。
 */
public class BoundsOverlay {
    /**
     * Null when nothing is drawn; clear resets it so a second clear does nothing.
     */
    private Polygon polygon = null;
    private ArrayList<Polyline> polylines = new ArrayList<>();

    /***
     * 描画済み範囲オーバーレイをクリアする
     */
    void clear() {
        if (polygon != null) {
            polygon.remove();
            polygon = null;
        }
        // Each line must be removed from the map before the list is emptied, because clearing the
        // list alone would leave the lines visible with no way to reach them.
        for (int i = 0; i < polylines.size(); i++) {
            polylines.get(i).remove();
        }
        polylines.clear();
    }

    /***
     * 描画済み範囲オーバーレイを描画する
     * @param googleMap GoogleMap インスタンスへの参照
     * @param lowerLeft 地形の範囲の左下
     * @param upperRight 地形の範囲の右上
     */
    void draw(GoogleMap googleMap, FileNames.DoublePair lowerLeft, FileNames.DoublePair upperRight) {
        // Widths are given in dp and scaled to pixels: on a density of 2.0 the outline is 4 × 2 =
        // 8 px and each diagonal 4 px.
        final float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;

        // Alpha 51 of 255 gives a fill at about 20% opacity, so the map stays visible under the
        // rectangle.
        int boundsFillColor =   Color.argb(51, 0x00, 0x00, 0xff);
        int boundsStrokeColor = Color.argb(255, 0xf0, 0xf0, 0xff);

        // Without this, each repeated draw call would stack another rectangle and two more
        // diagonals on the map.
        clear();

        PolygonOptions areaOptions = new PolygonOptions();
        // Corners go upper-left, upper-right, lower-right, lower-left, so the outline closes
        // without crossing itself.
        areaOptions.add(new LatLng(upperRight.first, lowerLeft.second));
        areaOptions.add(new LatLng(upperRight.first, upperRight.second));
        areaOptions.add(new LatLng(lowerLeft.first, upperRight.second));
        areaOptions.add(new LatLng(lowerLeft.first, lowerLeft.second));
        areaOptions.fillColor(boundsFillColor);
        areaOptions.strokeColor(boundsStrokeColor);
        areaOptions.strokeWidth(4 * density);
        // The same zIndex 900 is used for the rectangle and both diagonals, and none is clickable,
        // so taps go to the map.
        areaOptions.zIndex(900);
        areaOptions.clickable(false);
        this.polygon = googleMap.addPolygon(areaOptions);

        PolylineOptions polylineOptions = new PolylineOptions();
        // First diagonal, from upper-left to lower-right; geodesic false keeps it a straight line
        // on the map projection.
        polylineOptions.add(new LatLng(upperRight.first, lowerLeft.second));
        polylineOptions.add(new LatLng(lowerLeft.first, upperRight.second));
        polylineOptions.width(2 * density);
        polylineOptions.color(boundsStrokeColor);
        polylineOptions.clickable(false);
        polylineOptions.zIndex(900);
        polylineOptions.geodesic(false);
        polylines.add(googleMap.addPolyline(polylineOptions));

        // A fresh options object is needed for the second diagonal, from upper-right to
        // lower-left.
        polylineOptions = new PolylineOptions();
        polylineOptions.add(new LatLng(upperRight.first, upperRight.second));
        polylineOptions.add(new LatLng(lowerLeft.first, lowerLeft.second));
        polylineOptions.width(2 * density);
        polylineOptions.color(boundsStrokeColor);
        polylineOptions.clickable(false);
        polylineOptions.zIndex(900);
        polylineOptions.geodesic(false);
        polylines.add(googleMap.addPolyline(polylineOptions));
    }
}
