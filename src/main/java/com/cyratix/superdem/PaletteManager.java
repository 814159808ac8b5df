/*
 * Keeps the app's list of altitude colour palettes, each a GuidePoint whose cellPoints are stops
 * {altitude in centimetres, red, green, blue}, with the first stop holding the sea colour. The
 * list is saved to a binary Palette.dat in the "Palette" files folder and loaded back. One palette
 * can be exported as a Shift_JIS text file, and that text can be parsed back into a GuidePoint.
 * selectPaletteByName picks the stops being edited, buildColorTable expands them into a
 * per-centimetre lookup for getColor, and buildGradient turns a stop set into positions and
 * colours for a bar. A single-permit semaphore guards the shared state, and methods that save
 * release it before calling savePalettes, which takes it again.
 */
package com.cyratix.superdem;

import android.content.Context;
import android.graphics.Color;
import android.net.Uri;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.concurrent.Semaphore;

public class PaletteManager {
    /**
     * savePalettes calls through this field after every write, so it must be set before the first
     * save.
     */
    SuperDemApplication application = null;

    /**
     * Each row is {altitude cm, red, green, blue}. Row 0 is the sea colour, and the land stops
     * after it rise in altitude from -500. buildGradient uses these rows for stop set 0 and for
     * unknown set numbers.
     */
    int defaultStops[][] = {{0, 2,48,104},{-500, 126,155,203},{0, 185,185,185},{50, 231,237,228},{100, 205,214,216},{200, 196,198,208},{500, 145,170,196},{700, 88,116,131},{800, 135,162,165},{1000, 166,166,166},{2000, 251,243,153},{5000, 138,226,131},{10000, 199,250,209},{20000, 247,222,166},{30000, 244,228,136},{40000, 243,248,171},{50000, 224,248,171},{60000, 230,250,228},{100000, 183,238,138},{150000, 201,129,31},{200000, 243,213,131},{250000, 239,173,120},{300000, 255,255,255},{370000, 236,236,255},{800000, 236,236,255}};
    /**
     * Stops given to every palette made by addNewPalette, and to buildGradient for stop set 1.
     */
    int presetStops[][] = {{0, 152,197,252},{0, 197,216,208},{50000, 197,228,221},{100000, 183,234,170},{180000, 240,242,164},{230000, 243,184,131},{280000, 203,233,219},{500000, 255,255,255}};

    private String folderName = "Palette";
    /**
     * Name of the working copy made by copyForEdit. loadPalettes deletes any palette with this
     * name, so a copy that was saved to disk does not survive a reload.
     */
    private String tempName = "--,,$$$$PaletteTemp$$$$,,--";
    /**
     * Holds 256 entries mapping a colour channel 0..255 to a display level. Only buildGradient
     * reads it.
     */
    private ArrayList<Integer> gammaTable = new ArrayList<>();
    // index 0 is the sea colour, index altitudeCm+501 the colour of that altitude
    private ArrayList<FileNames.IntTriple> colorTable = new ArrayList<>();

    /**
     * Stops that buildColorTable expands and that buildGradient uses for set 99.
     * selectPaletteByName and setPaletteStops assign the palette's own list here, so edits through
     * either reference show in both. It starts empty, so a palette must be selected before
     * buildColorTable runs.
     */
    private ArrayList<ArrayList<Integer>> editStops = new ArrayList<>();
    /**
     * Copied from the selected palette's important flag. When false, buildColorTable fills each
     * segment flat instead of blending.
     */
    private boolean interpolate = true;

    ArrayList<GuidePoint> palettes = new ArrayList<GuidePoint>();
    ArrayList<GuidePoint> paletteEntries = palettes; // the same list, under the name the palette list uses

    /**
     * The semaphore is not reentrant: a method holding the permit must not call another method
     * that acquires it, which is why the editing methods release it before savePalettes.
     */
    final Semaphore lock = new Semaphore(1);

    public PaletteManager(){
        initDefaults();
    }

    void acquireLock(){
        try {
            lock.acquire();
        }catch(InterruptedException e){}
    }

    void releaseLock(){
        lock.release();
    }

    /**
     * Matches names exactly and case-sensitively without taking the lock, so locked sections such
     * as addNewPalette and duplicatePalette can call it.
     */
    boolean hasPalette(String name){
        for(int j=0;j<palettes.size();j++){
            if(palettes.get(j).name.equals(name))return true;
        }
        return false;
    }

    ArrayList<String> getPaletteNames(){
        ArrayList<String> names = new ArrayList<>();
        for(int j=0;j<palettes.size();j++){
            names.add(palettes.get(j).name);
        }
        return names;
    }

    /**
     * Adds a palette under the first free name of the form 新規-n, with the preset stops, the
     * interpolate flag set and strength 10, then saves the list.
     */
    void addNewPalette(){
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        int j=1;
        for(;;) {
            // If 新規-1 and 新規-2 already exist, the third pass picks 新規-3.
            String paname = "新規-" + String.format(Locale.US, "%d", j++);
            if (hasPalette(paname) == false)   {
                ArrayList<ArrayList<Integer>> ni=GuidePoint.toNestedList(presetStops);
                palettes.add(new GuidePoint(false,paname,new Date().getTime(),true,10,ni));
                // The permit is released before savePalettes because savePalettes acquires it
                // itself.
                lock.release();
                savePalettes();
                break;
            }
        }
    }

    /**
     * Replaces the palette with the same name or appends one, storing GuidePoint.copy of the
     * argument. Returns the name, or "" when interrupted before the lock is taken.
     */
    String storePalette(GuidePoint palette){
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return "";
        }
        int index=indexOfPalette(palette.name);
        if(index==-1)palettes.add(GuidePoint.copy(palette));
        else palettes.set(index,GuidePoint.copy(palette));
        lock.release();
        savePalettes();
        return palette.name;
    }

    /**
     * Appends a copy of the palette at index, named with the first free numeric suffix, then
     * saves. Copying "Hills" gives "Hills-1", or "Hills-2" if "Hills-1" already exists. An index
     * out of range is ignored.
     */
    void duplicatePalette(int index){
        if(index<0||index>=palettes.size())return;
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        // The copy is appended before it is renamed. During the search the list holds two entries
        // with the source name, which does not change the result because the source already
        // matches.
        palettes.add(GuidePoint.copy(palettes.get(index)));
        int n=1;
        String copyName;
        do {
            copyName = palettes.get(index).name + "-" + String.format(Locale.US, "%d", n);
            n++;
        } while(hasPalette(copyName));
        palettes.get(palettes.size()-1).name=copyName;
        // The copy gets the current time, while its other fields are those of the source.
        palettes.get(palettes.size()-1).timestamp=new Date().getTime();
        lock.release();
        savePalettes();
    }

    void deletePalette(int index){
        removePalette(index,true);
    }

    /**
     * With doSave false, Palette.dat keeps the removed palette until the next save. An index out
     * of range is ignored.
     */
    void removePalette(int index,boolean doSave){
        if(index<0||index>=palettes.size())return;
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        palettes.remove(index);
        lock.release();
        if(doSave)savePalettes();
    }

    /**
     * Writes the text from encodePalette(index) to filename inside directory. Returns a result
     * holding true and the absolute path, or null when encoding, opening or writing fails. It
     * reads the list without taking the lock.
     */
    FileNames.StringResult exportPalette(Context context, int index, String filename,String directory){
        File file=new File(directory);
        File out = new File(file.getAbsolutePath(),filename);
        if(out.exists())out.delete();
        byte []buffer=encodePalette(index);

        if(buffer!=null){
            FileOutputStream fos;
            try {
                fos = new FileOutputStream(out);
            }catch(Exception e) {
                return null;
            }

            DataOutputStream stream=new DataOutputStream(fos);
            try{
                stream.write(buffer,0,buffer.length);
                stream.flush();
                stream.close();
            } catch(Exception e){
                try{
                    stream.flush();
                    stream.close();
                } catch(Exception ex){
                    return null;
                }
                return null;
            }

            return new FileNames.StringResult(true,out.getAbsolutePath());
        }
        return null;
    }

    /**
     * Appends a copy of the palette at index named tempName, with timestamp 0, and returns that
     * name. The copy is not saved here, and index must be valid.
     */
    String copyForEdit(int index){
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return "";
        }
        palettes.add(GuidePoint.copy(palettes.get(index)));
        palettes.get(palettes.size()-1).name=tempName;
        palettes.get(palettes.size()-1).timestamp=0;
        lock.release();
        return tempName;
    }

    /**
     * Writes the version int 102, the palette count, and then for each palette its UTF name, long
     * timestamp, boolean important, int index and stop count, followed by four ints per stop.
     * Every stop must therefore have at least four entries. This layout must match what
     * loadPalettes reads.
     */
    void savePalettes(){
        FileNames.ensureFilesDir(folderName);
        File infile = FileNames.getFilesFile(folderName, "Palette.dat");

        // With no palettes the file is removed rather than written with a zero count, so the next
        // loadPalettes finds no file and leaves the list empty.
        if(palettes.size()<=0) {
            infile.delete();
            return;
        }

        FileOutputStream head;
        try{
            head = new FileOutputStream(infile);
        } catch(Exception e){
            return;
        }

        BufferedOutputStream bos = new BufferedOutputStream(head);
        DataOutputStream stream = new DataOutputStream(bos);
        // The list is walked under the lock so a concurrent edit cannot change its size partway
        // through the write.
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        try {
            stream.writeInt(102);
            stream.writeInt(palettes.size());
            for(int j=0;j<palettes.size();j++){
                stream.writeUTF(palettes.get(j).name);
                stream.writeLong(palettes.get(j).timestamp);
                stream.writeBoolean(palettes.get(j).important);
                stream.writeInt(palettes.get(j).index);
                stream.writeInt(palettes.get(j).cellPoints.size());
                for(int k=0;k<palettes.get(j).cellPoints.size();k++){
                    for(int l=0;l<4;l++){
                        stream.writeInt(palettes.get(j).cellPoints.get(k).get(l));
                    }
                }
            }
            stream.flush();
        }catch(Exception e){
            // whatever was written is kept
        } finally {
            try {
                stream.close();
            }catch(Exception e){}
            // This runs in finally, so the backup manager is told of the file even after a failed
            // write.
            application.driveBackupManager.onLocalFileChanged(infile);
            lock.release();
        }
    }

    /**
     * Replaces the list with the contents of Palette.dat. A missing file leaves the list empty.
     * After loading, it removes any leftover edit copy named tempName.
     */
    void loadPalettes() {
        File infile = FileNames.getFilesFile(folderName, "Palette.dat");

        try{
            lock.acquire();
        }catch(InterruptedException e){
            return;
        }
        // The list is cleared before the file is opened, so a missing or unreadable file leaves no
        // palettes behind.
        palettes.clear();

        FileInputStream head;
        try{
            head = new FileInputStream(infile);
        } catch(Exception e){
            lock.release();
            return;
        }

        BufferedInputStream bis = new BufferedInputStream(head);
        DataInputStream stream = new DataInputStream(bis);
        try {
            int version=stream.readInt();
            if(version <= 101) {
                // only files of version 102 and later are read
                stream.close();
                lock.release();
                palettes.clear();
                return;
            }
            // After the check above the version is at least 102, so this branch and the version >=
            // 101 read of index below always run.
            if (version >= 100) {
                palettes.clear();
                int palCount = stream.readInt();
                for (int j = 0; j < palCount; j++) {
                    // A placeholder whose fields are all overwritten from the stream.
                    GuidePoint palette = new GuidePoint(false, "", 0,true,10, new ArrayList<ArrayList<Integer>>());

                    palette.name=stream.readUTF();
                    palette.timestamp=stream.readLong();
                    palette.important=stream.readBoolean();
                    if(version >= 101)palette.index=stream.readInt();
                    else palette.index=-1;

                    int clCount = stream.readInt();
                    palette.cellPoints.clear();

                    for (int k = 0; k < clCount; k++) {
                        int cl = stream.readInt();
                        int cr = stream.readInt();
                        int cg = stream.readInt();
                        int cb = stream.readInt();
                        ArrayList<Integer> gp = new ArrayList<>();
                        gp.add(cl);
                        gp.add(cr);
                        gp.add(cg);
                        gp.add(cb);
                        palette.cellPoints.add(gp);
                    }
                    palettes.add(palette);
                }
            }
        } catch(Exception e){
            // A truncated or corrupt file ends up here, and the palettes read before the error
            // stay in the list.
            e.printStackTrace();
        } finally {
            try {
                stream.close();
            } catch(Exception e){};
        }

        lock.release();

        // This runs after the release because deletePalette takes the lock. Removing the leftover
        // copy also rewrites Palette.dat.
        int k=indexOfPalette(tempName);
        if(k!=-1){
            deletePalette(k);
        }
    }

    /**
     * Stores the given list as the palette's stops and as editStops, so both refer to one object,
     * then saves. An index out of range is ignored.
     */
    void setPaletteStops(int pIndex,ArrayList<ArrayList<Integer>>editStops){
        if(pIndex<0||pIndex>=palettes.size()) return;

        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        palettes.get(pIndex).cellPoints = editStops;
        this.editStops=editStops;
        lock.release();
        savePalettes();
    }

    /**
     * Renames the palette in place and saves. indexOfPalette and selectPaletteByName match the
     * first palette with a given name.
     */
    void renamePalette(int index,String rename){
        if(index<0||index>=palettes.size())return;
        try {
            lock.acquire();
        } catch(InterruptedException e){
            return;
        }
        palettes.get(index).name=rename;
        lock.release();
        savePalettes();
    }

    /**
     * For each input i, level = (int)((i/255)^bend * 255) - 25, clamped to 0..255. With bend 1.5,
     * i=128 gives (int)(0.3556*255)=90, so 65, and i=255 gives 230.
     */
    void buildGammaTable(double bend){
        gammaTable.clear();
        int maxLevel=255;
        for(int i=0;i<256;i++){
            double d = (double)i/(double)(256-1);
            double curved = Math.pow(d, bend);
            int level = (int)(curved*maxLevel);
            // The offset darkens every level. With bend 1.5, every input up to 55 maps to 0.
            level-=25;
            if(level>maxLevel)level=maxLevel;
            if(level<0)level=0;
            gammaTable.add(level);
        }
    }

    /**
     * Called from the constructor, so the gamma table is filled before buildGradient can run.
     */
    void initDefaults(){
        buildGammaTable(1.5);
    }

    /**
     * Appends a grey-banded palette named 枯山水50cm, with the interpolate flag set and strength 50,
     * and does not save. After the sea stop come 8012 stops every 50 cm from -500 to 400050 cm.
     */
    void addPreset50cm(){
        ArrayList<ArrayList<Integer>> newPalette = new ArrayList<>();
        ArrayList<Integer> tableData;
        newPalette.clear();

        int set=0;

        tableData = new ArrayList<>();
        tableData.add(0);
        tableData.add(152);
        tableData.add(197);
        tableData.add(252);
        newPalette.add(tableData);

        int everyNth = 5;

        for(int i=-50;i<=40000+everyNth;i+=everyNth){
            int level;
            // set runs 0..6 and is reset after 6, so the seven levels repeat every seven stops
            // (350 cm). The stop at -500 cm is 255, -450 is 215, -200 is 188, and -150 is 215
            // again before -100 returns to 255.
            switch(set++){
                case 0: level=255;
                    break;
                case 1: level=215;
                    break;
                case 2: level=188;
                    break;
                case 3: level=150;
                    break;
                case 4: level=150;
                    break;
                case 5: level=188;
                    break;
                case 6:
                default: level=215;
                    break;
            }
            tableData = new ArrayList<>();
            // i counts in tenths of a metre, so i=-50 gives a stop at -500 cm.
            tableData.add(i*10);
            tableData.add(level);
            tableData.add(level);
            tableData.add(level);
            newPalette.add(tableData);
            if(set>=7)set=0;
        }
        palettes.add(new GuidePoint(false,"枯山水50cm",new Date().getTime(),true,50,newPalette));
    }

    /**
     * Appends a palette named 干渉縞 1m, with the interpolate flag off and strength 0, and does not
     * save. Its 4006 land stops, every 100 cm from -500 to 400000 cm, cycle through magenta, blue,
     * cyan, green, yellow, orange and red, so each metre is one flat band.
     */
    void addPreset1m(){
        ArrayList<ArrayList<Integer>> newPalette = new ArrayList<>();
        ArrayList<Integer> tableData;
        newPalette.clear();

        int set=0;

        tableData = new ArrayList<>();
        tableData.add(0);
        tableData.add(152);
        tableData.add(197);
        tableData.add(252);
        newPalette.add(tableData);

        for(int i=-5;i<=4000;i++){
            int red, green, blue;
            switch(set++){
                case 0: red=255;green=0;blue=255;
                    break;
                case 1: red=0;green=0;blue=255;
                    break;
                case 2: red=0;green=255;blue=255;
                    break;
                case 3: red=0;green=255;blue=0;
                    break;
                case 4: red=255;green=255;blue=0;
                    break;
                case 5: red=255;green=128;blue=0;
                    break;
                case 6:
                default: red=255;green=0;blue=0;
                    break;
            }
            tableData = new ArrayList<>();
            tableData.add(i*100);
            tableData.add(red);
            tableData.add(green);
            tableData.add(blue);
            newPalette.add(tableData);
            if(set>=7)set=0;
        }
        palettes.add(new GuidePoint(false,"干渉縞 1m",new Date().getTime(),false,0,newPalette));
    }

    /**
     * Uses the same seven-colour cycle as addPreset1m, but with 40051 stops every 10 cm from -500
     * to 400000 cm. Unlike addPreset50cm, the loop ends at 40000.
     */
    void addPreset10cm(){
        ArrayList<ArrayList<Integer>> newPalette = new ArrayList<>();
        ArrayList<Integer> tableData;
        newPalette.clear();

        int set=0;

        tableData = new ArrayList<>();
        tableData.add(0);
        tableData.add(152);
        tableData.add(197);
        tableData.add(252);
        newPalette.add(tableData);

        for(int i=-50;i<=40000;i++){
            int red, green, blue;
            switch(set++){
                case 0: red=255;green=0;blue=255;
                    break;
                case 1: red=0;green=0;blue=255;
                    break;
                case 2: red=0;green=255;blue=255;
                    break;
                case 3: red=0;green=255;blue=0;
                    break;
                case 4: red=255;green=255;blue=0;
                    break;
                case 5: red=255;green=128;blue=0;
                    break;
                case 6:
                default: red=255;green=0;blue=0;
                    break;
            }
            tableData = new ArrayList<>();
            tableData.add(i*10);
            tableData.add(red);
            tableData.add(green);
            tableData.add(blue);
            newPalette.add(tableData);
            if(set>=7)set=0;
        }
        palettes.add(new GuidePoint(false,"干渉縞 10cm",new Date().getTime(),false,0,newPalette));
    }

    /**
     * Rebuilds the 1000502-entry lookup from editStops. Index 0 holds the sea, indices 1..500 hold
     * the first land stop's colour and indices 501..1000501 hold the last stop's colour. Each
     * segment between neighbouring land stops then overwrites its own indices. Channels are stored
     * as signed bytes, so 200 is held as -56, and getColor masks it back with 0xFF.
     */
    void buildColorTable(){
        try {
            lock.acquire();
        }catch(InterruptedException e){
            return;
        }
        colorTable.clear();
        int seaRed,seaGreen,seaBlue,landRed,landGreen,landBlue;
        seaRed=(byte)(editStops.get(0).get(1)&0xFF);
        seaGreen=(byte)(editStops.get(0).get(2)&0xFF);
        seaBlue=(byte)(editStops.get(0).get(3)&0xFF);
        colorTable.add(new FileNames.IntTriple(seaRed,seaGreen,seaBlue));

        // (byte)0xFF is -1, which getColor reads as 255. When editStops holds only the sea stop,
        // all land therefore shows white.
        FileNames.IntTriple below = new FileNames.IntTriple((byte)0xFF,(byte)0xFF,(byte)0xFF);
        if (editStops.size() > 1) {
            landRed=(byte)(editStops.get(1).get(1) & 0xFF);
            landGreen=(byte)(editStops.get(1).get(2) & 0xFF);
            landBlue=(byte)(editStops.get(1).get(3) & 0xFF);
            below = new FileNames.IntTriple(landRed, landGreen, landBlue);
        }
        for(int i = -500; i < 0; i++) {
            colorTable.add(below);
        }
        FileNames.IntTriple above = new FileNames.IntTriple((byte)0xFF,(byte)0xFF,(byte)0xFF);
        if (editStops.size() > 1) {
            landRed = (byte) (editStops.get(editStops.size()-1).get(1) & 0xFF);
            landGreen = (byte) (editStops.get(editStops.size()-1).get(2) & 0xFF);
            landBlue = (byte) (editStops.get(editStops.size()-1).get(3) & 0xFF);
            above = new FileNames.IntTriple(landRed, landGreen, landBlue);
        }
        // Adds 1000001 entries for altitudes 0..1000000 cm at indices 501..1000501.
        for(int i = 0; i <= 1000000; i++) {
            colorTable.add(above);
        }

        int fromIndex;
        int toIndex;
        int wDepth;
        int wTotal;
        // With two stops or fewer (the sea stop plus one), no segment is filled and only the
        // flat below and above colours remain.
        if (editStops.size() > 2) {
            for (int j = 1;j<editStops.size()-1;j++) {
                // Subtracting -500 and adding 1 places altitude alt at index alt+501, matching the
                // layout above.
                fromIndex = editStops.get(j).get(0) - -500+1;
                int k=j+1;
                toIndex = editStops.get(k).get(0) - -500+1;
                if(interpolate){
                    // Blends linearly between the stop colours. For the default stops {0: red 185}
                    // and {50: red 231}, altitude 10 is index 511 with wDepth 10 and wTotal 50,
                    // giving (185*40 + 231*10)/50 = 194. A shared end index is rewritten by the
                    // next segment with the same stop's colour.
                    for (int ip = fromIndex; ip <= toIndex; ip++) {
                        wTotal = toIndex - fromIndex;
                        wDepth = ip - fromIndex;
                        int red, green, blue;
                        if (wTotal != 0) {
                            red = (editStops.get(j).get(1) * (wTotal - wDepth) + editStops.get(k).get(1) * wDepth) / wTotal;
                            green = (editStops.get(j).get(2) * (wTotal - wDepth) + editStops.get(k).get(2) * wDepth) / wTotal;
                            blue = (editStops.get(j).get(3) * (wTotal - wDepth) + editStops.get(k).get(3) * wDepth) / wTotal;
                        } else {
                            red = editStops.get(j).get(1);
                            green = editStops.get(j).get(2);
                            blue = editStops.get(j).get(3);
                        }
                        // Indices outside 1..size-1, from stops below -500 or above 1000000, are
                        // skipped. A segment whose upper stop lies lower makes the loop run zero
                        // times.
                        if (ip >= 1 && ip < colorTable.size()) {
                            colorTable.set(ip, new FileNames.IntTriple((byte) (red & 0xFF), (byte) (green & 0xFF), (byte) (blue & 0xFF)));
                        }
                    }
                } else if(fromIndex!=toIndex) {
                    // Each index, both ends included, gets the lower stop's colour. The next
                    // segment then repaints the shared end, so only the last stop's own index
                    // keeps the colour of the stop before it.
                    for (int ip = fromIndex; ip <= toIndex; ip++) {
                        int vr = editStops.get(j).get(1);
                        int vg = editStops.get(j).get(2);
                        int vb = editStops.get(j).get(3);
                        if (ip >= 1 && ip < colorTable.size()) {
                            colorTable.set(ip, new FileNames.IntTriple((byte) (vr & 0xFF), (byte) (vg & 0xFF), (byte) (vb & 0xFF)));
                        }
                    }
                }
            }
        }
        lock.release();
    }

    /**
     * Builds the export text: a header line, then Sub, SeaArea, strength and type lines each
     * followed by a ";" line, then one AltitudeCM line per land stop. The stop {1000,166,166,166}
     * becomes "AltitudeCM1000=166,166,166". parsePalette reads this layout back, skipping the ";"
     * lines since they hold no '='.
     */
    byte[] encodePalette(int index){
        StringBuilder result = new StringBuilder();
        String textLine= "KASHMIRPALV002" + "\n;\n";
        int seaRed = palettes.get(index).cellPoints.get(0).get(1);
        int seaGreen = palettes.get(index).cellPoints.get(0).get(2);
        int seaBlue = palettes.get(index).cellPoints.get(0).get(3);
        textLine+="Sub=" + palettes.get(index).name + "\n;\n";
        textLine+="SeaArea=" + String.format(Locale.US,"%d,%d,%d",seaRed,seaGreen,seaBlue) + "\n;\n";
        // The palette's index field is written as strength and its important flag as type, the
        // same pairing that parsePalette uses when it builds a GuidePoint.
        textLine+="strength="+String.format(Locale.US,"%d",palettes.get(index).index) + "\n;\n";
        textLine+="type="+String.format(Locale.US,"%d",palettes.get(index).important?1:0) + "\n;\n";
        result.append(textLine);
        for(int i = 1; i < palettes.get(index).cellPoints.size(); i++) {
            int alt = palettes.get(index).cellPoints.get(i).get(0);

            int rv = palettes.get(index).cellPoints.get(i).get(1);
            int gv = palettes.get(index).cellPoints.get(i).get(2);
            int bv = palettes.get(index).cellPoints.get(i).get(3);
            textLine="AltitudeCM"+String.format(Locale.US,"%d",alt)+"="+String.format(Locale.US,"%d,%d,%d",rv,gv,bv)+"\n";
            result.append(textLine);
        }
        byte[]buffer;
        try{
            // When the SJIS charset is unavailable the method returns null, and exportPalette then
            // returns null.
            buffer=result.toString().getBytes("SJIS");
        } catch(Exception e){
            return null;
        }
        return buffer;
    }

    /**
     * Builds a GuidePoint from palette text read from uri, or from ins when uri is null. A header
     * line (kashmirpalette or kashmirpalv002, any case) must appear somewhere, along with at least
     * one land stop; otherwise the result is null. The sea stop starts as {0,152,197,252} until a
     * SeaArea line replaces it.
     */
    GuidePoint parsePalette(Context context, Uri uri, InputStream ins){
        ArrayList<ArrayList<Integer>> newPalette = new ArrayList<>();
        ArrayList<Integer> tableData;

        try {
            lock.acquire();
        }catch (InterruptedException e){
            return null;
        }

        newPalette.clear();

        tableData = new ArrayList<>();
        tableData.add(0);
        tableData.add(152);
        tableData.add(197);
        tableData.add(252);
        newPalette.add(tableData);

        // readStreamBytes takes no lock, so calling it while holding the permit is allowed.
        byte[] buffer=readStreamBytes(context,uri,ins);
        String lines="";
        if(buffer!=null){
            String sjisText="";
            String utf8Text="";
            try {
                sjisText=new String(buffer,"SJIS");
            } catch(Exception e){}
            try{
                utf8Text=new String(buffer, StandardCharsets.UTF_8);
            } catch(Exception e){}
            // the shorter decoding is used, UTF-8 on a tie
            if((sjisText.equals("")&&!utf8Text.equals(""))||
                    ((sjisText.equals("")||!utf8Text.equals(""))&&sjisText.length()>=utf8Text.length()))lines=utf8Text;
            else lines=sjisText;
        }

        // The character class splits at every '\r' and '\n'. The empty strings a CRLF leaves
        // have no '=' and are skipped.
        String[] textLines= lines.split("[\\r\\n]");

        boolean validTop=false;
        String name="";
        int strength=10;
        boolean type=true;
        try {
            for (int j = 0; j < textLines.length; j++) {
                String token = textLines[j];
                String leftAsI=token.toLowerCase();
                // The whole line must equal the header, so extra spaces on that line stop it from
                // counting.
                if(leftAsI.equals("kashmirpalette"))validTop =true;
                if(leftAsI.equals("kashmirpalv002"))validTop =true;
                // "Sub=a=b" splits into three parts and gives the name "a". "Sub=" splits into one
                // part, because trailing empty strings are dropped, so the line is skipped.
                String[] tokenArr = token.split("=");
                if(tokenArr.length>=2){
                    boolean comesOut;
                    int comesAs;
                    int altitude = 0;
                    String header = tokenArr[0].toLowerCase();
                    // comesOut marks a value to be read as a colour. comesAs -1 appends a stop,
                    // while 0 replaces the sea stop at index 0.
                    if(header.equals("sub")) {
                        comesOut = false;
                        comesAs = -1;
                        name = tokenArr[1];
                    } else if(header.equals("seaarea")) {
                        comesOut = true;
                        comesAs = 0;
                    } else {
                        // strength and type lines also set comesOut, but a value like "10" splits
                        // into fewer than three parts, so they add no stop.
                        comesOut = true;
                        comesAs = -1;
                        if(header.equals("strength")) {
                            strength = Integer.parseInt(tokenArr[1]);
                        } else if(header.equals("type")) {
                            type = (Integer.parseInt(tokenArr[1])==1);
                        } else {
                            // "AltitudeCM1000" splits into "Altitude" and "1000". The "CM"
                            // separator is case-sensitive, while "altitude" is compared in any
                            // case. A key that matches no form leaves altitude 0, so "foo=1,2,3"
                            // still adds a stop at 0.
                            String[] tokens = tokenArr[0].split("CM");
                            if (tokens.length >= 2) {
                                if (tokens[0].toLowerCase().equals("altitude")) {
                                    altitude = Integer.parseInt(tokens[tokens.length - 1]);
                                    // For example, AltitudeCM2000000 becomes a stop at 0.
                                    if (altitude < -500 || altitude > 1000000)
                                        altitude = 0;
                                }
                            } else {
                                // "level12" splits into "le" and "12", giving 1200 cm. Levels
                                // outside -5..10000 leave the altitude at 0.
                                tokens = tokenArr[0].split("vel");
                                if (tokens.length >= 2 && tokens[0].equals("le")) {
                                    int alti = Integer.parseInt(tokens[tokens.length - 1]);
                                    if (alti >= -5 && alti <= 10000) {
                                        altitude = alti*100;
                                    }
                                }
                            }
                        }
                    }

                    if(comesOut){
                        ArrayList<Integer> gp = new ArrayList<Integer>();
                        gp.add(0);
                        gp.add(0);
                        gp.add(0);
                        gp.add(0);
                        String[] color = tokenArr[1].split(",");

                        if(color.length>=3) {
                            // Stops are kept in file order without sorting, and buildColorTable's
                            // segments rely on that order rising.
                            gp.set(0, altitude);
                            gp.set(1, Integer.parseInt(color[0]));
                            gp.set(2, Integer.parseInt(color[1]));
                            gp.set(3, Integer.parseInt(color[2]));
                            if (comesAs == -1)
                                newPalette.add(gp);
                            else
                                newPalette.set(comesAs, gp);
                        }
                    }
                }

            }
            // The result takes the current time as its timestamp, type as its interpolate flag and
            // strength as its index.
            if(validTop && newPalette.size()>1) {
                Date date = new Date();
                long datesign=date.getTime();
                GuidePoint retVal=new GuidePoint(false,name,datesign,type,strength,newPalette);
                lock.release();
                return retVal;
            }
        } catch(Exception e){
            // A number that fails to parse, such as "strength=ten" or a colour part like "12a",
            // ends here with null.
            lock.release();
            return null;
        }

        lock.release();
        return null;
    }

    /**
     * Opens uri through the content resolver unless uri is null and ins is given; a non-null uri
     * always wins. It reads until end of stream into 10240-byte chunks, then joins them. Returns
     * null if nothing was read or the stream could not be opened, and closes the stream either
     * way.
     */
    byte[] readStreamBytes(Context context,Uri uri,InputStream ins) {
        if(uri==null&&ins!=null){
        } else {
            try {
                ins = context.getContentResolver().openInputStream(uri);
            } catch (Exception e) {
                return null;
            }
        }

        BufferedInputStream bis = new BufferedInputStream(ins);
        DataInputStream stream = new DataInputStream(bis);

        int totalBytes=0;
        ArrayList<byte[]> streamData = new ArrayList<>();
        try {
            int readBytes;
            do{
                streamData.add(new byte[10240]);
                int filled=0;
                // Each chunk is filled completely unless the stream ends, so every chunk but the
                // last is full, which the copy below relies on.
                do{
                    readBytes=stream.read(streamData.get(streamData.size() - 1),filled,10240-filled);
                    if(readBytes>0)filled+=readBytes;
                }while(readBytes >= 0 && filled < 10240);
                totalBytes+=filled;
            }while(readBytes >= 0);

        } catch(Exception e){
            e.printStackTrace();
        } finally{
            try{ stream.close(); }catch(Exception e){}
        }
        if(totalBytes <= 0) return null;
        byte[] res = new byte[totalBytes];
        int targPos=0;
        for(int j = 0; j< streamData.size(); j++) {
            // For 25000 bytes the chunks give 10240, 10240 and 4520. For exactly 20480, the extra
            // empty third chunk gives 0 and copies nothing.
            int ley = totalBytes-j*10240;
            if(ley > 10240) ley = 10240;
            for(int k = 0; k < ley; k++) {
                res[targPos++] = streamData.get(j)[k];
            }
        }
        return res;
    }

    /**
     * Returns the sea entry with channels as stored, so values above 127 come back negative.
     * buildColorTable must have run first.
     */
    FileNames.IntTriple sampleResColor(){
        return new FileNames.IntTriple(colorTable.get(0).first,colorTable.get(0).second,colorTable.get(0).third);
    }

    String getPaletteName(int index){
        if(index<0||index>=palettes.size())return "";
        return palettes.get(index).name;
    }

    /**
     * dpos is scaled by 100, so 12.345 becomes 1234 cm, which is index 1735. The cast truncates
     * toward zero, so -0.005 maps to the same index as 0. Values below -5 clamp to index 1, and
     * values past the end clamp to the last entry. Channels are masked back to 0..255.
     */
    FileNames.IntTriple getColor(double dpos){
        FileNames.IntTriple per = new FileNames.IntTriple(0,0,0);
        int index=(int)(dpos*100)+501;
        if(index<1||index>=colorTable.size()) {
            if(index<1)
                per=new FileNames.IntTriple(colorTable.get(1).first&0xFF,colorTable.get(1).second&0xFF,colorTable.get(1).third&0xFF);
            else
                per = new FileNames.IntTriple(colorTable.get(colorTable.size()-1).first&0xFF,colorTable.get(colorTable.size()-1).second&0xFF,colorTable.get(colorTable.size()-1).third&0xFF);
        } else
            per = new FileNames.IntTriple(colorTable.get(index).first&0xFF,colorTable.get(index).second&0xFF,colorTable.get(index).third&0xFF);
        return per;
    }

    /**
     * Points editStops at the first palette with this name, without copying, and takes its
     * interpolate flag. It does not rebuild the colour table, so buildColorTable must follow. When
     * no palette matches, the state is left unchanged and false is returned.
     */
    boolean selectPaletteByName(String name){
        boolean found = false;
        try {
            lock.acquire();
        }catch(InterruptedException e){
            return found;
        }
        for(int j = 0; j < palettes.size(); j++) {
            if(palettes.get(j).name.equals(name)) {
                editStops=palettes.get(j).cellPoints;
                interpolate=palettes.get(j).important;
                found = true;
                break;
            }
        }
        lock.release();
        return found;
    }

    /**
     * Takes no lock, so storePalette can call it while holding the permit.
     */
    int indexOfPalette(String name){
        for(int j=0;j<palettes.size();j++){
            if(palettes.get(j).name.equals(name)) return j;
        }
        return -1;
    }

    /**
     * Returns positions 0..1 with ARGB colours for a bar that runs from highAlt at position 0 down
     * to lowAlt at position 1. Each channel passes through gammaTable. The sea stop at index 0 is
     * skipped, and the chosen set needs at least one land stop.
     */
    FileNames.ArrayPair buildGradient(int lowAlt,int highAlt,int stopSet){
        ArrayList<Double> fracPos = new ArrayList<>();
        ArrayList<Integer> colorLevels = new ArrayList<>();
        ArrayList<Float> rvPos = new ArrayList<>();
        ArrayList<Integer> rvClr = new ArrayList<>();
        ArrayList<ArrayList<Integer>> stops;

        // stopSet picks the stops: 0 and unknown values use the default stops, 1 the preset, and 99
        // the stops being edited. Values 2 to 5 return fixed two-colour bars.
        switch (stopSet){
            case 0: stops=GuidePoint.toNestedList(defaultStops);
                break;
            case 1: stops=GuidePoint.toNestedList(presetStops);
                break;
            case 2: return new FileNames.ArrayPair(new float[]{(float)0.00,(float)1.00}, new int[]{Color.argb(255,224,224,224),Color.argb(255,74,115,254)});
            case 3: return new FileNames.ArrayPair(new float[]{(float)0.00,(float)1.00}, new int[]{Color.argb(255,224,224,224),Color.argb(255,67,233,76)});
            case 4: return new FileNames.ArrayPair(new float[]{(float)0.00,(float)1.00}, new int[]{Color.argb(255,224,224,224),Color.argb(255,0,0,0)});
            case 5: return new FileNames.ArrayPair(new float[]{(float)0.00,(float)1.00}, new int[]{Color.argb(255,224,224,224),Color.argb(255,2,167,0)});
            case 99: stops=editStops;
                break;
            default: stops=GuidePoint.toNestedList(defaultStops);
                break;
        }

        // colour at the lower end of the bar
        if(lowAlt<stops.get(1).get(0)) {
            fracPos.add(0.0);
            int red = stops.get(1).get(1);
            int green = stops.get(1).get(2);
            int blue = stops.get(1).get(3);
            colorLevels.add(Color.argb(255,gammaTable.get(red),gammaTable.get(green),gammaTable.get(blue)));
        }
        // ck is left at the segment holding lowAlt, so the inner-stop scan starts there.
        int ck = 1;
        while(true) {
            // If no segment holds lowAlt, ck restarts at 1 and the scan below begins with the first
            // land stop.
            if(ck >= stops.size()-1) {
                ck = 1;
                break;
            }
            // Blends the two stops around lowAlt. Between {50: red 231} and {100: red 205},
            // lowAlt=75 gives (231*25+205*25)/50 = 218.
            if(lowAlt>=stops.get(ck).get(0)&&lowAlt<=stops.get(ck+1).get(0)) {
                fracPos.add(0.0);
                int lo = stops.get(ck).get(0);
                int hi = stops.get(ck+1).get(0);
                int gap = hi-lo;
                int weightBelow = hi-lowAlt;
                int weightAbove = lowAlt-lo;
                int red = (stops.get(ck).get(1)*weightBelow + stops.get(ck+1).get(1)*weightAbove)/gap;
                int green = (stops.get(ck).get(2)*weightBelow + stops.get(ck+1).get(2)*weightAbove)/gap;
                int blue = (weightBelow*stops.get(ck).get(3) + weightAbove*stops.get(ck+1).get(3))/gap;
                colorLevels.add(Color.argb(255,gammaTable.get(red),gammaTable.get(green),gammaTable.get(blue)));
                break;
            }
            ck++;
        }

        // stops lying inside the bar
        int span = highAlt-lowAlt;
        if(span!=0) {
            // The scan stops before the last stop, which is handled only by the upper-end step.
            for(; ck < stops.size()-1; ck++) {
                if(stops.get(ck).get(0)>=lowAlt&&stops.get(ck).get(0)<=highAlt) {
                    int alt = stops.get(ck).get(0);
                    int red = stops.get(ck).get(1);
                    int green = stops.get(ck).get(2);
                    int blue = stops.get(ck).get(3);
                    // Gives each stop's position between lowAlt and highAlt as a fraction of the
                    // bar; with lowAlt=0 and highAlt=1000, a stop at 250 sits at 0.25. A zero span
                    // adds no inner stops.
                    fracPos.add((double)(alt-lowAlt)/span);
                    colorLevels.add(Color.argb(255,gammaTable.get(red),gammaTable.get(green),gammaTable.get(blue)));
                }
            }
        }

        // colour at the upper end of the bar
        int last = stops.size()-1;
        // Above the last stop the bar ends in the last stop's colour. Otherwise the colour at
        // highAlt is blended from the segment that holds it.
        if(highAlt<stops.get(last).get(0)) {
            for(int j = 1; j < stops.size()-1; j++) {
                int lo = stops.get(j).get(0);
                int hi = stops.get(j+1).get(0);
                if(highAlt>=lo&&highAlt<=hi) {
                    fracPos.add(1.0);
                    int gap = hi-lo;
                    int weightBelow = hi-highAlt;
                    int weightAbove = highAlt-lo;
                    int red = (stops.get(j).get(1)*weightBelow + stops.get(j+1).get(1)*weightAbove)/gap;
                    int green = (stops.get(j).get(2)*weightBelow + stops.get(j+1).get(2)*weightAbove)/gap;
                    int blue = (weightBelow*stops.get(j).get(3) + weightAbove*stops.get(j+1).get(3))/gap;
                    colorLevels.add(Color.argb(255,gammaTable.get(red),gammaTable.get(green),gammaTable.get(blue)));
                    break;
                }
            }
        } else {
            fracPos.add(1.0);
            int red = stops.get(last).get(1);
            int green = stops.get(last).get(2);
            int blue = stops.get(last).get(3);
            colorLevels.add(Color.argb(255,gammaTable.get(red),gammaTable.get(green),gammaTable.get(blue)));
        }

        // reversed so that the top of the bar comes first
        for(int k=0;k<fracPos.size();k++) {
            rvPos.add((float)(1.0-fracPos.get(fracPos.size()-1-k)));
            rvClr.add(colorLevels.get(fracPos.size()-1-k));
        }
        // The lists are copied into primitive arrays for FileNames.ArrayPair.
        float[] positions = new float[rvPos.size()];
        int[] colors = new int[rvClr.size()];
        for(int k=0;k<rvPos.size();k++)
            positions[k]=rvPos.get(k);
        for(int k=0;k<rvClr.size();k++)
            colors[k]=rvClr.get(k);
        return new FileNames.ArrayPair(positions,colors);
    }
}
