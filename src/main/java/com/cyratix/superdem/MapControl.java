/*
 * Drives a GoogleMap view: it attaches to a map, restores and saves the camera and the selected
 * map entry in the default SharedPreferences, and builds the tile overlays whose providers call
 * back into this class for bitmaps. A tile request goes through composeTile and getTileBitmap into
 * loadTileBitmap. That method tries downloaded tile bytes, the in-memory caches, lower-zoom crops,
 * a network download or mosaic rendering, and decodes the bytes directly or through the native
 * decryptdes routine. Elevation and lake depth lookups read zoom-14 tiles, start a fetch on a miss
 * and answer later through a callback. attachMap must run before most other calls, since it
 * creates the overlays, providers and transparent bitmap that the other methods use unchecked.
 */
package com.cyratix.superdem;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.RectF;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.util.Log;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.Projection;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.VisibleRegion;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;
import com.google.android.gms.maps.model.TileOverlay;
import com.google.android.gms.maps.model.TileOverlayOptions;

import java.util.ArrayList;
import java.util.concurrent.Semaphore;

public class MapControl {
    /**
     * Listener told of the centre and zoom at the end of applyMapType; set through
     * setLocationListener and called there without a null check, so it must be set before any
     * entry is applied.
     */
    private OnLocationListener lm = null;
    /**
     * Application object reached by many methods without null checks, e.g. for the hot track
     * controller, feature store and roof cache.
     */
    SuperDemApplication app = null;
    SettingsStore settings = SettingsStore.getInstance();
    /**
     * When false, loadTileBitmap returns null for every layer, so no tile bitmaps come from this
     * class.
     */
    boolean tilesEnabled = true;

    /**
     * Last known camera zoom as a float; restored and clamped to 0..22 by attachMap, updated by
     * setZoomLevel, and truncated to an int where icon placement and target locking need a level.
     */
    float zoom = 14.0f;
    double pendingLat = 0;
    /**
     * Map centre as last set by moveCamera; savePreferences persists it and applyMapType passes it
     * to the listener.
     */
    double centerLat = 0;
    double centerLng = 0;
    /**
     * Set by attachMap; most methods return early while it is null.
     */
    GoogleMap map = null;
    GoogleMap googleMap = null; // the same map, under the name several callers use
    /**
     * Elevation tile source; fetchElevation and cachedElevation return null while it is unset.
     */
    DEMMap demMap = null;
    /**
     * Lake depth tile source; its lookups also return null until an override index is chosen.
     */
    LakeDepth lakeDepth = null;
    DemCache demCache = null;
    TileBundleCache tileBundleCache = null;
    UserActivity userActivity = null;
    TrackStore trackStore = null;
    IconProvider iconProvider = null;
    MapStateHolder mapStateHolder = null;
    MapStore mapStore = null;
    NameDatabase nameDatabase = null;
    ContourSettings contourSettings = null;
    DistanceOverlay distanceOverlay = null;
    /**
     * Created by attachMap; the target methods below call it without a null check.
     */
    TargetLockManager targetLockManager = null;
    PhotoPlayView photoPlayView = null;
    SectionMapController sectionMapController = null;
    TrackSegmentManager trackEditor = null;
    RoutePointEditor routePointEditor = null;
    /**
     * Gives downloaded tile bytes, map types and download state; tile loading and overlay drawing
     * dereference it unchecked.
     */
    TileDownloadManager tileDownloadManager = null;
    PdfManager pdfManager = null;
    /**
     * Base tile provider, rebuilt with the current tile size by attachMap and rebuildTileOverlay.
     */
    MapTileProvider mapTileProvider = null;
    TileOverlayOptions tileOverlayOptions = null;
    TileOverlay tileOverlay = null;
    /**
     * Provider for the JPEG overlay at z-index 90, built only outside badgeMode.
     */
    JpegTileProvider jpegTileProvider = null;
    TileOverlayOptions jpegOverlayOptions = null;
    TileOverlay jpegOverlay = null;
    /**
     * Percentage handed to setOverlayOpacity each time the JPEG overlay is added; 60 gives that
     * overlay a transparency of 0.6.
     */
    int alpha = 60;
    // tile renderer (two slots for cross fading)
    TileRenderer renderer[] = new TileRenderer[2];
    /**
     * Options and live overlay for each renderer slot, indexed like renderer; rendererIdx names
     * the slot on show and 1 - rendererIdx the one a cross fade brings in.
     */
    TileOverlayOptions rendererOptions[] = new TileOverlayOptions[2];
    TileOverlay rendererOverlay[] = new TileOverlay[2];
    /**
     * Only 0 or 1; flipped by crossFadeRenderers when its fade ends.
     */
    int rendererIdx = 0;
    // true while a cross fade is running
    boolean rendererFlag = false;
    /**
     * Created by attachMap; composeTile and applyMapType read it without a null check.
     */
    MapLayer paletteTileProvider = null;
    TileOverlayOptions paletteTileOptions = null;
    /**
     * Contour provider, replaced by attachMap and rebuildTileOverlay with a 512 or 256 tile size
     * following useNewAlgo.
     */
    ContourTileProvider contourTileProvider = null;
    Marker currentMarker = null;
    /**
     * Places waypoint icons; attachMap hands it the track store and icon provider before it is
     * used.
     */
    IconPlacer iconPlacer = new IconPlacer();
    Marker selectedMarker = null;
    /**
     * Wanted polyline options and the live Polylines drawn from them; syncOverlays keeps the two
     * lists the same length, matching them by index.
     */
    ArrayList<PolylineOptions> trackOverlays = new ArrayList<PolylineOptions>();
    ArrayList<Polyline> polyLines = new ArrayList<Polyline>();
    /**
     * Track, route and route marker layers, all created anew by attachMap for each map.
     */
    TrackOverlay trackOverlay = null;
    RouteOverlay routeOverlay = null;
    RouteMarkerLayer routeMarkerLayer = null;
    /**
     * Draws tile outlines for the download manager; created by attachMap and used unchecked.
     */
    OverlayManager overlayManager = null;
    /**
     * Holds the map entries, their layers per zoom, URL building and the map types; attachMap
     * gives it the app and initialises it.
     */
    MapInfoStore mapInfoStore = new MapInfoStore();
    // the same map information store, under the name its callers use
    MapInfoStore mapSettings = mapInfoStore;
    /**
     * Byte cache for tiles of layer ids 0, 1, 2, 3 and 17, keyed by FileNames.packTileKey;
     * tileCache holds the ids of 50 and above.
     */
    MapTileCache mapTileCache = new MapTileCache();
    TileCache tileCache = new TileCache();
    /**
     * Replaced by applyMapType with one built for the selected entry; composeTile uses it to
     * multiply tiles together.
     */
    PixelImage pixelImage = new PixelImage(this);
    int pinImageId = R.drawable.map_pin;
    Bitmap pinImage = null;
    /**
     * Marker layer built by attachMap; updateMarkers and clearMarkerOverlay use it unchecked.
     */
    MarkerOverlay markerOverlay = null;
    /**
     * Last search result placed by placeMarker; its -9999 coordinates lie outside the ranges
     * placeMarker accepts.
     */
    SearchResult initialMarker = new SearchResult("", "", 2, -9999, -9999, -9999, -1, -1, 9999, 0);
    PhotoMarkers photoMarkers = null;
    Marker tmpMarker = null;
    String statusBarText = "";
    BoundsOverlay boundsOverlay = new BoundsOverlay();
    /**
     * Selected map entry; -1 makes every tile method return null. attachMap overwrites the 17 with
     * the stored choice or with 18.
     */
    int mapId = 17;
    /**
     * Placeholder built by createNoPhotoBitmap and returned for layers that have a photo layer but
     * no data for a tile.
     */
    Bitmap noImageFound = null;
    Bitmap iconSmall = null;
    Bitmap iconMedium = null;
    Bitmap iconLarge = null;
    Bitmap iconHuge = null;
    int iconId = R.drawable.pos_small;
    /**
     * Fully transparent 256×256 bitmap made in attachMap; one shared instance is returned as the
     * empty tile by many paths.
     */
    Bitmap transparent = null;
    /**
     * Marker icons from loadIcons: descriptor for placeMarker mode 0, descriptorPin for every
     * other mode.
     */
    BitmapDescriptor descriptor = null;
    BitmapDescriptor descriptorPin = null;
    /**
     * Raised for the duration of each renderTileSafe call.
     */
    int recursionDepth = 0;
    /**
     * Screen offset factors that moveCamera uses to shift the target; both at 0 disable the shift.
     */
    double mapOffsetX = 0;
    double mapOffsetY = 0;
    // overlays
    WidgetLogoView logoView = null;
    /**
     * Widgets updated by applyMapType through updateMuxVisibility, updateMapGroup and
     * updateLogoLinks; none is null-checked there.
     */
    WidgetMapMux mapMux = null;
    WidgetMapGroup mapGroupWidget = null;
    WidgetGridView gridView = null;
    WidgetDirectionLine directionLine = null;
    DialogStack dialogStack = new DialogStack();

    /**
     * Index into trackStore.tracks of the selected track or route, or -1 after
     * clearRouteSelection.
     */
    int selectedRoute = -1;
    // the server's accept switch, as UserActivity.applyServerInfo last read it
    boolean accepted = false;

    static {
        // Loads the native library behind decryptdes once, when the class is initialised; if it
        // cannot be loaded, that initialisation throws.
        System.loadLibrary("xem-lib");
    }

    /**
     * Builds the 256×256 placeholder for layers without data: a white background with two lines of
     * 20-pixel text. The measured height of the first line places the baselines around the middle,
     * e.g. a height of 15 puts them at 105 and 151.
     */
    void createNoPhotoBitmap() {
        noImageFound = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        noImageFound.eraseColor(Color.WHITE);

        Paint paint = new Paint();
        Canvas g = null;
        String text = "ここは地図または";
        String secondLine = "写真がありません";
        int color = Color.rgb(255, 255, 255);
        int bgColor = Color.rgb(0, 0, 0);
        // Measured at the same 20-pixel size that paint is given below, so the offsets match the
        // drawn text.
        FileNames.Bounds textSize = FileNames.measureText(paint, text, 20.0f);

        g = new Canvas(noImageFound);
        paint.setTextSize(20.0f);
        paint.setTextAlign(Paint.Align.LEFT);
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setStyle(Paint.Style.FILL_AND_STROKE);
        paint.setStrokeWidth(5);
        // white outline first, black text on top
        g.drawText(text, 0, 120 - textSize.height, paint);
        g.drawText(secondLine, 0, textSize.height + 136, paint);
        // Width 0 strokes a hairline, so the black pass stays close to the glyph shape and sits
        // inside the thick white pass.
        paint.setStrokeWidth(0);
        paint.setColor(bgColor);
        g.drawText(text, 0, 120 - textSize.height, paint);
        g.drawText(secondLine, 0, textSize.height + 136, paint);
    }

    void setRendererVisible(boolean visible) {
        if (visible) {
            showRenderer();
        } else {
            hideRenderer();
        }
    }

    /**
     * Looks up an elevation at zoom 14 and reports it through onValue on the main thread. A cached
     * value is posted at once and true is returned; a miss returns false and starts a fetch whose
     * callback reads the cache again and calls onValue, or onMiss if the value is still absent.
     */
    boolean requestElevation(final double lat, final double lng, final ResultCallback<Double> onValue, final ValueProvider<Boolean> onMiss) {
        // 日本以外はGlobalMap読み込み
        if (!FileNames.isInJapan(lat, lng)) {
            ensureGlobalMap();
            // Each ensure call acts only while its index is still -1, so repeated lookups set the
            // sources up once.
            ensureTerrariumLoaded();
        }

        Double elev = fetchElevation(lat, lng, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                // Runs after demMap has fetched the tile; the value is read from the cache again
                // rather than passed in.
                Double retry = cachedElevation(lat, lng);
                if (retry != null) {
                    if (onValue != null) {
                        onValue.onResult(retry);
                    }
                } else if (onMiss != null) {
                    onMiss.get();
                }
                return true;
            }
        });
        if (elev != null) {
            final Double elevation = elev;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    if (onValue != null) {
                        onValue.onResult(elevation);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * Swaps the shown renderer slot over 750 ms: the other slot gets a fresh overlay at the same
     * z-index, starts fully transparent and fades in. When the fade reaches 0 the old slot's
     * overlay is removed, its renderer is disabled and rendererIdx flips. Nothing happens while a
     * fade runs or when the current slot has no overlay.
     */
    void crossFadeRenderers() {
        if (rendererOverlay[rendererIdx] == null) {
            return;
        }
        if (rendererFlag) {
            return;
        }

        // With two slots, 1 - rendererIdx is the other one: 0 becomes 1 and 1 becomes 0.
        final int nextIdx = 1 - rendererIdx;
        rendererOptions[nextIdx] = new TileOverlayOptions();
        rendererOptions[nextIdx].tileProvider(renderer[nextIdx]);
        rendererOptions[nextIdx].zIndex(117);
        rendererOptions[nextIdx].fadeIn(false);
        // A leftover overlay in the incoming slot is removed, so that slot holds only the new one.
        if (rendererOverlay[nextIdx] != null) {
            rendererOverlay[nextIdx].remove();
            rendererOverlay[nextIdx] = null;
        }
        rendererOverlay[nextIdx] = map.addTileOverlay(rendererOptions[nextIdx]);
        renderer[nextIdx].setEnabled(true);

        final int duration = 750; // milliseconds

        // Transparency 1 keeps the new overlay hidden until the animation lowers it.
        rendererOverlay[nextIdx].setTransparency(1.0f);

        ValueAnimator anim = ValueAnimator.ofFloat(1.0f, 0.0f);
        anim.setDuration(duration);
        anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float val = (Float) animation.getAnimatedValue();
                rendererOverlay[nextIdx].setTransparency(val);
                // The last frame evaluates 1 + 1 × (0 - 1) to exactly 0, so the swap runs once the
                // fade is complete.
                if (val == 0.0f) {
                    rendererOverlay[rendererIdx].remove();
                    rendererOverlay[rendererIdx] = null;
                    renderer[rendererIdx].setEnabled(false);
                    rendererIdx = nextIdx;
                    rendererFlag = false;
                }
            }
        });

        // Set before start, so a call that arrives during the fade returns early.
        rendererFlag = true;
        anim.start();
    }

    /**
     * Reads the zoom-14 elevation for a point from demMap and divides the stored integer by 100,
     * so 12345 gives 123.45. On a miss it starts demMap.fetchTile with onFetched and returns null;
     * null also comes back when demMap is unset or the tile coordinates are negative.
     */
    Double fetchElevation(final double lat, final double lng, final ValueProvider<Boolean> onFetched) {
        if (demMap == null) {
            return null;
        }
        int zoom = 14;
        FileNames.LatLon tilec = FileNames.latLonToTile(lat, lng, zoom);
        if (tilec.lat >= 0 && tilec.lon >= 0) {
            // getElevation receives the unrounded tile coordinates, while fetchTile below gets
            // them truncated to integers.
            Integer v = demMap.getElevation(tilec.lat, tilec.lon, zoom);

            if (v != null) {
                return v / 100.0;
            } else {
                // 未読み込みの場合はダウンロード開始
                demMap.fetchTile((int) tilec.lat, (int) tilec.lon, zoom, null, null, onFetched, null);
            }
        }
        return null;
    }

    /**
     * Brings the map's Polylines in line with trackOverlays by index: absent ones are added,
     * existing ones get the points, colour and width copied, and those past the list's size are
     * removed from the map and the list. E.g. 3 options and 5 lines update three and remove
     * indices 4 and then 3.
     */
    void syncOverlays() {
        if (map != null) {
            for (int i = 0; i < trackOverlays.size(); i++) {
                if (i >= polyLines.size()) {
                    Polyline p = map.addPolyline(trackOverlays.get(i));
                    polyLines.add(p);
                } else {
                    polyLines.get(i).setPoints(trackOverlays.get(i).getPoints());
                    polyLines.get(i).setColor(trackOverlays.get(i).getColor());
                    polyLines.get(i).setWidth(trackOverlays.get(i).getWidth());
                }
            }

            if (polyLines.size() > trackOverlays.size()) {
                // Walks backwards, so removing index i leaves the lower indices where they are.
                for (int i = polyLines.size() - 1; i >= trackOverlays.size(); i--) {
                    polyLines.get(i).remove();
                    polyLines.remove(i);
                }
            }
        }
    }

    /**
     * Same lookup as fetchElevation without starting a download; the fetch callback uses it to
     * read the value just loaded.
     */
    Double cachedElevation(double lat, double lng) {
        if (demMap == null) {
            return null;
        }
        int zoom = 14;
        FileNames.LatLon tilec = FileNames.latLonToTile(lat, lng, zoom);
        if (tilec.lat >= 0 && tilec.lon >= 0) {
            Integer v = demMap.getElevation(tilec.lat, tilec.lon, zoom);
            if (v != null) {
                return v / 100.0;
            }
        }
        return null;
    }

    /**
     * In download state 1 the tile outlines are cleared and drawn again from the existing and
     * selected tiles; in other states nothing changes.
     */
    void refreshOverlayState() {
        if (tileDownloadManager.getState() == 1) {
            overlayManager.clearOverlays();
            overlayManager.drawTiles(map, tileDownloadManager.existingTiles, tileDownloadManager.getSelectedTiles());
        }
    }

    /**
     * Returns tile (x, y) at currentStep. When step is lower, the downloaded tile at zoom step is
     * decoded (through decryptTile when overlay is set), and the 256/divider square over this tile
     * is cut and scaled back to 256. E.g. currentStep 15 and step 13: divider 4, tile (10, 7) has
     * parent (2, 1) and offset (2, 3), a 64-pixel square at (128, 192). Otherwise the tile at
     * currentStep is decoded directly.
     */
    Bitmap getCroppedTile(int tileId, int x, int y, int currentStep, int step, boolean overlay) {
        Bitmap tile = null;
        if (step < currentStep) {
            int divider = 1 << (currentStep - step);
            int parentX = x / divider;
            int parentY = y / divider;
            int xr = x - parentX * divider;
            int yr = y - parentY * divider;
            byte[] buf = tileDownloadManager.loadTileBytes(tileId, parentX, parentY, step, false);
            if (buf != null) {
                if (overlay) {
                    tile = decryptTile(buf, x, y);
                } else {
                    tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                }
                if (tile != null) {
                    float half = 256.0f / divider;
                    int size = (int) half;
                    Bitmap cropped = Bitmap.createBitmap(tile, (int) (xr * half), (int) (yr * half), size, size);
                    // The decoded parent is recycled once the crop exists, and the crop after
                    // scaling, so only the returned bitmap remains.
                    tile.recycle();
                    if (cropped != null) {
                        Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
                        cropped.recycle();
                        return scaled;
                    }
                }
            }
        } else {
            byte[] buf = tileDownloadManager.loadTileBytes(tileId, x, y, currentStep, false);
            if (buf != null) {
                if (overlay) {
                    return decryptTile(buf, x, y);
                }
                return BitmapFactory.decodeByteArray(buf, 0, buf.length);
            }
        }
        return null;
    }

    /**
     * Wraps a bare coordinate in a SearchResult with no name or address, so placeMarker can show
     * it.
     */
    void showPlaceMarker(double lat, double lng, int mode, int overlayType, int id, int itemId, boolean hideLabel) {
        placeMarker(new SearchResult("", "", 2, lat, lng, -9999, -1, -1, 9999, 0), mode, overlayType, id, itemId, hideLabel);
    }

    int getSelectedRouteIndex() {
        return selectedRoute;
    }

    /**
     * Replaces the single selected marker with one at sr's position, titled with its name and
     * address, and records sr as initialMarker. A position outside ±90/±180 or an absent map
     * leaves the previous marker in place. overlayType 0 and 1 tag the marker with id and itemId;
     * other types tag it by mode alone.
     */
    void placeMarker(SearchResult sr, int mode, int overlayType, int id, int itemId, boolean hideLabel) {
        if (map != null && sr.lat >= -90 && sr.lat <= 90 && sr.lon >= -180 && sr.lon <= 180) {
            if (selectedMarker != null) {
                selectedMarker.remove();
                selectedMarker = null;
            }
            // The later anchor call replaces the first, so mode 0 anchors at the centre and other
            // modes at the bottom middle, putting the pin's tip on the point.
            selectedMarker = map.addMarker(mode == 0 ? new MarkerOptions().position(new LatLng(sr.lat, sr.lon)).anchor(0.5f, 0.4f).icon(descriptor).anchor(0.5f, 0.5f) : new MarkerOptions().position(new LatLng(sr.lat, sr.lon)).anchor(0.5f, 0.4f).icon(descriptorPin).anchor(0.5f, 1.0f));
            selectedMarker.setTitle(sr.name);
            selectedMarker.setSnippet(sr.address);
            selectedMarker.setZIndex(250);
            selectedMarker.setAlpha(1.0f);
            if (overlayType == 0) {
                selectedMarker.setAlpha(0.8f);
                MarkerTag tag = new MarkerTag(11, id, itemId, false);
                selectedMarker.setTag(tag);
                selectedMarker.setFlat(false);
            } else if (overlayType == 1) {
                selectedMarker.setAlpha(0.8f);
                MarkerTag tag = new MarkerTag(12, id, itemId, false);
                selectedMarker.setTag(tag);
                selectedMarker.setFlat(false);
            } else {
                if (mode == 1) {
                    selectedMarker.setAlpha(0.8f);
                    MarkerTag tag = new MarkerTag(6, 0, 0, false);
                    selectedMarker.setTag(tag);
                    selectedMarker.setFlat(false);
                } else {
                    selectedMarker.setAlpha(1.0f);
                    MarkerTag tag = new MarkerTag(2, 0, 0, false);
                    selectedMarker.setTag(tag);
                }
            }
            initialMarker = sr;
        }
    }

    /**
     * For an overlay entry the tile is a blend of three inputs. These are the base layer with custom
     * map images drawn on it, the overlay layer, and the palette tile when the palette is visible.
     * PixelImage multiplies them together. Missing base or overlay tiles become the transparent
     * bitmap, so the blend always has inputs. Other entries return the base tile, or a drawn copy
     * when custom images cover it.
     */
    Bitmap composeTile(int x, int y, int zoom) {
        if (mapId == -1) {
            return null;
        }
        if (mapInfoStore.hasOverlay(mapId)) {
            Bitmap mapA = getTileBitmap(x, y, zoom, 0, mapInfoStore.getEntryBaseLayer(mapId, zoom));
            if (mapA == null) {
                mapA = transparent;
            }
            // Null here only while transparent is unset, that is before attachMap has run.
            if (mapA != null) {
                Bitmap mapB = null;
                if (paletteTileProvider.isVisible()) {
                    mapB = paletteTileProvider.getTile(x, y, zoom);
                }
                Bitmap baseTile = mapA;
                // Null when no enabled custom map image covers this tile, in which case mapA is
                // blended directly.
                Bitmap overlayTile = drawTileOverlays(baseTile, x, y, zoom);
                Bitmap colorBG = getTileBitmap(x, y, zoom, 1, mapInfoStore.getEntryOverlayLayer(mapId, zoom));
                if (colorBG == null) {
                    colorBG = transparent;
                }
                if (colorBG != null) {
                    if (overlayTile != null) {
                        Bitmap result = null;
                        if (mapB != null) {
                            result = pixelImage.multiplyTripleBitmaps(overlayTile, colorBG, mapB);
                            // mapB is recycled after the blend, as is overlayTile; mapA is left
                            // alone, which matters when it is the shared transparent bitmap.
                            mapB.recycle();
                        } else {
                            result = pixelImage.multiplyBitmaps(overlayTile, colorBG);
                        }
                        overlayTile.recycle();
                        return result;
                    } else {
                        Bitmap result = null;
                        if (mapB != null) {
                            result = pixelImage.multiplyTripleBitmaps(mapA, colorBG, mapB);
                            mapB.recycle();
                        } else {
                            result = pixelImage.multiplyBitmaps(mapA, colorBG);
                        }
                        return result;
                    }
                } else {
                    return null;
                }
            } else {
                return null;
            }
        } else {
            // Entries without an overlay skip all blending: the base tile alone, or the copy with
            // custom images drawn on it.
            Bitmap baseTile = getTileBitmap(x, y, zoom, 0, mapInfoStore.getEntryBaseLayer(mapId, zoom));
            if (baseTile != null) {
                Bitmap overlayTile = drawTileOverlays(baseTile, x, y, zoom);
                if (overlayTile != null) {
                    return overlayTile;
                } else {
                    return baseTile;
                }
            } else {
                return null;
            }
        }
    }

    /**
     * Places icons in the visible region, passing its far-left and near-right corners and whether
     * the truncated zoom is at least 14; e.g. 13.9 truncates to 13, so the flag is false.
     */
    void updateIconPlacer() {
        if (map != null) {
            boolean iconFlg = (int) zoom >= 14;
            VisibleRegion vr = map.getProjection().getVisibleRegion();
            iconPlacer.placeIcons(map, vr.farLeft.latitude, vr.farLeft.longitude, vr.nearRight.latitude, vr.nearRight.longitude, iconFlg, (int) zoom);
        }
    }

    /**
     * Same flow as fetchElevation on the lake depth source; it also returns null until
     * ensureLakeDepthLoaded has set an override index.
     */
    Double fetchLakeDepth(final double lat, final double lng, final ValueProvider<Boolean> onFetched) {
        if (lakeDepth == null) {
            return null;
        }
        if (lakeDepth.overrideIndex == -1) {
            return null;
        }
        int zoom = 14;
        FileNames.LatLon tilec = FileNames.latLonToTile(lat, lng, zoom);
        if (tilec.lat >= 0 && tilec.lon >= 0) {
            Integer v = lakeDepth.getDepthAt(tilec.lat, tilec.lon, zoom);
            if (v != null) {
                return v / 100.0;
            } else {
                // 未読み込みの場合はダウンロード開始
                lakeDepth.fetchTile((int) tilec.lat, (int) tilec.lon, zoom, null, null, onFetched, null);
            }
        }
        return null;
    }

    /**
     * Rotates the position marker: in modeOne or modeThree it is held at 0; otherwise a bearing
     * outside 0..360, NaN included, leaves the rotation as it was.
     */
    void setBearing(double b) {
        if (currentMarker != null) {
            float bearing = 0;
            if (settings.modeOne || settings.modeThree) {
                bearing = 0;
            } else {
                if (!(b >= 0 && b <= 360)) {
                    return;
                }
                bearing = (float) b;
            }
            currentMarker.setRotation(bearing);
        }
    }

    /**
     * Same flow as requestElevation for lake depth; a point outside Japan returns false at once,
     * and neither callback is called.
     */
    boolean requestLakeDepth(final double lat, final double lng, final ResultCallback<Double> onValue, final ValueProvider<Boolean> onMiss) {
        // LakeDepthは日本国外なし
        if (!FileNames.isInJapan(lat, lng)) {
            return false;
        }

        ensureLakeDepthLoaded();

        Double depth = fetchLakeDepth(lat, lng, new ValueProvider<Boolean>() {
            @Override
            public Boolean get() {
                Double retry = cachedLakeDepth(lat, lng);
                if (retry != null) {
                    if (onValue != null) {
                        onValue.onResult(retry);
                    }
                } else if (onMiss != null) {
                    onMiss.get();
                }
                return true;
            }
        });
        if (depth != null) {
            final Double d = depth;
            (new Handler(Looper.getMainLooper())).post(new Runnable() {
                @Override
                public void run() {
                    if (onValue != null) {
                        onValue.onResult(d);
                    }
                }
            });
            return true;
        }
        return false;
    }

    /**
     * rngFt picks the icon in bands: up to 20, up to 50, up to 100, and above. An existing marker
     * is moved, and its icon swapped only when the band changed, as tracked by the iconId field. A
     * new marker is created only with orientation 0; orientation 1 calls map.setMyLocationEnabled(true) instead. NaN
     * coordinates fail the range check and return.
     */
    @SuppressLint("MissingPermission")
    void showTargetMarker(double lat, double lng, double altitude, double bearing, double rngFt) {
        if (map == null) {
            return;
        }
        if (!(lat >= -90 && lat <= 90) || !(lng >= -180 && lng <= 180)) {
            return;
        }
        if (directionLine != null && directionLine.visible) {
            directionLine.invalidate();
        }

        int iconId = 0;
        if (rngFt <= 20) {
            iconId = R.drawable.pos_small;
        } else if (rngFt <= 50) {
            iconId = R.drawable.pos_large;
        } else if (rngFt <= 100) {
            iconId = R.drawable.pos_medium;
        } else {
            iconId = R.drawable.pos_huge;
        }

        // The first enabled profile among the three decides whether the marker is rebuilt on each
        // update; with none enabled the marker is reused.
        boolean recreateMarker = settings.useFirstProfile ? settings.firstProfileResetsMarker
                : settings.useSecondProfile ? settings.secondProfileResetsMarker
                : settings.useThirdProfile && settings.thirdProfileResetsMarker;

        if (recreateMarker) {
            clearPositionMarker();
        }
        if (!recreateMarker && currentMarker != null) {
            currentMarker.setPosition(new LatLng(lat, lng));
            if (settings.modeOne || settings.modeThree) {
                currentMarker.setRotation(0);
            } else if (bearing >= 0 && bearing <= 360) {
                currentMarker.setRotation((float) bearing);
            }
            // Compares with the field, not the local, so setIcon runs only on a band change; e.g.
            // ranges 30 and 45 both pick pos_large and leave the icon alone.
            if (iconId != this.iconId) {
                switch (iconId) {
                    case R.drawable.pos_huge:
                        currentMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconHuge));
                        currentMarker.setAlpha(1.0f);
                        break;
                    case R.drawable.pos_large:
                        currentMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconLarge));
                        currentMarker.setAlpha(1.0f);
                        break;
                    case R.drawable.pos_small:
                        currentMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconSmall));
                        currentMarker.setAlpha(0.7f);
                        break;
                    case R.drawable.pos_medium:
                        currentMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconMedium));
                        currentMarker.setAlpha(1.0f);
                        break;
                    default:
                        currentMarker.setIcon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(iconSmall));
                        currentMarker.setAlpha(0.7f);
                        break;
                }
                this.iconId = iconId;
            }
            return;
        }

        float alpha = iconId == R.drawable.pos_small ? 0.7f : 1.0f;
        Bitmap b = null;
        switch (iconId) {
            case R.drawable.pos_huge:
                b = iconHuge;
                break;
            case R.drawable.pos_large:
                b = iconLarge;
                break;
            case R.drawable.pos_medium:
                b = iconMedium;
                break;
            default:
                b = iconSmall;
                break;
        }
        // An orientation other than 0 or 1 adds no marker and leaves currentMarker null.
        if (settings.orientation == 0) {
            currentMarker = map.addMarker(new MarkerOptions().position(new LatLng(lat, lng)).anchor(0.5f, 0.4f).alpha(alpha).zIndex(300.0f)
                    .icon(com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(b)));
            this.iconId = iconId;
            float rotation = 0;
            if (settings.modeOne || settings.modeThree) {
                rotation = 0;
            } else {
                if (!(bearing >= 0 && bearing <= 360)) {
                    // An out-of-range bearing returns after the marker was added, so it keeps the
                    // default rotation.
                    return;
                }
                rotation = (float) bearing;
            }
            currentMarker.setRotation(rotation);
        } else if (settings.orientation == 1) {
            map.setMyLocationEnabled(true);
        }
    }

    /**
     * Cache-only counterpart of fetchLakeDepth, used by the fetch callback in requestLakeDepth.
     */
    Double cachedLakeDepth(double lat, double lng) {
        if (lakeDepth == null) {
            return null;
        }
        if (lakeDepth.overrideIndex == -1) {
            return null;
        }
        int zoom = 14;
        FileNames.LatLon tilec = FileNames.latLonToTile(lat, lng, zoom);
        if (tilec.lat >= 0 && tilec.lon >= 0) {
            Integer v = lakeDepth.getDepthAt(tilec.lat, tilec.lon, zoom);
            if (v != null) {
                return v / 100.0;
            }
        }
        return null;
    }

    /**
     * Hides and adds every route marker again; updateRouteMarkersForZoom calls it when the layer
     * is not loaded.
     */
    void refreshRouteMarkers() {
        if (map != null && routeMarkerLayer != null) {
            routeMarkerLayer.hideMarkers();
            routeMarkerLayer.addMarkers(map);
        }
    }

    /**
     * 512 with useNewAlgo set, else 256; the base tile provider takes this size, and the contour
     * provider follows the same flag.
     */
    int getTileSize() {
        if (settings.useNewAlgo == true) {
            return 512;
        }
        return 256;
    }

    /**
     * Passes -1 for both the end and the middle index.
     */
    void refreshTracksAt(int index) {
        refreshTracks(index, -1, -1);
    }

    // 元のズームにタイルがなければ，下位ズームのタイルを切り出して拡大する
    Bitmap loadCachedTile(int id, int x, int y, int initialZoom, boolean olc) {
        int zoom = initialZoom;
        // The exact zoom is tried first; olc picks decryptTile over plain decoding.
        long index = FileNames.packTileKey(id, zoom, x, y);
        byte[] buf = mapTileCache.getTile(index);
        if (buf != null) {
            Bitmap tile = null;
            if (olc) {
                tile = decryptTile(buf, x, y);
            } else {
                tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            }
            return tile;
        } else {
            int maxZoom = zoom;
            int minZoom = mapInfoStore.mapTypes.getMinZoom(id);
            // Walks up one zoom at a time, at most 22 steps, stopping below the layer's min zoom
            // or zoom 0. The ancestor is (x/div, y/div) with div = 2^(levels up), and the child's
            // remainder picks a 256/div square to cut and scale to 256. E.g. from zoom 16, tile
            // (100, 37), two levels up: div 4, ancestor (25, 9), remainder (0, 1), a 64-pixel
            // square at (0, 64).
            for (int i = 1; i <= 22; i++) {
                zoom = maxZoom - i;
                if (zoom < minZoom) {
                    break;
                }
                if (zoom >= 0) {
                    int div = (1 << (maxZoom - zoom));
                    int x_pos = x / div;
                    int y_pos = y / div;
                    int x_pos2 = x - x_pos * div;
                    int y_pos2 = y - y_pos * div;
                    index = FileNames.packTileKey(id, zoom, x_pos, y_pos);
                    buf = mapTileCache.getTile(index);
                    if (buf != null) {
                        Bitmap tile = null;
                        if (olc) {
                            tile = decryptTile(buf, x, y);
                        } else {
                            tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                        }
                        if (tile != null) {
                            float half = 256.0f / div;
                            int size = (int) half;
                            Bitmap cropped = Bitmap.createBitmap(tile, (int) (x_pos2 * half), (int) (y_pos2 * half), size, size);
                            tile.recycle();
                            if (cropped != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
                                cropped.recycle();
                                return scaled;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            // Null when no cached ancestor decodes.
            return null;
        }
    }

    void refreshTracksWith(int start, int end) {
        refreshTracks(start, end, -1);
    }

    /**
     * Gives a 256-pixel tile of the entry's base (type 0) or overlay (type 1) layer. With level -1
     * the layer set for this zoom is loaded as is; otherwise the layer set for level is loaded at
     * level, and the covering part is cut and scaled up as in loadCachedTile. Layer ids 13 and 15
     * give the transparent bitmap without loading.
     */
    Bitmap getTileBitmap(int x, int y, int zoom, int type, int level) {
        if (mapId == -1) {
            return null;
        }
        if (level != -1) {
            int div = (1 << (zoom - level));
            int x_pos = x / div;
            int y_pos = y / div;
            int x_pos2 = x - x_pos * div;
            int y_pos2 = y - y_pos * div;
            int layerId = 0;
            if (type == 0) {
                layerId = mapInfoStore.getEntryLayerId(mapId, level);
            } else {
                layerId = mapInfoStore.getEntryOverlayId(mapId, level);
            }
            if (layerId == 13 || layerId == 15) {
                return transparent;
            } else if (layerId == 17 && (level == 7 || level == 9 || level == 11 || level == 13)) {
                Bitmap tile = loadTileBitmap(layerId, x, y, zoom, type);
                if (tile != null) {
                    return tile;
                }
            }
            // 1. タイルの取得
            Bitmap tile = loadTileBitmap(layerId, x_pos, y_pos, level, type);
            if (tile == null) {
                return null;
            }

            // 2. 画像の切り取り
            float scale = div;
            float part = 256.0f / scale;
            int size = (int) part;
            Bitmap cropped = Bitmap.createBitmap(tile, (int) (x_pos2 * (256.0 / scale)), (int) (y_pos2 * part), size, size);
            if (cropped != null) {
                Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
                cropped.recycle();
                return scaled;
            }
            return null;
        } else {
            int layerId = 0;
            if (type == 0) {
                layerId = mapInfoStore.getEntryLayerId(mapId, zoom);
            } else {
                layerId = mapInfoStore.getEntryOverlayId(mapId, zoom);
            }
            if (layerId == 13 || layerId == 15) {
                return transparent;
            } else {
                return loadTileBitmap(layerId, x, y, zoom, type);
            }
        }
    }

    /**
     * Tracks are redrawn only with showFrame; photo markers are refreshed either way.
     */
    void refreshTracks(int start, int end, int middle) {
        if (settings.showFrame) {
            trackOverlay.refreshTracks(this.map, start, end, middle);
        }
        refreshPhotoMarkers();
    }

    /**
     * Runs composeTile behind the mapId check and brackets it with recursionDepth, which returns
     * to its old value on both result paths.
     */
    Bitmap renderTileSafe(int x, int y, int z) {
        if (mapId == -1) {
            return null;
        }
        recursionDepth++;
        Bitmap result = composeTile(x, y, z);
        if (result != null) {
            recursionDepth--;
            return result;
        }
        recursionDepth--;
        return null;
    }

    /**
     * Redraws the bounds rectangle only while pdfManager is in mode 1; in any other mode the old
     * rectangle stays.
     */
    void updateBoundsOverlay(FileNames.DoublePair top_left, FileNames.DoublePair bottom_right) {
        if (pdfManager != null && pdfManager.getMode() == 1) {
            boundsOverlay.clear();
            boundsOverlay.draw(map, top_left, bottom_right);
        }
    }

    /**
     * Resolves one tile of layer id for the current entry: downloaded tile bytes first, then the
     * in-memory caches, then a download or mosaic rendering, with lower-zoom crops and
     * placeholders when these give nothing. visible, read from the entry, picks decryptTile over
     * plain decoding for the final bytes.
     */
    Bitmap loadTileBitmap(int id, int x, int y, int zoom, int type) {
        if (mapId == -1) {
            return null;
        }
        if (tilesEnabled == false) {
            return null;
        }
        String src = "";
        Boolean visible = false;
        // Set when the built URL is a mosaic URL; such tiles are rendered by urlBuilder instead of
        // downloaded.
        boolean mosaic = false;
        if (type == 0) {
            visible = mapInfoStore.isEntryLayerVisible(mapId, zoom);
            src = mapInfoStore.buildLayerTileUrl(mapId, x, y, zoom);
            if (src == null) {
                return null;
            }
            if (mapInfoStore.urlBuilder.isMosaicUrl(src)) {
                mosaic = true;
                mapInfoStore.urlBuilder.touch();
            }
        } else {
            visible = mapInfoStore.isEntryOverlayVisible(mapId, zoom);
            src = mapInfoStore.buildOverlayUrl(mapId, x, y, zoom);
            if (src == null) {
                return null;
            }
            if (mapInfoStore.urlBuilder.isMosaicUrl(src)) {
                mosaic = true;
                mapInfoStore.urlBuilder.touch();
            }
        }
        Bitmap tile = null;
        // With showLabels, local copies come first: a map type of 0 sends the request to the
        // contour cache, any other value is the zoom step getCroppedTile cuts from. Ids 0–3 and 17
        // then end at the cache, the bundle cache for 17 from zoom 7, or transparent; ids of 50
        // and above end at the contour cache or transparent, so neither group reaches the network
        // in this mode.
        if (settings.showLabels == true) {
            int pid = tileDownloadManager.getMapType(id);
            if (pid == 0) {
                Bitmap bitmap = loadContourTile(id, x, y, zoom, visible);
                if (bitmap != null) {
                    return bitmap;
                }
            } else {
                Bitmap bitmap = getCroppedTile(id, x, y, zoom, pid, visible);
                if (bitmap != null) {
                    return bitmap;
                }
            }
            if (id == 17 || id == 1 || id == 2 || id == 3 || id == 0) {
                Bitmap bitmap = loadCachedTile(id, x, y, zoom, visible);
                if (bitmap != null) {
                    return bitmap;
                }
                if (id == 17 && zoom >= 7) {
                    return tileBundleCache.getTile(x, y, zoom, true);
                }
                return transparent;
            }
            if (id >= 50) {
                Bitmap bitmap = loadContourTile(id, x, y, zoom, visible);
                if (bitmap != null) {
                    return bitmap;
                }
                return transparent;
            }
        } else if (id == 17 && zoom >= 7 && zoom <= 10) {
            return tileBundleCache.getTile(x, y, zoom, true);
        }
        byte[] buf = tileDownloadManager.loadTileBytes(id, x, y, zoom, true);
        if (buf == null) {
            // found marks a cache hit; a hit skips fetching and caching and goes straight to
            // decoding.
            boolean found = false;
            if (id == 17 || id == 1 || id == 2 || id == 3 || id == 0) {
                buf = mapTileCache.getTile(FileNames.packTileKey(id, zoom, x, y));
                found = buf != null;
            } else if (id >= 50) {
                buf = tileCache.getTile(FileNames.packTileKey(id, zoom, x, y));
                found = buf != null;
            }

            if (found == false) {
                if (mosaic) {
                    // A semaphore without permits blocks the calling thread until requestMosaic's
                    // callback releases it; this wait happens only when requestMosaic returns
                    // true, and an interrupt yields a transparent tile.
                    final Semaphore sem = new Semaphore(0);
                    final ResultCallback<Boolean> callback = new ResultCallback<Boolean>() {
                        @Override
                        public void onResult(Boolean value) {
                            sem.release();
                        }
                    };
                    if (mapInfoStore.urlBuilder.requestMosaic(src, mapInfoStore.mapTypes.sources.get(id).key, callback)) {
                        try {
                            sem.acquire();
                        } catch (InterruptedException e) {
                            return transparent;
                        }
                        Log.d("Debug", "init mosaic map: " + src);
                    }
                    buf = mapInfoStore.urlBuilder.renderTile(mapInfoStore.mapTypes.sources.get(id).key, x, y, zoom);
                    if (buf == null) {
                        // Placeholders in this order: the no-data image for layers with a photo
                        // layer, the DEM blank tile for 17, otherwise transparent.
                        if (mapInfoStore.mapTypes.hasPhotoLayer(id)) {
                            return noImageFound;
                        }
                        if (id == 17) {
                            return demCache.blankTile;
                        }
                        return transparent;
                    }
                } else {
                    mapInfoStore.urlBuilder.expireIfStale();
                    buf = FileNames.downloadHttps(src);

                    if (buf == null) {
                        // A failed download falls back to local copies: a crop from the map type's
                        // zoom step when it is non-zero, then the cache search for the id's group,
                        // then the same placeholders as the mosaic path.
                        int cropZoom = tileDownloadManager.getMapType(id);
                        if (cropZoom != 0) {
                            Bitmap cropped = getCroppedTile(id, x, y, zoom, cropZoom, visible);
                            if (cropped != null) {
                                return cropped;
                            }
                        }
                        if (id == 17 || id == 1 || id == 2 || id == 3 || id == 0) {
                            Bitmap bitmap = loadCachedTile(id, x, y, zoom, visible);
                            if (bitmap != null) {
                                return bitmap;
                            }
                        } else if (id >= 50) {
                            Bitmap bitmap = loadContourTile(id, x, y, zoom, visible);
                            if (bitmap != null) {
                                return bitmap;
                            }
                        }

                        if (mapInfoStore.mapTypes.hasPhotoLayer(id)) {
                            return noImageFound;
                        }
                        if (id == 17) {
                            return demCache.blankTile;
                        }
                        return transparent;
                    }
                }
                // Only zooms up to 20 are cached, in mapTileCache for ids 0–3 and 17 and in
                // tileCache for 50 and above; other ids are not cached.
                if (zoom <= 20) {
                    if (id == 17 || id == 1 || id == 2 || id == 3 || id == 0) {
                        long index = FileNames.packTileKey(id, zoom, x, y);
                        mapTileCache.putTile(index, buf);
                    } else if (id >= 50) {
                        long index = FileNames.packTileKey(id, zoom, x, y);
                        tileCache.putTile(index, buf);
                    }
                }
            }
        }
        if (visible) {
            return decryptTile(buf, x, y);
        }
        // A failed decode is logged and null is returned to the caller.
        tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
        if (tile == null) {
            Log.d("debug", "Mosaic : Null image");
        }
        return tile;
    }

    /**
     * Passes a heading to the photo markers and photo view: the camera bearing in modeOne, modeTwo
     * and modeThree, 0 in modeZero. With no mode flag set the markers are left alone and the
     * method returns before the photo view is touched.
     */
    void syncHeadings() {
        if (map != null) {
            if (photoMarkers != null && photoMarkers.hasMarkers() && map != null) {
                if (settings.modeOne || settings.modeThree) {
                    photoMarkers.updateHeading(map.getCameraPosition().bearing, map.getProjection().getVisibleRegion());
                } else if (settings.modeZero) {
                    photoMarkers.updateHeading(0.0, map.getProjection().getVisibleRegion());
                } else if (settings.modeTwo) {
                    photoMarkers.updateHeading(map.getCameraPosition().bearing, map.getProjection().getVisibleRegion());
                }
            }

            if (photoPlayView != null) {
                double bearing = 0;
                if (settings.modeOne || settings.modeThree) {
                    bearing = map.getCameraPosition().bearing;
                } else {
                    if (settings.modeZero) {
                        bearing = 0;
                    } else if (settings.modeTwo) {
                        bearing = map.getCameraPosition().bearing;
                    } else {
                        return;
                    }
                }
                photoPlayView.setBearing(bearing);
            }
        }
    }

    /**
     * Same exact-then-ancestor search as loadCachedTile, reading tileCache instead of
     * mapTileCache.
     */
    Bitmap loadContourTile(int id, int x, int y, int initialZoom, boolean olc) {
        int zoom = initialZoom;
        long index = FileNames.packTileKey(id, zoom, x, y);
        byte[] buf = tileCache.getTile(index);
        if (buf != null) {
            Bitmap tile = null;
            if (olc) {
                tile = decryptTile(buf, x, y);
            } else {
                tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
            }
            return tile;
        } else {
            int maxZoom = zoom;
            int minZoom = mapInfoStore.mapTypes.getMinZoom(id);
            for (int i = 1; i <= 22; i++) {
                zoom = maxZoom - i;
                if (zoom < minZoom) {
                    break;
                }
                if (zoom >= 0) {
                    int div = (1 << (maxZoom - zoom));
                    int x_pos = x / div;
                    int y_pos = y / div;
                    int x_pos2 = x - x_pos * div;
                    int y_pos2 = y - y_pos * div;
                    index = FileNames.packTileKey(id, zoom, x_pos, y_pos);
                    buf = tileCache.getTile(index);
                    if (buf != null) {
                        Bitmap tile = null;
                        if (olc) {
                            tile = decryptTile(buf, x, y);
                        } else {
                            tile = BitmapFactory.decodeByteArray(buf, 0, buf.length);
                        }
                        if (tile != null) {
                            float half = 256.0f / div;
                            int size = (int) half;
                            Bitmap cropped = Bitmap.createBitmap(tile, (int) (x_pos2 * half), (int) (y_pos2 * half), size, size);
                            tile.recycle();
                            if (cropped != null) {
                                Bitmap scaled = Bitmap.createScaledBitmap(cropped, 256, 256, true);
                                cropped.recycle();
                                return scaled;
                            }
                        }
                    }
                } else {
                    break;
                }
            }
            return null;
        }
    }

    /**
     * Both checks can fire, refreshing twice; each one clears the hotTrackController flag.
     */
    void refreshPhotoMarkers() {
        if (photoMarkers != null) {
            if (photoMarkers.hasMarkers() == true) {
                photoMarkers.clearIfHidden();
                app.hotTrackController.clearTrack();
            }
            if (app.hotTrackController.hasValidSelection() == true) {
                photoMarkers.clearIfHidden();
                app.hotTrackController.clearTrack();
            }
        }
    }

    void clearOverlays() {
        overlayManager.clearOverlays();
    }

    /**
     * Draws a line from the stored map centre to (lat, lng) while distanceMode and
     * showDistanceLine are both set; otherwise lines on show are hidden.
     */
    void updateDistanceOverlay(double lat, double lng) {
        if (settings.distanceMode && settings.showDistanceLine) {
            distanceOverlay.showLine(centerLat, centerLng, lat, lng);
        } else if (distanceOverlay.isVisible()) {
            distanceOverlay.hideLines();
        }
    }

    void clearBoundsOverlay() {
        boundsOverlay.clear();
    }

    /**
     * Routes are cleared first and drawn again only with showSky, so with that flag off this call
     * leaves them removed.
     */
    void redrawRouteOverlay() {
        if (map != null && routeOverlay != null) {
            routeOverlay.clearOverlays();
            if (settings.showSky) {
                routeOverlay.redraw(map);
            }
        }
    }

    /**
     * Hit-tests the selected marker in screen pixels: it is returned when its projected point lies
     * within half of thresh of the touch, e.g. thresh 81 accepts up to 40 pixels, since both the
     * distance and thresh / 2 are truncated to ints.
     */
    Marker findTargetMarkerNear(Projection projection, LatLng latLng, int thresh) {
        if (selectedMarker == null || selectedMarker.isVisible() == false) {
            return null;
        }

        Point p1 = projection.toScreenLocation(latLng);
        LatLng p2latlon = selectedMarker.getPosition();
        Point p2 = projection.toScreenLocation(new LatLng(p2latlon.latitude, p2latlon.longitude));

        int length = (int) Math.hypot(p2.x - p1.x, p2.y - p1.y);
        if (length <= thresh / 2) {
            return selectedMarker;
        }
        return null;
    }

    void redrawTrackOverlay() {
        if (map != null) {
            if (trackOverlay != null) {
                trackOverlay.clearMarkers();
                if (settings.showFrame) {
                    trackOverlay.redraw(map);
                }
            }
            refreshPhotoMarkers();
        }
    }

    /**
     * Asks mapInfoStore whether entry id has super as its layer or as its overlay.
     */
    boolean isSuperTile(int id) {
        return mapInfoStore.entryHasLayer(id, "super") || mapInfoStore.entryHasOverlay(id, "super");
    }

    void updateTargetLock(double lat, double lng, double altitude) {
        targetLockManager.refresh(lat, lng, altitude, zoom, false);
    }

    /**
     * An entry counts as custom exactly when it has an overlay layer.
     */
    boolean isCustomMap() {
        if (mapInfoStore.hasOverlay(mapId)) {
            return true;
        }
        return false;
    }

    /**
     * Calls markerOverlay.updateMarkers, the same call clearMarkerOverlay makes, before adding wp
     * with its fill flags.
     */
    void updateMarkers(ArrayList<TrackPoint> wp, ArrayList<Boolean> fillFlg) {
        if (map != null) {
            markerOverlay.updateMarkers();
            markerOverlay.addMarkers(map, wp, fillFlg);
        }
    }

    boolean isTargetListEmpty() {
        return targetLockManager.isEmpty();
    }

    /**
     * Removes every placed icon, then shows the waypoint icons again only while showAxes is set.
     */
    void updateIconPlacement() {
        if (map != null) {
            iconPlacer.removeIcons();
            if (settings.showAxes == true) {
                iconPlacer.showIcons(map, trackStore.waypoints);
            }
        }
    }

    boolean hasTarget(int anchorItemType, int anchorItemId) {
        return targetLockManager.containsTarget(anchorItemType, anchorItemId);
    }

    /**
     * Draws each enabled custom map image that overlaps tile (x, y, zoom) onto a copy of baseImage
     * and returns the copy, or null when no image overlaps and loads. Item corners are turned into
     * tile coordinates at this zoom and shifted by the tile's own position, so the tile spans 0..1
     * and an overlap with that unit square decides whether an image is drawn.
     */
    Bitmap drawTileOverlays(Bitmap baseImage, int x, int y, int zoom) {
        Paint paint = new Paint();
        Bitmap tile = null;
        Bitmap image = null;
        Canvas g = null;
        int base_width = 0;
        int base_height = 0;
        boolean start = true;
        for (int i = 0; i < mapStore.maps.size(); i++) {
            if (mapStore.maps.get(i).enabled == false) {
                continue;
            }
            for (int k = 0; k < mapStore.maps.get(i).items.size(); k++) {
                FileNames.LatLon top_left = FileNames.latLonToTile(mapStore.maps.get(i).items.get(k).from.first, mapStore.maps.get(i).items.get(k).from.second, zoom);
                FileNames.LatLon bottom_right = FileNames.latLonToTile(mapStore.maps.get(i).items.get(k).to.first, mapStore.maps.get(i).items.get(k).to.second, zoom);
                double startX = top_left.lat - x;
                double startY = bottom_right.lon - y;
                double endX = bottom_right.lat - top_left.lat;
                double endY = top_left.lon - bottom_right.lon;
                // 共通領域がある場合のみ上書きする
                RectF r1 = FileNames.makeRectF((float) 0, 0, (float) 1.0, (float) 1.0);
                RectF r2 = FileNames.makeRectF(((float) startX), (float) startY, (float) endX, (float) endY);

                // RectF.intersect shrinks its receiver to the overlap when it returns true; r1 and
                // r2 are not read again.
                if (r1.intersect(r2) || r2.intersect(r1)) {
                    FileNames.IntResult flag = mapStore.getMapStatus(i);
                    // カスタムマップの場合，画像を取り出して上書きする
                    image = mapStore.loadBitmap(i, k);
                    if (image != null) {
                        // Only the first loaded image creates the canvas and sets the paint: alpha
                        // is the map's status value as a percentage (50 gives 127), with darken
                        // blending when the status succeeds and the entry is not 14 or 15. Later
                        // images on this tile share that paint.
                        if (start) {
                            start = false;
                            base_width = baseImage.getWidth();
                            base_height = baseImage.getHeight();
                            tile = Bitmap.createBitmap(base_width, base_height, Bitmap.Config.ARGB_8888);
                            g = new Canvas(tile);
                            g.drawBitmap(baseImage, 0, 0, paint);
                            paint.setAlpha((int) (flag.value / 100.0 * 255.0));
                            if (flag.success) {
                                if (mapId != 14 && mapId != 15) {
                                    paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.DARKEN));
                                }
                            }
                        }

                        if (g != null) {
                            // 1.重複範囲の計算
                            RectF r3 = FileNames.makeRectF(((float) (startX * base_width - 0.25)), (float) (startY * base_width - 0.25), (float) (endX * base_width + 0.5), (float) (endY * base_height + 0.5));

                            // 2.上書きする範囲の計算
                            float scaleX = image.getWidth() / r3.width();
                            float scaleY = image.getHeight() / r3.height();
                            // scaleX and scaleY turn tile pixels into image pixels, so left and
                            // top give where the tile's corner falls in the image, and right and
                            // bottom the tile's extent in image pixels.
                            float left = (0.0f - r3.left) * scaleX;
                            float top = (0.0f - r3.top) * scaleY;
                            float right = base_width * scaleX;
                            float bottom = base_height * scaleY;

                            Rect r0 = FileNames.makeRect((int) (left), (int) (top), (int) (right), (int) (bottom));
                            // When that extent reaches past the image edges the whole image is
                            // drawn into r3; otherwise only r0, clipped to the image, is drawn
                            // into the part of r3 inside the tile.
                            if (right >= image.getWidth() || bottom >= image.getHeight()) {
                                Rect r4 = FileNames.makeRect(0, 0, image.getWidth(), image.getHeight());
                                g.drawBitmap(image, r4, r3, paint);
                            } else {
                                r0.intersect(FileNames.makeRect(0, 0, image.getWidth(), image.getHeight()));
                                // 3.画像の切り取り
                                RectF r5 = FileNames.makeRectF(0, 0, base_width, base_height);
                                r5.intersect(r3);

                                // 4.上書きする
                                g.drawBitmap(image, r0, r5, paint);
                            }
                        }
                        // 画像バッファの解放
                        mapStore.release();
                    }
                }
            }
        }
        // start is false only once an image has loaded, so tile and g exist here.
        if (start == false && g != null) {
            return tile;
        } else {
            return null;
        }
    }

    /**
     * Checks whether the camera target lies in the box whose firsts are the north and south
     * latitudes and whose seconds are the west and east longitudes. A box crossing the 180°
     * meridian cannot match, and without a map the answer is false.
     */
    boolean isInBounds(FileNames.DoublePair top_left, FileNames.DoublePair bottom_right) {
        if (map != null) {
            LatLng latlng = map.getCameraPosition().target;
            if (latlng.latitude >= bottom_right.first && latlng.latitude <= top_left.first) {
                if (latlng.longitude >= top_left.second && latlng.longitude <= bottom_right.second) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Rebuilds the base tile overlay and the contour provider with the size getTileSize now gives.
     * The tile overlay is rebuilt only when one is showing, with transparency 1 minus the entry
     * alpha; the contour provider only if one existed, and it is enabled again only when contours
     * are on.
     */
    void rebuildTileOverlay() {
        if (map != null) {
            if (tileOverlay != null) {
                tileOverlay.remove();
                // 動的に読み込むタイルサイズを設定する
                int size = getTileSize();
                // The old overlay was removed just above, so the map keeps a single base overlay.
                mapTileProvider = new MapTileProvider(this, size, size);
                tileOverlayOptions = new TileOverlayOptions();
                tileOverlayOptions.transparency(1.0f - mapInfoStore.getEntryAlpha(mapId));
                tileOverlayOptions.tileProvider(mapTileProvider);
                tileOverlayOptions.zIndex(100);
                if (Build.VERSION.SDK_INT > 23) {
                    tileOverlayOptions.fadeIn(true);
                } else {
                    tileOverlayOptions.fadeIn(false);
                }
                tileOverlay = map.addTileOverlay(tileOverlayOptions);
                tileOverlay.clearTileCache();
            }

            if (contourTileProvider != null) {
                contourTileProvider.setEnabled(false);
                if (settings.useNewAlgo == true) {
                    contourTileProvider = new ContourTileProvider(this, contourSettings, 512, 512, false);
                } else {
                    contourTileProvider = new ContourTileProvider(this, contourSettings, 256, 256, false);
                }
                if (contourSettings.settings.enabled) {
                    contourTileProvider.setEnabled(true);
                }
            }
        }
    }

    /**
     * Binds a new GoogleMap and rebuilds the state tied to a map: overlays, providers, icons and
     * the two placeholder bitmaps. It restores the saved entry, centre and zoom, forcing entry 18
     * for old user versions or safe mode and replacing out-of-range values, moves the camera
     * there, and prepares the base, renderer and JPEG overlay options. The base tile overlay
     * itself is added later by applyMapType.
     */
    void attachMap(GoogleMap map) {
        mapInfoStore.app = this.app;
        mapInfoStore.mapTypes.app = this.app;
        this.map = map;
        this.googleMap = map;
        // The old position marker is dropped without remove(); showTargetMarker makes a new one on
        // this map.
        currentMarker = null;
        trackOverlay = new TrackOverlay(trackStore, sectionMapController, this.trackEditor);
        markerOverlay = new MarkerOverlay(iconProvider);
        routeOverlay = new RouteOverlay(trackStore, sectionMapController, iconProvider, this.routePointEditor);
        routeMarkerLayer = new RouteMarkerLayer(nameDatabase);
        photoMarkers = new PhotoMarkers(iconProvider);
        photoMarkers.app = this.app;
        paletteTileProvider = new MapLayer();
        paletteTileProvider.app = this.app;
        paletteTileProvider.mapControl = this;
        paletteTileProvider.palettes.application = this.app;
        trackOverlays.clear();
        // The old map's lines go with it; a recording's line so far is drawn on this map.
        polyLines.clear();
        // Only with lockView set are the current track's lines rebuilt and drawn at once.
        if (settings.lockView) {
            trackStore.buildCurrentTrackOverlays(trackOverlays);
            syncOverlays();
        }
        distanceOverlay = new DistanceOverlay(app);
        targetLockManager = new TargetLockManager(app);
        if (settings.useNewAlgo == true) {
            contourTileProvider = new ContourTileProvider(this, contourSettings, 512, 512, false);
        } else {
            contourTileProvider = new ContourTileProvider(this, contourSettings, 256, 256, false);
        }
        iconPlacer.trackStore = this.trackStore;
        iconPlacer.iconProvider = this.iconProvider;
        overlayManager = new OverlayManager();
        loadIcons();
        SharedPreferences sp = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        // On first run the defaults given here apply: entry 18 and the stored centre and zoom
        // defaults.
        mapId = sp.getInt("MapControl.SelectedInfo", 18);
        centerLat = sp.getFloat("MapControl.lastlatitude", 35.6478f);
        centerLng = sp.getFloat("MapControl.lastlongitude", 139.73598f);
        zoom = sp.getFloat("MapControl.lastzoom", 13.0f);
        paletteTileProvider.loadSettings();
        if (userActivity.version < 1.2) {
            mapId = 18;
        }
        if (app.safeMode == true) {
            mapId = 18;
        }
        // 緯度経度のヌル値設定を回避する
        if (centerLat == 0 || centerLng == 0 || zoom == 0) {
            centerLat = 35.6478;
            centerLng = 139.73597;
            zoom = 13;
        }
        if (centerLat < -90 || centerLat > 90) {
            centerLat = 35.6478;
        }
        if (centerLng < -180 || centerLng > 180) {
            centerLng = 139.73597;
        }
        // Clamps zoom into 0..22; e.g. a stored 25 becomes 22.
        if (zoom < 0) {
            zoom = 0;
        }
        if (zoom >= 23) {
            zoom = 22;
        }
        this.map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLngZoom(new LatLng(centerLat, centerLng), zoom));
        mapInfoStore.defaultStyleText = paletteTileProvider.getPaletteName();

        mapInfoStore.initialize();

        // Type 0 turns the built-in base map off, so only tile overlays show until applyMapType
        // picks a type.
        this.map.setMapType(0);

        com.google.android.gms.maps.UiSettings uiSettings = this.map.getUiSettings();
        uiSettings.setMyLocationButtonEnabled(false);
        uiSettings.setCompassEnabled(false);
        uiSettings.setIndoorLevelPickerEnabled(false);
        uiSettings.setMapToolbarEnabled(false);
        uiSettings.setTiltGesturesEnabled(false);
        uiSettings.setZoomControlsEnabled(settings.showHints);

        transparent = Bitmap.createBitmap(256, 256, Bitmap.Config.ARGB_8888);
        transparent.eraseColor(Color.argb(0, 255, 255, 255));

        createNoPhotoBitmap();

        // 地図タイルの作成・更新オーバーレイレイヤー
        int size = getTileSize();
        mapTileProvider = new MapTileProvider(this, size, size);
        tileOverlayOptions = new TileOverlayOptions();
        // Starts fully opaque; applyMapType sets the transparency from the entry alpha before
        // adding the overlay.
        tileOverlayOptions.transparency(0.0f);
        tileOverlayOptions.tileProvider(mapTileProvider);
        tileOverlayOptions.zIndex(100);
        if (Build.VERSION.SDK_INT > 23) {
            tileOverlayOptions.fadeIn(true);
        } else {
            tileOverlayOptions.fadeIn(false);
        }

        // Each slot gets its own renderer, but only the current slot's options are built here;
        // crossFadeRenderers builds the other slot's when it needs them.
        renderer[0] = new TileRenderer(app, 256, 256);
        renderer[1] = new TileRenderer(app, 256, 256);

        rendererOptions[rendererIdx] = new TileOverlayOptions();
        rendererOptions[rendererIdx].tileProvider(renderer[rendererIdx]);
        rendererOptions[rendererIdx].zIndex(117);
        rendererOptions[rendererIdx].fadeIn(false);

        // JPEG Provider
        if (settings.badgeMode == false) {
            jpegTileProvider = new JpegTileProvider(this, 256, 256);
            jpegOverlayOptions = new TileOverlayOptions();
            jpegOverlayOptions.tileProvider(jpegTileProvider);
            jpegOverlayOptions.zIndex(90);
            jpegOverlayOptions.fadeIn(false);
        }

        if (settings.badgeMode == false) {
            // Added at z-index 90, below the base tile overlay at 100.
            jpegOverlay = this.map.addTileOverlay(jpegOverlayOptions);
            jpegOverlay.clearTileCache();
            setOverlayOpacity(alpha);
        }
    }

    /**
     * Makes tiles load again: with the palette visible the entry is applied anew through
     * applyMapType without unloading, otherwise only the base overlay's cache is cleared. Contour
     * and renderer caches are cleared when those layers are on.
     */
    void refreshLayers() {
        if (map != null) {
            if (tileOverlay != null) {
                if (paletteTileProvider.isVisible()) {
                    applyMapType(mapId, false);
                } else {
                    tileOverlay.clearTileCache();
                }
            }
            // 等高線のキャッシュをクリアする
            if (contourSettings.settings.enabled) {
                clearContourCache();
            }
            if (renderer[rendererIdx].isEnabled()) {
                hideRendererOverlay();
            }
        }
    }

    /**
     * Removes the JPEG overlay and builds a fresh provider and options; the new overlay is added
     * later, when applyMapType or onZoomChanged finds jpegOverlay null.
     */
    void resetJpegOverlay() {
        removeHelperOverlay();
        jpegTileProvider = new JpegTileProvider(this, 256, 256);
        jpegOverlayOptions = new TileOverlayOptions();
        jpegOverlayOptions.tileProvider(jpegTileProvider);
        jpegOverlayOptions.zIndex(90);
        jpegOverlayOptions.fadeIn(false);
    }

    /**
     * Every cache holder, app and its roofCache must be set; none is null-checked.
     */
    void releaseCaches() {
        mapTileCache.clearAll();
        demMap.clearCache();
        lakeDepth.clearCache();
        tileCache.clear();
        demCache.clearCache();
        tileBundleCache.clearCache();
        app.roofCache.clearCache();
    }

    /**
     * hideRenderer runs first, so the current slot does not end up holding two overlays; without a
     * map the renderer stays hidden.
     */
    void showRenderer() {
        hideRenderer();
        if (map == null) {
            return;
        }
        rendererOverlay[rendererIdx] = map.addTileOverlay(rendererOptions[rendererIdx]);
        renderer[rendererIdx].setEnabled(true);
    }

    void removeHelperOverlay() {
        if (jpegOverlay != null) {
            jpegOverlay.remove();
            jpegOverlay = null;
        }
    }

    /**
     * Adds the target, then refreshes with the manager's last position and the current zoom,
     * passing true where updateTargetLock passes false. The addTarget result is returned as is,
     * and the refresh runs either way.
     */
    boolean addTargetAndRefresh(int anchorType, int anchorId) {
        boolean result = targetLockManager.addTarget(anchorType, anchorId);
        targetLockManager.refresh(targetLockManager.lastLat, targetLockManager.lastLng, targetLockManager.lastAltitude, zoom, true);
        return result;
    }

    /**
     * Removes every Polyline from the map and empties polyLines; trackOverlays is kept, so a later
     * syncOverlays draws them all again.
     */
    void clearOverlayList() {
        if (polyLines.size() > 0) {
            for (int i = 0; i < polyLines.size(); i++) {
                polyLines.get(i).remove();
            }
        }
        polyLines.clear();
    }

    /**
     * Provided by the native library loaded above. decryptTile passes a same-length output buffer
     * and the low eight bits of the tile x and y as the two key bytes.
     */
    public native void decryptdes(byte[] data_out, byte[] data_in, byte key0, byte key1, int length);

    void collectTrackSegments(int pos) {
        if (map != null) {
            trackOverlay.collectSegments(pos);
        }
    }

    /**
     * Disables the current slot's renderer and removes its overlay; the other slot is left
     * untouched.
     */
    void hideRenderer() {
        if (renderer[rendererIdx] != null) {
            renderer[rendererIdx].setEnabled(false);
            if (rendererOverlay[rendererIdx] != null) {
                rendererOverlay[rendererIdx].remove();
                rendererOverlay[rendererIdx] = null;
            }
        }
    }

    /**
     * Keeps target, tilt and zoom and changes only the bearing, without animation, then refreshes
     * the grid and direction line when they are on show.
     */
    void setRotation(double b) {
        if (map != null) {
            CameraPosition old = map.getCameraPosition();
            CameraPosition tpos = new CameraPosition.Builder().target(old.target).tilt(old.tilt).zoom(old.zoom).bearing((float) b).build();
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newCameraPosition(tpos));
            if (gridView != null && gridView.visible) {
                gridView.refreshBounds();
            }
            if (directionLine != null && directionLine.visible) {
                directionLine.invalidate();
            }
        }
    }

    /**
     * Removes the marker placeMarker added, if any.
     */
    void clearTargetMarker() {
        if (selectedMarker != null) {
            selectedMarker.remove();
            selectedMarker = null;
        }
    }

    /**
     * Switches to entry id and rebuilds what depends on it: pixel blender, zoom limits, palette,
     * built-in map type, JPEG overlay and base tile overlay. It then updates the widgets, tells
     * the listener and saves preferences; unload set refreshes mapStateHolder first. Entries 14
     * and 15 drop the JPEG overlay and put a built-in map type under the tile overlay.
     */
    void applyMapType(int id, boolean unload) {
        if (map == null) {
            return;
        }
        mapId = id;
        if (unload == true) {
            mapStateHolder.refresh();
        }

        if (tileOverlay != null) {
            tileOverlay.remove();
            tileOverlay = null;
        }
        pixelImage = new PixelImage(this, mapId, mapInfoStore.getEntryType(mapId));
        setZoomRange(mapInfoStore.getEntryMinZoom(mapId), mapInfoStore.getEntryMaxZoom(mapId));

        // selectedId and the palette file come from settings for entries 18 and 1, from the
        // entry's style for 3 and 5 when it has one, and from the style for 50 and above; any
        // other entry keeps 0, which hides the palette.
        int selectedId = 0;
        String newPaletteFile = "";
        if (mapId == 18) {
            selectedId = settings.grcRed;
            newPaletteFile = settings.grcText;
        } else if (mapId == 1) {
            selectedId = settings.fontRed;
            newPaletteFile = settings.fontText;
        } else if (mapId == 3) {
            if (mapInfoStore.hasStyle(mapId)) {
                selectedId = mapInfoStore.getStyleLevel(mapId);
                newPaletteFile = mapInfoStore.getStyleText(mapId);
            } else {
                selectedId = settings.fontRed;
                newPaletteFile = settings.fontText;
            }
        } else if (mapId == 5) {
            if (mapInfoStore.hasStyle(mapId)) {
                selectedId = mapInfoStore.getStyleLevel(mapId);
                newPaletteFile = mapInfoStore.getStyleText(mapId);
            } else {
                selectedId = settings.fontRed;
                newPaletteFile = settings.fontText;
            }
        } else if (mapId >= 50) {
            selectedId = mapInfoStore.getStyleLevel(mapId);
            newPaletteFile = mapInfoStore.getStyleText(mapId);
        }

        // A selectedId of 2 turns the palette on; without a file name the current palette is
        // applied again, and the palette shows only if applying succeeds.
        if (selectedId == 2) {
            if (newPaletteFile.equals("")) {
                if (paletteTileProvider.applyPalette(paletteTileProvider.getPaletteName()) == false) {
                    paletteTileProvider.setVisible(false);
                } else {
                    paletteTileProvider.setVisible(true);
                }
            } else {
                if (paletteTileProvider.applyPalette(newPaletteFile) == false) {
                    paletteTileProvider.setVisible(false);
                } else {
                    paletteTileProvider.setVisible(true);
                }
            }
        } else {
            paletteTileProvider.setVisible(false);
        }

        if (app.featureStore.hasVisibleCollection() == true) {
            setRendererVisible(true);
        }

        if (mapId != 14 && mapId != 15) {
            if (settings.badgeMode) {
                // The entry's map-type code 0, 1 or 2 maps to GoogleMap types 1, 4 and 3 (normal,
                // hybrid, terrain); any other code maps to normal.
                int googleMapType = mapInfoStore.getEntryGoogleMapType(mapId);
                switch (googleMapType) {
                    case 0:
                        map.setMapType(1);
                        break;
                    case 1:
                        map.setMapType(4);
                        break;
                    case 2:
                        map.setMapType(3);
                        break;
                    default:
                        map.setMapType(1);
                        break;
                }
            } else {
                // Outside badgeMode a built-in base shows only under a custom layer that is partly
                // transparent; other entries use type 0, so nothing is drawn beneath the tiles.
                if (mapInfoStore.isCustomLayerId(mapInfoStore.getEntryId(mapId)) && mapInfoStore.getEntryAlpha(mapId) < 1.0f) {
                    int googleMapType = mapInfoStore.getEntryGoogleMapType(mapId);
                    switch (googleMapType) {
                        case 0:
                            map.setMapType(1);
                            break;
                        case 1:
                            map.setMapType(4);
                            break;
                        case 2:
                            map.setMapType(3);
                            break;
                        default:
                            map.setMapType(1);
                            break;
                    }
                } else {
                    map.setMapType(0);
                }
            }
            map.setBuildingsEnabled(false);

            // JPEG表示レイヤ
            if (settings.badgeMode == false) {
                // The JPEG layer is removed in that same case, so the built-in map shows through;
                // otherwise it is added when absent.
                if (mapInfoStore.isCustomLayerId(mapInfoStore.getEntryId(mapId)) && mapInfoStore.getEntryAlpha(mapId) < 1.0f) {
                    if (jpegOverlay != null) {
                        jpegOverlay.remove();
                        jpegOverlay = null;
                    }
                } else if (jpegOverlay == null) {
                    jpegOverlay = map.addTileOverlay(jpegOverlayOptions);
                    setOverlayOpacity(alpha);
                }
            }

            // E.g. an entry alpha of 0.8 gives a transparency of 0.2.
            tileOverlayOptions.transparency(1.0f - mapInfoStore.getEntryAlpha(mapId));
            tileOverlay = map.addTileOverlay(tileOverlayOptions);
            tileOverlay.clearTileCache();
        } else if (mapId == 14) {
            map.setMapType(1);
            map.setBuildingsEnabled(true);

            // JPEG表示レイヤを隠蔽する
            if (settings.badgeMode == false) {
                if (jpegOverlay != null) {
                    jpegOverlay.remove();
                    jpegOverlay = null;
                }
            }
            tileOverlay = map.addTileOverlay(tileOverlayOptions);
            tileOverlay.clearTileCache();
        } else if (mapId != 15) {
            map.setMapType(3);
            map.setBuildingsEnabled(true);

            // JPEG表示レイヤを隠蔽する
            if (settings.badgeMode == false) {
                if (jpegOverlay != null) {
                    jpegOverlay.remove();
                    jpegOverlay = null;
                }
            }

            if (tileOverlay != null) {
                tileOverlay.remove();
                tileOverlay = null;
            }
        } else {
            map.setMapType(4);
            map.setBuildingsEnabled(false);

            // JPEG表示レイヤを隠蔽する
            if (settings.badgeMode == false) {
                if (jpegOverlay != null) {
                    jpegOverlay.remove();
                    jpegOverlay = null;
                }
            }

            if (tileOverlay != null) {
                tileOverlay.remove();
                tileOverlay = null;
            }

            tileOverlay = map.addTileOverlay(tileOverlayOptions);
            tileOverlay.clearTileCache();
        }

        updateMuxVisibility();
        updateMapGroup();
        updateLogoLinks();
        // lm is called unchecked, so setLocationListener must have run before any entry is
        // applied.
        lm.onLocationChanged(centerLat, centerLng, (int) zoom);
        savePreferences();
    }

    /**
     * With orientation 1 this makes the counterpart call map.setMyLocationEnabled(false) to the map.setMyLocationEnabled(true) in
     * showTargetMarker.
     */
    @SuppressLint("MissingPermission")
    void clearPositionMarker() {
        if (currentMarker != null) {
            currentMarker.remove();
            currentMarker = null;
        }
        if (settings.orientation == 1) {
            map.setMyLocationEnabled(false);
        }
    }

    /**
     * Animates to the point and records it in mapStateHolder.
     */
    void moveCameraAnimated(double lat, double lng) {
        moveCamera(lat, lng, true, true);
    }

    void hideRouteMarkers() {
        if (routeMarkerLayer != null) {
            routeMarkerLayer.hideMarkers();
        }
    }

    /**
     * Records the point in mapStateHolder and moves with or without animation.
     */
    void moveCameraTo(double lat, double lng, boolean animate) {
        moveCamera(lat, lng, animate, true);
    }

    void clearTmpMarker() {
        if (tmpMarker != null) {
            tmpMarker.remove();
            tmpMarker = null;
        }
    }

    /**
     * When record is set, the requested position is stored before the screen offset is applied;
     * centerLat and centerLng keep the shifted position. dx is the absolute longitude difference
     * between two corners of map.getProjection().getVisibleRegion() times mapOffsetX, e.g. 0.02 × 0.25 = 0.005, and is
     * subtracted from lng. Latitude gets the matching difference times mapOffsetY added.
     */
    void moveCamera(double lat, double lng, boolean animate, boolean record) {
        if (map == null) {
            return;
        }
        if (record) {
            mapStateHolder.recordLocation(lat, lng);
        }
        // 画面上のオフセット分だけ中心をずらす
        if (mapOffsetX != 0 || mapOffsetY != 0) {
            VisibleRegion vr = map.getProjection().getVisibleRegion();
            double dx = Math.abs(vr.nearRight.longitude - vr.nearLeft.longitude) / 1.0 * mapOffsetX;
            lat += Math.abs(vr.farRight.latitude - vr.nearRight.latitude) / 1.0 * mapOffsetY;
            lng -= dx;
        }
        if (animate) {
            // animateCamera with 20 ms makes the move nearly instant; no callback is passed.
            map.animateCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(lat, lng)), 20, null);
        } else {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.newLatLng(new LatLng(lat, lng)));
        }
        centerLat = lat;
        centerLng = lng;
    }

    void clearTrackOverlay() {
        if (trackOverlay != null) {
            trackOverlay.clearMarkers();
        }
        refreshPhotoMarkers();
    }

    /**
     * Outside badgeMode, the JPEG overlay is added when absent for entries other than 14 and 15
     * and removed for those two. In download state 1 the tile outlines hide below level 11, update
     * in mode 1 for levels 11 and 12, and in mode 0 from 13. Route marker and icon visibility then
     * follow the zoom, and preferences are saved.
     */
    void onZoomChanged(int level) {
        if (map == null) {
            return;
        }
        if (mapId != 14 && mapId != 15) {
            boolean badgeMode = settings.badgeMode;
            if (level <= 1 ? !badgeMode && jpegOverlay == null : !badgeMode && jpegOverlay == null) {
                jpegOverlay = map.addTileOverlay(jpegOverlayOptions);
                setOverlayOpacity(alpha);
            }
        } else if (mapId == 14 || mapId == 15) {
            if (settings.badgeMode == false) {
                if (jpegOverlay != null) {
                    jpegOverlay.remove();
                    jpegOverlay = null;
                }
            }
        } else if (mapId >= 50) {
            if (mapInfoStore.hasOverlay(mapId)) {
                mapInfoStore.getEntryLayerId(mapId, (int) zoom);
                mapInfoStore.getEntryOverlayId(mapId, (int) zoom);
                if (!settings.badgeMode && jpegOverlay == null) {
                    jpegOverlay = map.addTileOverlay(jpegOverlayOptions);
                    setOverlayOpacity(alpha);
                }
            } else if (!settings.badgeMode && jpegOverlay == null) {
                jpegOverlay = map.addTileOverlay(jpegOverlayOptions);
                setOverlayOpacity(alpha);
            }
        } else if (!settings.badgeMode && jpegOverlay == null) {
            jpegOverlay = map.addTileOverlay(jpegOverlayOptions);
            setOverlayOpacity(alpha);
        }
        if (tileDownloadManager.getState() == 1) {
            if (level < 11) {
                overlayManager.setShowMarkers(false);
            } else if (level < 13) {
                overlayManager.setShowMarkers(true);
                overlayManager.update(1, map, tileDownloadManager.existingTiles, tileDownloadManager.getSelectedTiles());
            } else {
                overlayManager.setShowMarkers(true);
                overlayManager.update(0, map, tileDownloadManager.existingTiles, tileDownloadManager.getSelectedTiles());
            }
        }
        updateRouteMarkersForZoom();
        updateIconPlacerVisibility();
        savePreferences();
    }

    /**
     * Removes the target and refreshes with the manager's last position, as addTargetAndRefresh
     * does.
     */
    void removeTargetAndRefresh(int anchorType, int anchorId) {
        targetLockManager.removeTarget(anchorType, anchorId);
        targetLockManager.refresh(targetLockManager.lastLat, targetLockManager.lastLng, targetLockManager.lastAltitude, zoom, true);
    }

    /**
     * Points demMap at the us_global_map source, only while its index is -1 and only if that key
     * is found.
     */
    void ensureGlobalMap() {
        if (demMap != null && demMap.xemIndex == -1) {
            int index = mapInfoStore.mapTypes.indexOfKey("us_global_map");
            if (index != -1) {
                demMap.setXemIndex(true, index);
            }
        }
    }

    void clearTargets() {
        targetLockManager.clearAll();
    }

    /**
     * Points lakeDepth at the us_gsimap_lakedepth source, only while its override index is -1 and
     * only if the key is found.
     */
    void ensureLakeDepthLoaded() {
        if (lakeDepth != null && lakeDepth.overrideIndex == -1) {
            int index = mapInfoStore.mapTypes.indexOfKey("us_gsimap_lakedepth");
            if (index != -1) {
                lakeDepth.setOverride(true, index);
            }
        }
    }

    void clearMarkerOverlay() {
        markerOverlay.updateMarkers();
    }

    /**
     * Sets the us_mapzen_terrarium source as demMap's fallback, only while its index is -1 and
     * only if the key is found.
     */
    void ensureTerrariumLoaded() {
        if (demMap != null && demMap.fallbackIndex == -1) {
            int index = mapInfoStore.mapTypes.indexOfKey("us_mapzen_terrarium");
            if (index != -1) {
                demMap.setFallbackIndex(true, index);
            }
        }
    }

    /**
     * Writes the entry, centre and zoom under the keys attachMap reads; the doubles are narrowed
     * to float, so 35.647812345 comes back near 35.64781. apply writes in the background.
     */
    void savePreferences() {
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putInt("MapControl.SelectedInfo", mapId);
        editor.putFloat("MapControl.lastlatitude", (float) centerLat);
        editor.putFloat("MapControl.lastlongitude", (float) centerLng);
        editor.putFloat("MapControl.lastzoom", zoom);
        editor.apply();
    }

    /**
     * Acts only with useMetric set, and only on a change. Markers are hidden while map.getCameraPosition().zoom is at
     * most 10 and loaded above it.
     */
    void updateRouteMarkersForZoom() {
        if (settings.useMetric && routeMarkerLayer != null && map != null) {
            // ルートマーカー表示・非表示
            if (map.getCameraPosition().zoom <= 10.0f) {
                if (routeMarkerLayer.isLoaded()) {
                    hideRouteMarkers();
                }
            } else {
                if (routeMarkerLayer.isLoaded() == false) {
                    refreshRouteMarkers();
                }
            }
        }
    }

    /**
     * Clamps top to 0..100 and uses top / 100 as the JPEG overlay's transparency, so higher values
     * make it more see-through: 60 gives 0.6, and 150 clamps to 1.0, hiding it.
     */
    void setOverlayOpacity(int top) {
        if (top > 100) {
            top = 100;
        } else if (top < 0) {
            top = 0;
        }
        float alpha_ = (float) top / 100.0f;
        if (jpegOverlay != null) {
            jpegOverlay.setTransparency(alpha_);
        }
    }

    /**
     * With showAxes set, the placer is active while the camera zoom is at most toolbarIcon and
     * inactive above it. Icons are cleared and placed again only when that state changes; e.g.
     * zooming from 12 to 13 with toolbarIcon 14 does nothing.
     */
    void updateIconPlacerVisibility() {
        if (settings.showAxes && iconPlacer != null && map != null) {
            if (map.getCameraPosition().zoom <= settings.toolbarIcon) {
                if (iconPlacer.isActive()) {
                    return;
                }
                iconPlacer.setActive(true);
            } else {
                if (iconPlacer.isActive() == false) {
                    return;
                }
                iconPlacer.setActive(false);
            }
            iconPlacer.clearIcons();
            updateIconPlacer();
        }
    }

    void trimTrackPoints(int id) {
        if (map != null) {
            trackOverlay.trimPoints(map, id);
        }
    }

    void clearContourCache() {
        contourTileProvider.clearCache();
    }

    /**
     * Selects the track or route at idx: type 0 entries are tracks, other types routes. Selecting
     * one kind clears the other, redraws both the previous and the new selection, and stores idx
     * in selectedRoute. An out-of-range idx is ignored.
     */
    void selectRouteIndex(int idx) {
        if (idx < 0 || idx >= trackStore.tracks.size()) {
            return;
        }
        int cid = trackStore.tracks.get(idx).type;
        if (cid == 0) {
            boolean routeWasSelected = routeOverlay.selectedIndex == -1 ? false : true;
            int previousTrack = trackOverlay.selectedIndex;
            trackOverlay.selectTrack(idx);
            routeOverlay.selectIndex(-1);
            // Passes the new index and the previously selected track as start and end.
            refreshTracksWith(idx, previousTrack);
            if (routeWasSelected) {
                redrawRouteOverlay();
            }
            selectedRoute = idx;
            if (settings.showFrame) {
                // Distance markers are drawn for the visible region, only while showFrame is set.
                VisibleRegion vr = map.getProjection().getVisibleRegion();
                trackOverlay.drawDistanceMarkers(map, vr.farLeft.latitude, vr.farLeft.longitude, vr.nearRight.latitude, vr.nearRight.longitude, (int) zoom);
            }
        } else {
            int previousTrack = trackOverlay.selectedIndex;
            boolean trackWasSelected = previousTrack == -1 ? false : true;
            trackOverlay.selectTrack(-1);
            routeOverlay.selectIndex(idx);
            redrawRouteOverlay();
            if (trackWasSelected) {
                refreshTracksAt(previousTrack);
            }
            selectedRoute = idx;
        }
    }

    /**
     * Clears the current slot's tile cache so its tiles load again; the overlay stays on the map.
     */
    void hideRendererOverlay() {
        if (rendererOverlay[rendererIdx] == null) {
            return;
        }
        rendererOverlay[rendererIdx].clearTileCache();
    }

    void setLocationListener(OnLocationListener listener) {
        this.lm = listener;
    }

    /**
     * Runs a same-length copy of the bytes through decryptdes keyed by the low byte of x and y,
     * then decodes it; e.g. x 300 gives key 44.
     */
    Bitmap decryptTile(byte buf[], int x, int y) {
        byte buf2[] = new byte[buf.length];
        decryptdes(buf2, buf, (byte) (x & 0xFF), (byte) (y & 0xFF), buf2.length);
        Bitmap tile = BitmapFactory.decodeByteArray(buf2, 0, buf2.length);
        return tile;
    }

    /**
     * Logos are collected at zoom 14 only. Overlay entries also add their overlay layer's logos.
     */
    void updateLogoLinks() {
        ArrayList<String> pkg = new ArrayList<String>();
        ArrayList<String> urls = new ArrayList<String>();

        int layer1 = mapInfoStore.getEntryLayerId(mapId, 14);
        mapInfoStore.mapTypes.addSourceName(layer1, pkg, urls);
        if (mapInfoStore.hasOverlay(mapId)) {
            int layer2 = mapInfoStore.getEntryOverlayId(mapId, 14);
            mapInfoStore.mapTypes.addSourceName(layer2, pkg, urls);
        }
        logoView.setItems(pkg, urls);
    }

    void setDistanceEnabled(boolean flg) {
        distanceOverlay.setEnabled(flg);
        if (flg == false) {
            distanceOverlay.hideLines();
        }
    }

    /**
     * Shows the group label only for entries in a group of more than one and only outside
     * debugMode; a lone entry hides the widget. In debugMode with a larger group the widget is
     * left as it was.
     */
    void updateMapGroup() {
        int gIdx = mapInfoStore.groupIndexOfEntry(mapId);
        int gSize = mapInfoStore.getGroupSize(gIdx);
        if (gSize > 1) {
            if (settings.debugMode) {
                // No group show
            } else {
                mapGroupWidget.setLabel(gIdx, gSize, mapInfoStore.getEntryName(mapId));
                mapGroupWidget.updateVisibility(true);
            }
        } else {
            mapGroupWidget.updateVisibility(false);
        }
    }

    void setRotateGesturesEnabled(boolean flag) {
        if (map != null) {
            map.getUiSettings().setRotateGesturesEnabled(flag);
        }
    }

    /**
     * The mux widget shows only for entries with an overlay, and only outside debugMode.
     */
    void updateMuxVisibility() {
        if (settings.debugMode || !mapInfoStore.hasOverlay(mapId)) {
            mapMux.setVisible(false);
        } else {
            mapMux.setVisible(true);
        }
    }

    void setTrackVisible(boolean flg) {
        trackOverlay.setVisible(flg);
    }

    /**
     * Jumps without animation and updates the cached zoom to match.
     */
    void setZoomLevel(float level) {
        if (map != null) {
            map.moveCamera(com.google.android.gms.maps.CameraUpdateFactory.zoomTo(level));
            zoom = level;
        }
    }

    void setZoomControlsEnabled(boolean flag) {
        if (map != null) {
            map.getUiSettings().setZoomControlsEnabled(flag);
        }
    }

    /**
     * applyMapType passes the entry's min and max zoom here.
     */
    void setZoomRange(float min, float max) {
        if (map != null) {
            map.setMinZoomPreference(min);
            map.setMaxZoomPreference(max);
        }
    }

    void clearTrackSelection() {
        if (map != null) {
            trackOverlay.updatePoints();
        }
    }

    void setContourEnabled(boolean flag) {
        contourTileProvider.setEnabled(flag);
    }

    /**
     * changed, routeWasSelected and previousTrack are read before the selections are reset, so
     * they describe the previous selection. A changed route selection redraws the routes; otherwise only the previously
     * selected track is refreshed.
     */
    void clearRouteSelection(boolean refresh) {
        boolean changed = true;
        selectedRoute = -1;
        changed = (routeOverlay.selectedIndex == -1 && trackOverlay.selectedIndex == -1) ? false : true;
        boolean routeWasSelected = routeOverlay.selectedIndex == -1 ? false : true;
        int previousTrack = trackOverlay.selectedIndex;
        trackOverlay.selectTrack(-1);
        routeOverlay.selectIndex(-1);

        if (refresh) {
            if (changed) {
                if (routeWasSelected) {
                    redrawRouteOverlay();
                } else {
                    refreshTracksAt(previousTrack);
                }
            }
        }
    }

    /**
     * Redraws what the map shows from the stores: the tile layers, then the tracks, the routes and
     * the waypoint icons.
     */
    void redraw() {
        refreshLayers();
        redrawTrackOverlay();
        redrawRouteOverlay();
        updateIconPlacement();
    }

    void showOverlayMarkers() {
        overlayManager.setShowMarkers(true);
    }

    /**
     * Scales the four position icons to 55 dp, the place pin to 40 dp and the iconProvider marker
     * to 30 dp using the display density; e.g. density 2.0 gives 110, 80 and 60 pixels.
     * iconProvider must be set, since its bitmap is used unchecked.
     */
    public void loadIcons() {
        float density = AppContext.getInstance().getContext().getResources().getDisplayMetrics().density;
        Resources r = AppContext.getInstance().getContext().getResources();
        int iconSizeInt = (int) (55 * density);
        iconSmall = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pos_small), iconSizeInt, iconSizeInt, false);
        iconMedium = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pos_medium), iconSizeInt, iconSizeInt, false);
        iconLarge = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pos_large), iconSizeInt, iconSizeInt, false);
        iconHuge = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, R.drawable.pos_huge), iconSizeInt, iconSizeInt, false);

        int iconSize = (int) (40 * density);
        pinImage = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(r, pinImageId), iconSize, iconSize, false);
        descriptor = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(pinImage);

        int markerSize = (int) (density * 30);
        Bitmap markerBitmap = iconProvider.getIconBitmap(800001);
        Bitmap markerBitmap2 = Bitmap.createScaledBitmap(markerBitmap, markerSize, markerSize, false);
        descriptorPin = com.google.android.gms.maps.model.BitmapDescriptorFactory.fromBitmap(markerBitmap2);
    }

    /**
     * Draws the tile outlines without clearing first, unlike refreshOverlayState, and whatever the
     * download state.
     */
    void updateOverlayMarkers() {
        if (map != null) {
            overlayManager.drawTiles(map, tileDownloadManager.existingTiles, tileDownloadManager.getSelectedTiles());
        }
    }
}
