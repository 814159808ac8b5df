/*
 * Holds the contour-line display options in a ContourOptions object that is filled from the app's
 * default shared preferences when constructed and written back by saveSettings. resetDefaults sets
 * the two default colours first, and loadSettings then uses them as fallbacks for any colour key
 * not yet stored. stepForZoom maps the zoom level, less a bias, onto a fixed step table.
 */
package com.cyratix.superdem;

import android.content.SharedPreferences;
import android.graphics.Color;

import androidx.preference.PreferenceManager;

public class ContourSettings {
    public ContourOptions settings = new ContourOptions(false,false,5000,10,false,true,0,0);
    private int zoom = 17;
    /**
     * Indexed by zoom minus bias; the last three entries are equal, so indexes 10 to 12 all give
     * 100000.
     */
    private int[] stepTable = {100,200,500,1000,2000,2500,5000,10000,20000,50000,100000,100000,100000};
    private int mainColor = 0;
    private int subColor = 0;
    public ContourSettings() {
        resetDefaults();
    }

    /**
     * The colours must be assigned before loadSettings, because they are its fallback values;
     * stored preference values still win over them.
     */
    void resetDefaults() {
        mainColor = Color.argb(160,115,84,54);
        subColor = Color.argb(160,77,31,36);
        loadSettings();
    }
    /**
     * Example with zoom 17: bias 10 gives index 7, so 10000; bias 20 is above zoom, so 100; bias 2
     * gives index 15, past the end, so the last entry, 100000.
     */
    int stepForZoom(int bias) {
        if (zoom < bias) {
            return stepTable[0];
        } else if (zoom - bias < stepTable.length) {
            return stepTable[zoom - bias];
        } else {
            return stepTable[stepTable.length - 1];
        }
    }

    void loadSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        this.settings.auto = prefs.getBoolean("ContourData.auto",true);
        this.settings.step = prefs.getInt("ContourData.step",5000);
        this.settings.substep = prefs.getInt("ContourData.substep",10);
        this.settings.mainThick = prefs.getBoolean("ContourData.mainThick",false);
        this.settings.subThick = prefs.getBoolean("ContourData.subThick",true);
        this.settings.mainColor = prefs.getInt("ContourData.mainColor",mainColor);
        this.settings.subColor = prefs.getInt("ContourData.subColor",subColor);
    }
    /**
     * Writes under the same keys loadSettings reads, so a save followed by a load round-trips;
     * apply commits in memory at once and writes to disk asynchronously.
     */
    void saveSettings() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getInstance().getContext());
        SharedPreferences.Editor prefTool = prefs.edit();
        prefTool.putBoolean("ContourData.auto",this.settings.auto);
        prefTool.putInt("ContourData.step",this.settings.step);
        prefTool.putInt("ContourData.substep",this.settings.substep);
        prefTool.putBoolean("ContourData.mainThick",this.settings.mainThick);
        prefTool.putBoolean("ContourData.subThick",this.settings.subThick);
        prefTool.putInt("ContourData.mainColor",this.settings.mainColor);
        prefTool.putInt("ContourData.subColor",this.settings.subColor);
        prefTool.apply();
    }
}
