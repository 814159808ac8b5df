/*
 * Supplies map tiles by rendering them from app.featureStore and PNG-encoding the bitmap. For each
 * tile, the store is reset and features are collected for the tile's latitude and longitude box.
 * When the store holds point features, features from the eight surrounding tiles are collected as
 * well. The store is stopped on both return paths.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;

/**
 * Tiles come from app.featureStore; null is returned when no area touches the tile.
 */
public class TileRenderer implements TileProvider {
	SuperDemApplication app = null;
	private boolean enabled = false;
	int tileWidth;				// タイルの幅
	int tileHeight;				// タイルの高さ
	
	public TileRenderer(SuperDemApplication app, int tileWidth, int tileHeight) {
		this.app = app;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}
	@Override
	public Tile getTile(int tileX, int tileY, int zoom) {
		float scale = 1.0f;
		// The scale is fixed at 1.0 for every tile served through getTile.
		Bitmap tileBitmap = renderTile(tileX, tileY, zoom, scale);
		if (tileBitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			tileBitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
			// The tile's dimensions come from the bitmap rather than from the tileWidth and
			// tileHeight fields.
			return new Tile(tileBitmap.getWidth(), tileBitmap.getHeight(), stream	.toByteArray());
		}
		return null;
	}
	void setEnabled(boolean enableMode) {
		enabled = enableMode;
		return;
	}
	Bitmap renderTile(int x, int y, int z, float scale) {
		// タイル座標から点座標変換
		FileNames.LatLon topLeft = FileNames.tileToLatLon(x, y, z);
		// The corner of tile (x+1, y+1) bounds this tile, so the two calls give the box's opposite
		// corners.
		FileNames.LatLon bottomRight = FileNames.tileToLatLon(x + 1, y + 1, z);
		FileNames.DoublePair minPoint = new FileNames.DoublePair(topLeft.lat, topLeft.lon);
		FileNames.DoublePair maxPoint = new FileNames.DoublePair(bottomRight.lat, bottomRight.lon);

		// onReset before collecting and onStop before each return keep the store's calls paired
		// for every tile.
		app.featureStore.onReset();
		// 描画対象の領域リスト
		ArrayList<FeatureIndex> minMaxAreas = new ArrayList<FeatureIndex>();
		// 対象タイルの領域を収集
		app.featureStore.collectInRect(minPoint, maxPoint, false, minMaxAreas, false);

		// 周辺タイルも必要か
		if(app.featureStore.hasPointFeatures()) {
			// 周辺タイルの領域を収集
			for(int dy = -1;dy <= 1;++dy) {
				for(int dx = -1;dx <= 1;++dx) {
					// For tile (5, 7), this visits x 4 to 6 and y 6 to 8, skipping (5, 7) itself;
					// neighbours are collected with the third argument true into the same list.
					if(dx != 0 || dy != 0) {
						int bx = x+dx;
						int by = y+dy;
						FileNames.LatLon btopLeft = FileNames.tileToLatLon(bx, by, z);
						FileNames.LatLon bbottomRight = FileNames.tileToLatLon(bx+1, by+1, z);
						FileNames.DoublePair bminPoint = new FileNames.DoublePair(btopLeft.lat, btopLeft.lon);
						FileNames.DoublePair bmaxPoint = new FileNames.DoublePair(bbottomRight.lat, bbottomRight.lon);
						app.featureStore.collectInRect(bminPoint, bmaxPoint, true, minMaxAreas, false);
					}
				}
			}
		}

		if(minMaxAreas.size() > 0) {
			// Rendering uses only the centre tile's box, even when some areas came from
			// neighbours.
			Bitmap tileBitmap = app.featureStore.renderTile(minPoint, maxPoint, minMaxAreas, z, false, scale);
			app.featureStore.onStop();
			return tileBitmap;
		}

		app.featureStore.onStop();
		return null;
	}
	boolean isEnabled() {
		return enabled;
	}
}
