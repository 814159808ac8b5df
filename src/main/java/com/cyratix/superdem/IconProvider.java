package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Marker and waypoint icons by id. Ids 800000 to 899999 are the app's own markers (800001 and
 * 800002 pins, 800019 the photo marker); 900000 + group * 1000 + n are the pickable symbol icons,
 * group 1 to 7, n from 1; 903001 is the default waypoint icon; 2000001 and up are text symbols.
 * The art is plain: each icon is a solid shape in its group's colour with its number or name on
 * it. Bitmaps are made once per id and kept. The most recently chosen icons are kept as
 * favourites in the default SharedPreferences.
 */
public class IconProvider {

    /** One favourite icon. */
    static final class FavoriteIcon {
        int iconId;

        FavoriteIcon(int iconId) {
            this.iconId = iconId;
        }
    }

    private static final String KEY_FAVORITES = "IconProvider.favorites";
    private static final int FAVORITE_MAX = 10;
    private static final int SYMBOL_GROUPS = 7;
    private static final int SYMBOLS_PER_GROUP = 12;
    private static final int TEXT_SYMBOLS = 10;
    private static final int ICON_PX = 64;

    SuperDemApplication app = null;

    /** Line colours of target types; colorIndex maps a type to an index here. */
    int[] typeColors = {
            Color.rgb(255, 0, 0), Color.rgb(0, 0, 255), Color.rgb(0, 160, 0), Color.rgb(255, 128, 0),
            Color.rgb(160, 0, 200), Color.rgb(0, 170, 220), Color.rgb(230, 0, 140), Color.rgb(120, 80, 0)
    };

    Bitmap markerIcon;
    Bitmap defaultIcon;
    ArrayList<FavoriteIcon> favoriteIcons = new ArrayList<FavoriteIcon>();

    /** Ids of the pickable icons in list order: the symbol groups, then the text symbols. */
    private final ArrayList<Integer> iconIds = new ArrayList<Integer>();
    private final HashMap<Integer, Bitmap> bitmaps = new HashMap<Integer, Bitmap>();
    private final Bitmap[] directionBitmaps = new Bitmap[36];

    public IconProvider() {
        for (int g = 1; g <= SYMBOL_GROUPS; g++) {
            for (int n = 1; n <= SYMBOLS_PER_GROUP; n++) {
                iconIds.add(900000 + g * 1000 + n);
            }
        }
        for (int n = 1; n <= TEXT_SYMBOLS; n++) {
            iconIds.add(2000000 + n);
        }
        markerIcon = getIconBitmap(800001);
        defaultIcon = getIconBitmap(903001);
        loadFavorites();
    }

    int getIconCount() {
        return iconIds.size();
    }

    int getIconId(int index) {
        if (index < 0 || index >= iconIds.size()) return -1;
        return iconIds.get(index);
    }

    int indexOfIcon(int iconId) {
        return iconIds.indexOf(iconId);
    }

    /**
     * Text symbols are named by their text; the others by group and number, e.g. "3-5".
     */
    String getIconName(int index) {
        int id = getIconId(index);
        if (id < 0) return null;
        if (id > 2000000) return "ラベル" + (id - 2000000);
        return ((id / 1000) % 100) + "-" + (id % 1000);
    }

    /**
     * Index in the icon list of the first icon of a picker tab. Tabs 2 to 8 are the symbol groups
     * 1 to 7 and tab 9 the text symbols; other tabs give 0.
     */
    int getGroupStart(int tab) {
        if (tab >= 2 && tab <= 2 + SYMBOL_GROUPS) return (tab - 2) * SYMBOLS_PER_GROUP;
        return 0;
    }

    int getFavoriteCount() {
        return favoriteIcons.size();
    }

    /**
     * Puts the icon first among the favourites, dropping the oldest beyond ten, and stores them.
     */
    void selectIcon(int iconId) {
        for (int i = favoriteIcons.size() - 1; i >= 0; i--) {
            if (favoriteIcons.get(i).iconId == iconId) favoriteIcons.remove(i);
        }
        favoriteIcons.add(0, new FavoriteIcon(iconId));
        while (favoriteIcons.size() > FAVORITE_MAX) favoriteIcons.remove(favoriteIcons.size() - 1);
        saveFavorites();
    }

    int colorIndex(int type) {
        if (type < 0) return 0;
        return type % typeColors.length;
    }

    /**
     * Where the icon touches its position, as fractions of its width (lat) and height (lon):
     * pins stand on their tip, other icons are centred.
     */
    FileNames.LatLon getIconAnchor(int iconId) {
        if (iconId >= 800000 && iconId < 900000 && iconId != 800019) {
            return new FileNames.LatLon(0.5, 1.0);
        }
        return new FileNames.LatLon(0.5, 0.5);
    }

    synchronized Bitmap getIconBitmap(int iconId) {
        Bitmap bm = bitmaps.get(iconId);
        if (bm == null) {
            bm = makeIcon(iconId);
            bitmaps.put(iconId, bm);
        }
        return bm;
    }

    /**
     * Arrow for a photo's viewing direction, sector 0 to 35 in steps of 10 degrees clockwise from
     * north.
     */
    synchronized Bitmap getDirectionBitmap(int sector) {
        int s = ((sector % 36) + 36) % 36;
        if (directionBitmaps[s] == null) {
            Bitmap bm = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bm);
            canvas.rotate(s * 10f, ICON_PX / 2f, ICON_PX / 2f);
            Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
            paint.setColor(Color.rgb(255, 140, 0));
            Path arrow = new Path();
            arrow.moveTo(ICON_PX / 2f, 2f);
            arrow.lineTo(ICON_PX * 0.8f, ICON_PX / 2f);
            arrow.lineTo(ICON_PX * 0.2f, ICON_PX / 2f);
            arrow.close();
            canvas.drawPath(arrow, paint);
            canvas.drawCircle(ICON_PX / 2f, ICON_PX / 2f, ICON_PX * 0.18f, paint);
            directionBitmaps[s] = bm;
        }
        return directionBitmaps[s];
    }

    private Bitmap makeIcon(int iconId) {
        Bitmap bm = Bitmap.createBitmap(ICON_PX, ICON_PX, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bm);
        Paint fill = new Paint(Paint.ANTI_ALIAS_FLAG);
        Paint text = new Paint(Paint.ANTI_ALIAS_FLAG);
        text.setColor(Color.WHITE);
        text.setTextAlign(Paint.Align.CENTER);
        text.setFakeBoldText(true);
        String label;
        if (iconId > 2000000) {
            // text symbol: a dark label plate
            fill.setColor(Color.rgb(60, 60, 60));
            canvas.drawRoundRect(new RectF(0, ICON_PX * 0.25f, ICON_PX, ICON_PX * 0.75f), 8f, 8f, fill);
            label = getIconName(indexOfIcon(iconId));
            if (label == null) label = String.valueOf(iconId - 2000000);
            text.setTextSize(ICON_PX * 0.24f);
            canvas.drawText(label, ICON_PX / 2f, ICON_PX * 0.58f, text);
        } else if (iconId >= 800000 && iconId < 900000) {
            // app marker: a pin standing on its tip
            fill.setColor(Color.HSVToColor(new float[]{(iconId % 12) * 30f, 0.9f, 0.9f}));
            Path pin = new Path();
            pin.moveTo(ICON_PX / 2f, ICON_PX);
            pin.lineTo(ICON_PX * 0.22f, ICON_PX * 0.45f);
            pin.lineTo(ICON_PX * 0.78f, ICON_PX * 0.45f);
            pin.close();
            canvas.drawPath(pin, fill);
            canvas.drawCircle(ICON_PX / 2f, ICON_PX * 0.35f, ICON_PX * 0.3f, fill);
            text.setTextSize(ICON_PX * 0.26f);
            canvas.drawText(String.valueOf(iconId % 100), ICON_PX / 2f, ICON_PX * 0.44f, text);
        } else {
            // symbol icon: a disc in the group's colour with the icon's number
            int group = (iconId / 1000) % 100;
            fill.setColor(Color.HSVToColor(new float[]{(group * 47) % 360, 0.85f, 0.85f}));
            canvas.drawCircle(ICON_PX / 2f, ICON_PX / 2f, ICON_PX * 0.46f, fill);
            text.setTextSize(ICON_PX * 0.4f);
            canvas.drawText(String.valueOf(iconId % 1000), ICON_PX / 2f, ICON_PX * 0.64f, text);
        }
        return bm;
    }

    private void loadFavorites() {
        favoriteIcons.clear();
        try {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
            String list = prefs.getString(KEY_FAVORITES, "");
            for (String s : list.split(",")) {
                if (s.length() > 0) favoriteIcons.add(new FavoriteIcon(Integer.parseInt(s)));
            }
        } catch (RuntimeException e) {
            // no context yet or a damaged entry: start without favourites
            favoriteIcons.clear();
        }
    }

    private void saveFavorites() {
        StringBuilder sb = new StringBuilder();
        for (FavoriteIcon f : favoriteIcons) {
            if (sb.length() > 0) sb.append(',');
            sb.append(f.iconId);
        }
        SharedPreferences.Editor editor = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext()).edit();
        editor.putString(KEY_FAVORITES, sb.toString());
        editor.apply();
    }
}
