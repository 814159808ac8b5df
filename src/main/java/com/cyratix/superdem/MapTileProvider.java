/*
 * Serves map tiles by rendering them through MapControl.renderTileSafe and encoding each bitmap
 * into the byte array of a Tile. At 512×512 it builds each tile from the four tiles of the next
 * zoom level, drawn into its quadrants; at any other size it renders the tile directly. A call
 * returns null whenever the time read at its start is earlier than deadline. The tile is JPEG or
 * PNG, chosen by map id, layer type and OS version.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;

import com.google.android.gms.maps.model.Tile;
import com.google.android.gms.maps.model.TileProvider;

import java.io.ByteArrayOutputStream;
import java.util.Date;

//MapControlのタイルを返すタイルプロバイダ
public class MapTileProvider implements TileProvider {
	Paint paint = new Paint();
	MapControl mapControl;
	int tileWidth;
	int tileHeight;
	/**
	 * Initialised to construction time, so calls made afterward pass; a later deadline makes every
	 * call that started before it return null.
	 */
	Date deadline = new Date();
	
	//----------------------------------------------------------
	public MapTileProvider(MapControl mapControl, int tileWidth, int tileHeight) {
		this.mapControl = mapControl;
		this.tileWidth = tileWidth;
		this.tileHeight = tileHeight;
	}
	
	//----------------------------------------------------------
	private Bitmap createBlankBitmap() {
		// Transparent, so any quadrant that fails to render stays see-through.
		Bitmap bitmap = Bitmap.createBitmap(tileWidth, tileHeight, Bitmap.Config.ARGB_8888);
		bitmap.eraseColor(Color.TRANSPARENT);
		return bitmap;
	}

	//----------------------------------------------------------
	//一つ上のズームの4枚のタイルを1枚にまとめる
	private Bitmap composeTile(int x, int y, int zoom) {
		Date now = new Date();
		// Tile (x, y) at zoom z is covered by tiles 2x..2x+1, 2y..2y+1 at zoom z+1; for example
		// (3, 5) draws (6, 10), (7, 10), (6, 11) and (7, 11).
		int px = x * 2;
		int py = y * 2;
		Bitmap bitmap;
		
		bitmap = createBlankBitmap();
		Canvas canvas = new Canvas(bitmap);
		boolean tileLoaded = false;
		
		// now is read only once, so these repeated checks catch only a deadline that moves past it
		// during the call.
		if (now.getTime() < deadline.getTime()) {
			return null;
		}

		//左上のタイルを読み込む
		Bitmap t = mapControl.renderTileSafe(px, py, zoom + 1);
		if (t != null) {
			canvas.drawBitmap(t, 0f, 0f, paint);
			tileLoaded = true;
		}

		if (now.getTime() < deadline.getTime()) {
			return null;
		}

		//左下のタイルを読み込む
		t = mapControl.renderTileSafe(px, py + 1, zoom + 1);
		if (t != null) {
			// Offsets of 256 are half of the 512 tile, the only size that reaches composeTile.
			canvas.drawBitmap(t, 0f, 256f, paint);
			tileLoaded = true;
		}
		
		if (now.getTime() < deadline.getTime()) {
			return null;
		}

		//右上のタイルを読み込む
		t = mapControl.renderTileSafe(px + 1, py, zoom + 1);
		if (t != null) {
			canvas.drawBitmap(t, 256f, 0f, paint);
			tileLoaded = true;
		}

		if (now.getTime() < deadline.getTime()) {
			return null;
		}

		//右下のタイルを読み込む
		t = mapControl.renderTileSafe(px + 1, py + 1, zoom + 1);
		if (t != null) {
			canvas.drawBitmap(t, 256f, 256f, paint);
			tileLoaded = true;
		}

		// If all four quadrants are missing, null is returned rather than an empty tile.
		if (tileLoaded == false) {
			return null;
		}
		return bitmap;
	}

	//----------------------------------------------------------
	public void release() {}
	
	//----------------------------------------------------------
	//タイル画像を圧縮してバイト配列で返す
	@Override
	public Tile getTile(int x, int y, int zoom) {
		Date now = new Date();
		if (now.getTime() < deadline.getTime()) {
			return null;
		}
		
		Bitmap bitmap;
		// Any size other than 512×512 is rendered in one piece at the requested zoom.
		if (tileWidth != 512 || tileHeight != 512) {
			bitmap = mapControl.renderTileSafe(x, y, zoom);
		}
		else {
			bitmap = composeTile(x, y, zoom);
		}

		// Checked again after rendering, which may take time.
		if (now.getTime() < deadline.getTime()) {
			return null;
		}
		
		if (bitmap != null) {
			ByteArrayOutputStream stream = new ByteArrayOutputStream();
			Bitmap.CompressFormat format;
			//地図の種類とOSのバージョンで圧縮形式を決める
			if (mapControl.mapId != 14 && mapControl.mapId != 15 && 
			    !mapControl.mapInfoStore.isCustomLayerId(mapControl.mapInfoStore.getEntryId(mapControl.mapId)) &&
			    android.os.Build.VERSION.SDK_INT < android.os.Build.VERSION_CODES.Q) {
				//JPEGで圧縮するタイル
				format = Bitmap.CompressFormat.JPEG;
			}
			else {
				//PNGで圧縮するタイル
				format = Bitmap.CompressFormat.PNG;
			}
			// The quality value matters only for JPEG; PNG keeps the alpha channel, while JPEG
			// drops it.
			bitmap.compress(format, 100, stream);
			Tile tile = new Tile(bitmap.getWidth(), bitmap.getHeight(), stream.toByteArray());
			// Only composed bitmaps, which are created in this class, are recycled; bitmaps
			// returned directly by renderTileSafe are left as they are.
			if (tileWidth == 512 && tileHeight == 512) {
				bitmap.recycle();
			}
			return tile;
		}
		return null;
	}
}
