/*
 * Imports ground-overlay images from KMZ archives and exports them back as KMZ. Import extracts
 * the archive into a temporary kml folder and parses the first .kml file listed there with a pull
 * parser. The parser's start-tag, text and end-tag handlers drive a small state machine that fills
 * LayerInfo overlays into the TextRun at currentIndex. Each referenced image is then copied into a
 * new timestamp-keyed folder under the map directory; rotated images are re-saved as rotated PNGs,
 * and LatLonBox overlays get their bounds widened to enclose the rotated picture. Export writes a
 * doc.kml from a run's overlays, copies their images beside it and zips the folder. The parser
 * state, current overlay, document list and errorCode are instance fields that these calls read
 * and write in place.
 */
package com.cyratix.superdem;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.Log;
import android.util.Xml;
import android.widget.TextView;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedWriter;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.nio.channels.FileChannel;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

public class KmlLoader {
    // parser states while walking the KML tree
    private final int stateOverlay = 0;
    private final int stateLatLonBox = 10;
    private final int stateIcon = 11;
    private final int stateLatLonQuad = 12;
    private final int stateNone = 99;
    /**
     * Moves from stateNone to stateOverlay on a GroundOverlay start tag. Icon, LatLonBox and
     * gx:LatLonQuad start tags switch to their own states, and each of their end tags returns to
     * stateOverlay. Closing GroundOverlay while in stateOverlay stores the overlay and returns to
     * stateNone.
     */
    private int state = stateNone;
    /**
     * Names the element whose text is expected next. handleStartTag blanks it on every start tag,
     * so the initial value is replaced before any text is read.
     */
    private String currentTag = "emptytag";

    /**
     * Overlay being filled by the text handler. This same object is later appended to the run's
     * items, so a new instance is created at each GroundOverlay start to keep stored overlays from
     * being overwritten.
     */
    private LayerInfo currentOverlay;
    /**
     * Subfolder name under the app cache directory, returned as a path by getKmzCachePath.
     */
    private String cacheDirName = "kmz";
    /**
     * Set to 2 when copying an overlay image fails, to 4 when the archive cannot be extracted and
     * to 5 when it holds no .kml file; nothing here sets it back to 0.
     */
    public int errorCode = 0;
    /**
     * Absolute paths of the .kml files found by findKmlFiles in the extraction folder; only the
     * first is parsed.
     */
    ArrayList<String> kmlPaths = new ArrayList<>();
    /**
     * Accumulates the text of name elements read inside a GroundOverlay; it becomes the run label
     * when no name appeared outside overlays.
     */
    String documentName;
    public ArrayList<TextRun> documents = new ArrayList<>();
    /**
     * Points at the run being built in documents, or is -1 before any run is added and after
     * clearDocuments.
     */
    public int currentIndex = -1;
    /**
     * Optional progress target; when set, parseKml posts the count of end tags seen so far to it
     * on the main thread at every tenth end tag.
     */
    TextView statusView = null;

    MapStore model = null;

    public KmlLoader(MapStore model_in) {
        model = model_in;
        // Placeholder so the text handler always has a non-null overlay, even when Icon, LatLonBox
        // or gx:LatLonQuad elements are met outside any GroundOverlay.
        currentOverlay = new LayerInfo(new FileNames.DoublePair(0.0,0.0), new FileNames.DoublePair(0.0,0.0), "", 0, 0.0, false);
        documentName = "";
    }

    /**
     * Writes each listed path into a new archive at zipFile. A regular file goes in under its bare
     * name, a directory is added recursively with entry names relative to its parent, and paths
     * that do not exist are skipped. Returns true only if the stream closed without an
     * IOException; on failure the partial archive stays on disk. Example: /x/temp/kml/doc.kml
     * becomes entry doc.kml, and a folder /x/temp/kml/files holding a.png becomes files/a.png.
     */
    public static boolean zipFiles(ArrayList<String> _files, String zipFile)
    {
        final int buffer = 1024;
        boolean success = false;

        try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile)))
        {

            byte[] data = new byte[buffer];

            for (int i = 0; i < _files.size(); i++)
            {
                File file_ob = new File(_files.get(i));
                if (file_ob.exists()) {
                    if (!file_ob.isDirectory()) {
                        try (InputStream in = new FileInputStream(_files.get(i))) {
                        String label = file_ob.getName();
                        ZipEntry entry = new ZipEntry(label);
                        // Keeps the source file's modification time on the archive entry.
                        entry.setTime(file_ob.lastModified());
                        out.putNextEntry(entry);
                        int count;

                        while ((count = in.read(data)) != -1)
                        {
                            out.write(data, 0, count);
                        }

                        in.close();
                        }
                        out.closeEntry();
                    }
                    else {
                        // Starting the relative path at just the directory's own name keeps the
                        // absolute location out of the entry names.
                        addDirToZip(file_ob, new File(file_ob.getName()), data, out);
                    }
                }
            }
            out.close();
            success = true;
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        }
        catch (IOException e) {
            e.printStackTrace();
        }

        return success;
    }

    /**
     * Recurses through _dir_ob, naming each file entry by its path under _old_dir so nested
     * folders are rebuilt on extraction. Empty directories produce no entries, because only files
     * are written. The caller's _data buffer is reused for every copy.
     */
    private static void addDirToZip(File _dir_ob, File _old_dir, byte[] _data, ZipOutputStream _out) throws IOException {
        File list[] = _dir_ob.listFiles();
        for (File file : list) {
            if (file.isDirectory()) {
                addDirToZip(file, new File(_old_dir, file.getName()), _data, _out);
            } else {
                try (InputStream in = new FileInputStream(file.getAbsolutePath())) {
                String label = new File(_old_dir, file.getName()).toString();
                ZipEntry entry = new ZipEntry(label);
                entry.setTime(file.lastModified());
                Log.d("debug", "ZIP: "+label);
                _out.putNextEntry(entry);
                int count;

                while ((count = in.read(_data)) != -1)
                {
                    _out.write(_data, 0, count);
                }

                in.close();
                }
                _out.closeEntry();
            }
        }
    }

   /**
    * Copies everything readable from a content URI into destinationFile, overwriting it. Returns
    * false if the resolver cannot open the URI, yields no stream, or a read or write fails; in the
    * last case the destination may hold a partial copy.
    */
   public static boolean copyUriToFile(Uri sourceUri, File destinationFile) {
        // Open the input stream from the URI
        InputStream inputStream;

        try {
            inputStream = AppContext.getInstance().getContext().getContentResolver().openInputStream(sourceUri);
        }
        catch (Exception e) {
            return false;
        }

        if (inputStream == null) {
            return false;
        }

        byte[] buffer = new byte[4096];
        try {
            BufferedInputStream bin = new BufferedInputStream(inputStream);
            BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(destinationFile));

            int count;
            while ((count = bin.read(buffer)) != -1) {
                bout.write(buffer, 0, count);
            }

            bin.close();
            bout.close();
            inputStream.close();
            return true;
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }

    /**
     * Extracts by reading local entry headers in order with ZipInputStream, so it does not need
     * the central directory. Missing parent folders are created per entry. It stops and returns
     * false at the first entry that resolves outside destDir, leaving entries already written in
     * place; any other exception also yields false.
     */
    public static boolean extractZipStream(String zipFilePath, String destDir) {
        File f = new File(destDir);
        boolean ret = false;
        try (ZipInputStream zin = new ZipInputStream(new FileInputStream(zipFilePath))) {
            ZipEntry ze = null;
            while ((ze = zin.getNextEntry()) != null) {
                File ze_f =new File(destDir, ze.getName());
                // reject entries that would land outside the destination directory
                if(!ze_f.getCanonicalPath().startsWith(f.getCanonicalPath() + File.separator)){
                    // Example: with destDir /d/kml, an entry named ../x.png resolves to /d/x.png,
                    // which lacks the prefix /d/kml/ and is rejected. The appended separator also
                    // stops /d/kml2/... from passing the prefix test.
                    return false;
                }
                File par = ze_f.getParentFile();
                if(par != null && !par.exists()) {
                    par.mkdirs();
                }
                if (ze.isDirectory()) {
                    ze_f.mkdir();
                } else {
                    // A file entry whose path already exists as a directory is skipped rather than
                    // written.
                    if (!ze_f.isDirectory()) {
                        BufferedOutputStream bout = new BufferedOutputStream(new FileOutputStream(ze_f.getAbsoluteFile()));
                        byte[] buffer = new byte[1024];

                        while (true) {
                            int count = zin.read(buffer);
                            if (count == -1) {
                                break;
                            }
                            bout.write(buffer, 0, count);
                        }
                        zin.closeEntry();
                        bout.close();
                    }
                }
            }
            ret = true;
        } catch(Exception e) {
            e.printStackTrace();
        }
        return ret;
    }

    /**
     * Streams the .kml at uri through an XmlPullParser, passing each start tag, the text directly
     * after it and each end tag to the handlers, which fill the run at currentIndex; that run must
     * already exist. After the document ends, it settles the run label and copies the overlay
     * images out of the temp folder. Returns false if the URI cannot be opened, the XML is
     * malformed, reading fails or the image copy fails.
     */
    private boolean parseKml(Uri uri) {
        // Open the input stream from the URI
        InputStream inputStream;
        BufferedInputStream bin;

        try {
            inputStream = AppContext.getInstance().getContext().getContentResolver().openInputStream(uri);
        }
        catch (Exception e) {
            return false;
        }

        if (inputStream == null) {
            return false;
        }

        bin = new BufferedInputStream(inputStream);

        // Clears the parser state and the overlay names left from an earlier import; the run's
        // items are not touched.
        resetState();
        XmlPullParser parser = Xml.newPullParser();
        try {
            parser.setInput(bin, "UTF-8");
            int eventType = parser.getEventType();
            int ct = 0;
            while (eventType != XmlPullParser.END_DOCUMENT) {
                if (eventType == XmlPullParser.START_TAG) {
                    // Prefixed names are rebuilt as prefix:name, so a prefixed element such as
                    // gx:LatLonQuad reaches the handlers as gx:latlonquad after lowercasing.
                    String tagName;
                    if (parser.getPrefix() != null) {
                        tagName = parser.getPrefix()+":";
                        tagName = tagName + parser.getName();
                    }
                    else {
                        tagName = parser.getName();
                    }
                    handleStartTag(tagName);
                    // Only text that immediately follows a start tag is passed on. Text after a
                    // child's end tag falls to the else branch below and is skipped, so mixed
                    // content is never read.
                    eventType = parser.next();
                    if (eventType == XmlPullParser.TEXT) {
                        handleText(parser.getText());
                    }
                }
                else if (eventType == XmlPullParser.END_TAG) {
                    String tagName;

                    if (parser.getPrefix() != null) {
                        tagName = parser.getPrefix() + ":";
                        tagName = tagName + parser.getName();
                    }
                    else {
                        tagName = parser.getName();
                    }
                    handleEndTag(tagName);
                    eventType = parser.next();
                    // ct counts end tags. It is copied into the effectively final count because
                    // the posted Runnable runs later on the main thread, and Android views may
                    // only be updated from that thread.
                    ct++;
                    if (statusView != null && ((ct % 10) == 0)) {
                        Handler mainHandler = new Handler(Looper.getMainLooper());
                        int count = ct;
                        Runnable myRunnable = new Runnable() {
                            @Override
                            public void run() {
                                statusView.setText(String.format(Locale.US, "%d", count));
                            }
                        };
                        mainHandler.post(myRunnable);
                    }
                }
                else {
                    eventType = parser.next();
                }
            }
            // The label falls back in this order: names read outside any overlay, then the
            // concatenated overlay names, then the .kml file's last path segment. Example: a
            // Document named Map holding a Folder named Set gives MapSet, because every name
            // outside a GroundOverlay is appended.
            if (documents.get(currentIndex).label.equals("")) {
                if (!documentName.equals("")) {
                    documents.get(currentIndex).label = documentName;
                }
                else {
                    documents.get(currentIndex).label = uri.getLastPathSegment();
                }
            }
            // Must run before importKml deletes temp/kml, because the images are copied from
            // there.
            if (!saveOverlayFiles()) {
                return false;
            }
            bin.close();
            inputStream.close();
        }
        catch (IOException e) {
            e.printStackTrace();
            return false;
        }
        catch (XmlPullParserException e) {
            e.printStackTrace();
            return false;
        }
        finally {
            try {
                bin.close();
            }
            catch (IOException e) {
                e.printStackTrace();
            }
        }
        return true;
    }

    /**
     * Extracts with ZipFile, which reads the central directory and opens each entry by random
     * access; destinationPath is created first if needed. Returns false when the archive cannot be
     * opened, when an entry resolves outside the destination (entries already written stay), or on
     * any other exception. Returns true once every entry is written.
     */
    public static boolean extractZipFile( final String inputZip, final String destinationPath)  {
        boolean ok = false;
        File dest_path = new File(destinationPath);
        if (!dest_path.exists()) {
            dest_path.mkdirs();
        }
        try {
            ZipFile zipFile;
            Enumeration zipEnum;
            try {
                zipFile = new ZipFile(inputZip);
                zipEnum = zipFile.entries();
            } catch (Exception e) {
                e.printStackTrace();
                return false;
            }

            // The resource statement closes the ZipFile on every exit, including the early return
            // below.
            try (ZipFile zf = zipFile) {
            while (zipEnum.hasMoreElements()) {
                ZipEntry zip_entry = (ZipEntry) zipEnum.nextElement();
                final File entry_file = new File(dest_path,zip_entry.getName());
                // reject entries that would land outside the destination directory
                if (!entry_file.getCanonicalPath().startsWith(dest_path.getCanonicalPath() + File.separator)) {
                    return ok;
                }

                if (zip_entry.isDirectory()) {
                    entry_file.mkdirs();
                } else {
                    // Archives need not hold entries for folders, so each file's parent is created
                    // on demand.
                    final File file_parent = entry_file.getParentFile();
                    if (!file_parent.exists()) {
                        file_parent.mkdirs();
                    }
                    try (InputStream ins = zipFile.getInputStream(zip_entry)) {
                        try (FileOutputStream outs = new FileOutputStream(entry_file)) {
                            byte[] buffer = new byte[1024];
                            int len;
                            while ((len = ins.read(buffer)) > 0) {
                                outs.write(buffer, 0, len);
                            }
                        }
                    }
                }
            }
            ok = true;
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return ok;
    }

    /**
     * Moves the current run's images into a folder of their own. It picks a fresh key, copies each
     * item's file from temp/kml to mapDirName/key with the label as its relative path, and reports
     * each saved file to fileSync. An item with a non-zero rotation, held in scale, is re-encoded
     * as a rotated PNG. On the first copy failure it sets errorCode to 2, empties the run's items
     * and returns false; the key folder and any files copied before that remain.
     */
    boolean saveOverlayFiles() {
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy'-'MM'-'dd'-'HH'-'mm'-'ss", Locale.US);
        // The key is o plus the current time in the Asia/Tokyo zone, down to seconds, so two
        // imports in the same second collide. The loop below then appends -1, -2 and so on until
        // no file of that name exists. Each retry reads the clock again, so the time part can also
        // advance.
        sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));

        documents.get(currentIndex).key = "o"+sdf.format(new Date());
        File check = FileNames.getFilesFile(model.mapDirName, documents.get(currentIndex).key);
        int index = 1;
        while (check.exists()) {
            documents.get(currentIndex).key = "o" + sdf.format(new Date())+"-"+String.format(Locale.US,"%d",index);
            check = FileNames.getFilesFile(model.mapDirName, documents.get(currentIndex).key);
            index++;
        }
        FileNames.ensureNestedFilesDir(model.mapDirName, documents.get(currentIndex).key);
        for (int i = 0; i < documents.get(currentIndex).items.size(); i++) {
            File destination;
            File source = FileNames.getNestedFilesFile("temp", "kml", documents.get(currentIndex).items.get(i).label);
            destination = FileNames.getNestedFilesFile(model.mapDirName, documents.get(currentIndex).key, documents.get(currentIndex).items.get(i).label);
            try {
                // Labels come from href text in the KML, so a label such as ../../x would resolve
                // outside temp/kml or the key folder. Both canonical paths must start with their
                // folder plus a separator, or the item fails the same way as a copy error.
                if (!isWithinDir(FileNames.getFilesFile("temp", "kml"), source) ||
                        !isWithinDir(FileNames.getFilesFile(model.mapDirName, documents.get(currentIndex).key), destination)) {
                    throw new IOException("overlay path outside its folder: " + documents.get(currentIndex).items.get(i).label);
                }
                // Labels may contain subfolders, so the destination's parent directory is prepared
                // before the copy.
                FileNames.ensureParentDir(destination.getAbsolutePath());
                try (FileChannel in_channel = new FileInputStream(source).getChannel();
                     FileChannel out_channel = new FileOutputStream(destination).getChannel()) {
                    in_channel.transferTo(0, in_channel.size(), out_channel);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
                errorCode = 2;
                for (int j = documents.get(currentIndex).items.size() - 1; j >= 0; j--) {
                    documents.get(currentIndex).items.remove(j);
                }
                if (i != 0) {
                    model.app.fileSync.onLocalFileChanged(destination);
                }
                return false;
            }
            // A rotation of exactly 0 leaves the copied file and the bounds untouched. Otherwise
            // the image is decoded and rotated; if it does not decode, the copy is kept as is.
            if (documents.get(currentIndex).items.get(i).scale != 0.0) {
                Bitmap bm = loadRotatedBitmap(destination, documents.get(currentIndex).items.get(i).scale);
                if (bm != null) {
                    // Rotation leaves transparent corners, which JPEG has no alpha channel to
                    // hold, so JPEG labels are renamed to .png and the copied JPEG is deleted.
                    // Only the exact spellings .jpg, .jpeg, .JPG and .JPEG are replaced. The new
                    // label is what buildDocument later writes as href.
                    if (documents.get(currentIndex).items.get(i).label.toUpperCase().contains(".JPG") ||
                            documents.get(currentIndex).items.get(i).label.toUpperCase().contains(".JPEG")) {
                        documents.get(currentIndex).items.get(i).label = documents.get(currentIndex).items.get(i).label.replace(".jpg", ".png");
                        documents.get(currentIndex).items.get(i).label = documents.get(currentIndex).items.get(i).label.replace(".jpeg", ".png");
                        documents.get(currentIndex).items.get(i).label = documents.get(currentIndex).items.get(i).label.replace(".JPG", ".png");
                        documents.get(currentIndex).items.get(i).label = documents.get(currentIndex).items.get(i).label.replace(".JPEG", ".png");
                        destination.delete();
                        destination = FileNames.getNestedFilesFile(model.mapDirName, documents.get(currentIndex).key, documents.get(currentIndex).items.get(i).label);
                    }
                    saveBitmapAsPng(destination, bm);
                    // visible is set only by the gx:LatLonQuad branch, whose box already encloses
                    // all four given corners. LatLonBox overlays instead get their box widened to
                    // enclose the rotated image.
                    if (!documents.get(currentIndex).items.get(i).visible) {
                        FileNames.PairOfPairs bounds = computeBounds(documents.get(currentIndex).items.get(i).from, documents.get(currentIndex).items.get(i).to, documents.get(currentIndex).items.get(i).scale);
                        documents.get(currentIndex).items.get(i).from = bounds.first;
                        documents.get(currentIndex).items.get(i).to = bounds.second;
                    }
                }
            }
            // Reports the final file, which is the .png when a JPEG was replaced.
            model.app.fileSync.onLocalFileChanged(destination);
        }
        return true;
    }

    /**
     * Canonical paths resolve .. and symbolic links before the prefix test. The added separator
     * keeps a sibling such as kml2 from matching base kml, and the base itself does not count as
     * within.
     */
    private static boolean isWithinDir(File _base, File _file) throws IOException {
        return _file.getCanonicalPath().startsWith(_base.getCanonicalPath() + File.separator);
    }

    /**
     * Deletes each listed path that exists. Failures are ignored, and File.delete does not remove
     * a non-empty directory.
     */
    void deleteFiles(ArrayList<String> _files_in) {
        for (int i=0; i< _files_in.size(); i++) {
            File file_ob = new File(_files_in.get(i));
            if (file_ob.exists()) {
                file_ob.delete();
            }
        }
    }

    /**
     * Labels are written XML-escaped, both as overlay names and as href. drawOrder is always 50,
     * whatever the stored zoom. Locale.US keeps '.' as the decimal separator, and coordinates are
     * written to ten decimals.
     */
    String buildDocument(TextRun _run) {
        // No rotation element is written; rotated overlays were already saved as rotated images,
        // with a box that encloses them.
        String output = "";
        output =  output + "<Document>\n";
        output =  output + "<name>";
        output =  output + TextUtils.htmlEncode(_run.label);
        output =  output + "</name>\n";
        for (int i = 0; i < _run.items.size(); i++) {
            output =  output + "<GroundOverlay>\n";
            output =  output + "<name>";
            output =  output + TextUtils.htmlEncode(_run.items.get(i).label);
            output =  output + "</name>\n";
            output =  output + "<drawOrder>";
            output =  output + String.format(Locale.US, "%d", 50);
            output =  output + "</drawOrder>\n";
            output =  output + "<Icon>\n<href>";
            output =  output + TextUtils.htmlEncode(_run.items.get(i).label);
            output =  output + "</href>\n</Icon>\n";
            output =  output + "<LatLonBox>\n";
            // to holds (north latitude, east longitude) and from holds (south latitude, west
            // longitude), the same layout the LatLonBox reader fills.
            output =  output + "<north>";
            output =  output + String.format(Locale.US,"%.10f", _run.items.get(i).to.first);
            output =  output + "</north>\n";
            output =  output + "<south>";
            output =  output + String.format(Locale.US,"%.10f", _run.items.get(i).from.first);
            output =  output + "</south>\n";
            output =  output + "<east>";
            output =  output + String.format(Locale.US,"%.10f", _run.items.get(i).to.second);
            output =  output + "</east>\n";
            output =  output + "<west>";
            output =  output + String.format(Locale.US,"%.10f", _run.items.get(i).from.second);
            output =  output + "</west>\n";
            output =  output + "</LatLonBox>\n";
            output =  output + "</GroundOverlay>\n";
        }
        output =  output + "</Document>\n";
        return output;
    }

    /**
     * Only the path is returned; the folder is not created here.
     */
    String getKmzCachePath() {
        File cache_folder = new File(AppContext.getInstance().getContext().getCacheDir(), cacheDirName);
        return cache_folder.getAbsolutePath();
    }

    /**
     * Replaces kmlPaths with the regular files directly inside _path whose lowercased name
     * contains .kml anywhere. Subfolders are not searched, and the order follows File.listFiles,
     * which is unspecified. A missing or unreadable folder leaves the list empty.
     */
    void findKmlFiles(String _path) {
        kmlPaths.clear();
        File dir = new File(_path);

        File[] list =  dir.listFiles();
        if (list == null) {
            return;
        }
        for (int i = 0; i < list.length; i++) {
            if (!list[i].isDirectory()) {
                if (list[i].getName().toLowerCase().contains(".kml")) {
                    kmlPaths.add(list[i].getAbsolutePath());
                }
            }
        }

    }
    /**
     * Projects both points into a local plane referenced at _from. It returns the atan2 of the
     * first-component difference over the negated third-component difference, in degrees from -180
     * to 180. Example: a first difference of 1 and a third difference of -1 give atan2(1, 1) = 45.
     */
    double bearingBetween(FileNames.DoublePair _from, FileNames.DoublePair _to) {
        GeoCalculator geo = new GeoCalculator();
        geo.setReference(_from.first, _from.second, 0.0);
        FileNames.DoubleTriple from_enu = geo.geodeticToEnu(_from.first, _from.second, 0.0);
        FileNames.DoubleTriple to_enu = geo.geodeticToEnu(_to.first, _to.second, 0.0);
        double y = to_enu.first - from_enu.first;
        double x = -to_enu.third + from_enu.third;
        double bearing = Math.atan2(y, x) * 180 / Math.PI;
        return bearing;
    }

    /**
     * Adds an empty run and makes it current before extraction, since parsing writes into
     * documents.get(currentIndex). The URI's path is opened as a local archive file. On extraction
     * failure the run is dropped and errorCode becomes 4; with no .kml file errorCode becomes 5.
     * Otherwise the first .kml is parsed, temp/kml is deleted, and the run is dropped if parsing
     * failed. Returns whether the run was kept.
     */
    boolean importKml(Uri uri) {
        File temp_folder = FileNames.getFilesFile("temp", "kml");
        TextRun textRun = new TextRun(false,"", "", new Date().getTime(), 100, false);
        documents.add(textRun);
        currentIndex = documents.size()-1;

        String filepath = uri.getPath();
        boolean ok = extractZipFile(filepath, temp_folder.getAbsolutePath());
        // fall back to stream extraction when the archive cannot be opened as a ZipFile
        if (!ok) {
            ok = extractZipStream(filepath, temp_folder.getAbsolutePath());
        }
        if (ok) {
            findKmlFiles(temp_folder.getAbsolutePath());
            if (kmlPaths.size() == 0) {
                errorCode = 5;
                documents.remove(currentIndex);
                temp_folder.delete();
                return false;
            }
            Uri fileUri = Uri.fromFile(new File(kmlPaths.get(0)));
            ok = parseKml(fileUri);
            FileNames.deleteFilesEntry("temp", "kml");
            if (!ok) {
                documents.remove(currentIndex);
            }
        }
        else {
            documents.remove(currentIndex);
            currentIndex = documents.size()-1;
            FileNames.deleteFilesEntry("temp", "kml");
            errorCode = 4;
            return false;
        }
        return ok;
    }
    
    /**
     * Called at the start of each parse. currentTag is blanked by the next start tag and
     * currentOverlay is replaced at the next GroundOverlay start.
     */
    void resetState() {
        state = stateNone;
        documentName = "";
    }

    /**
     * Forgets all imported runs; the files saved under their keys stay on disk.
     */
    void clearDocuments() {
        documents.clear();
        currentIndex = -1;
    }
    /**
     * Only the end tag matching the current nested state changes it; other end tags, including
     * those of unrecognised children, are ignored. The overlay is appended to the current run only
     * when GroundOverlay closes in stateOverlay, so one overlay is stored per GroundOverlay
     * element whose nested elements all closed.
     */
    void handleEndTag(String _tag) {
        String tag = _tag.toLowerCase();
        switch (state) {
            case stateLatLonBox:
                switch (tag) {
                    case "latlonbox":
                        state = stateOverlay;
                        break;
                }
                break;
            case stateIcon:
                switch (tag) {
                    case "icon":
                        state = stateOverlay;
                        break;
                }
                break;
            case stateLatLonQuad:
                switch (tag) {
                    case "gx:latlonquad":
                        state = stateOverlay;
                        break;
                }
                break;
            case stateOverlay:
                switch (tag) {
                    case "groundoverlay" :
                        documents.get(currentIndex).items.add(currentOverlay);
                        state = stateNone;
                        break;
                }
                break;
        }
    }

    /**
     * Tags are compared in lower case, so LatLonBox and latlonbox both match. currentTag is
     * blanked on every start tag so that the text of an unlisted element, such as a description,
     * is not routed to the field of the previous one. Listed leaf tags only set currentTag, and
     * tags that change state leave it blank.
     */
    void handleStartTag(String _tag) {
        Log.d("debug", _tag);
        currentTag = "";
        String tag = _tag.toLowerCase();
        switch (tag) {
            case "name":    // could be either document or groundoverlay
            case "draworder":
            case "href":
            case "north":
            case "south":
            case "east":
            case "west":
            case "rotation":
            case "coordinates":
                currentTag = tag;
                break;
            case "gx:latlonquad":
                state = stateLatLonQuad;
                break;
            case "groundoverlay":
                state = stateOverlay;
                currentOverlay = new LayerInfo(new FileNames.DoublePair(0.0, 0.0), new FileNames.DoublePair(0.0, 0.0), "", 0, 0.0, false);
                break;
            case "icon":
                state = stateIcon;
                break;
            case "latlonbox":
                state = stateLatLonBox;
                break;
        }
    }

    /**
     * Dispatches on the state first and the tag second, so the same tag means different things by
     * context: a name outside an overlay goes to the run label, and one inside an overlay goes to
     * documentName. Text that is exactly a newline is ignored. Other whitespace only matters when
     * the current tag is one of the listed ones. Numbers that do not parse are logged and leave
     * the field unchanged.
     */
    void handleText(String text) {
        if (text.equals("\n")) {
            return;
        }
        double a,b;
        String tag = currentTag.toLowerCase();
        switch (state) {
            case stateLatLonQuad:
                switch (tag) {
                    case "coordinates":
                        // "lon,lat" tuples separated by whitespace
                        Pattern p_tab = Pattern.compile("[ \t\n]+");
                        // Leading whitespace yields an empty first token. That token has fewer
                        // than two comma parts and is skipped below, although it still counts
                        // toward the length check.
                        String[] compass = p_tab.split(text, 0);
                        FileNames.DoublePair [] gp = {new FileNames.DoublePair(0.0,0.0),
                                new FileNames.DoublePair(0.0,0.0),
                                new FileNames.DoublePair(0.0,0.0),
                                new FileNames.DoublePair(0.0,0.0)};
                        // Fewer than four tokens leaves the overlay's bounds and rotation
                        // unchanged.
                        if (compass.length >= 4) {
                            int count = 0;
                            for (int ky = 0; ky < compass.length; ky++) {
                                Pattern p_comma = Pattern.compile("[,]+");
                                String[] direction = p_comma.split(compass[ky], 0);
                                if (direction.length >= 2) {
                                    try {
                                        // KML writes longitude first, so direction[0] goes to
                                        // second and direction[1] to first; a third altitude part
                                        // is ignored. Example: 139.7,35.6,0 gives first 35.6 and
                                        // second 139.7.
                                        gp[count].second = Double.parseDouble(direction[0]);
                                    }
                                    catch (Exception ne) {
                                        ne.printStackTrace();
                                    }
                                    try {
                                        gp[count].first = Double.parseDouble(direction[1]);
                                    }
                                    catch (Exception le) {
                                        le.printStackTrace();
                                    }
                                    count++;
                                }
                            }
                            // a and b track the largest and smallest first values (latitudes), and
                            // c and d the largest and smallest second values (longitudes), over
                            // the four stored tuples. Example: latitudes 35.0, 35.1, 35.2 and
                            // 35.05 give a 35.2 and b 35.0.
                            a = gp[0].first;
                            b = gp[0].first;
                            double c = gp[0].second;
                            double d = gp[0].second;
                            for (int ky = 1; ky < 4; ky++) {
                                if (a < gp[ky].first) {
                                    a = gp[ky].first;
                                }
                                if (b > gp[ky].first) {
                                    b = gp[ky].first;
                                }
                                if (c < gp[ky].second) {
                                    c = gp[ky].second;
                                }
                                if (d > gp[ky].second) {
                                    d = gp[ky].second;
                                }
                            }

                            currentOverlay.to.first = a;
                            currentOverlay.to.second = c;
                            currentOverlay.from.first = b;
                            currentOverlay.from.second = d;

                            // The rotation is the negated bearing from the first corner to the
                            // fourth. KML lists quad corners counter-clockwise from the
                            // lower-left, so these two corners span the left edge.
                            currentOverlay.scale = -bearingBetween(gp[0], gp[3]);
                            currentOverlay.visible = true;
                        }
                        break;
                }
                break;
            case stateLatLonBox:
                switch (tag) {
                    // north and east fill to, and south and west fill from.
                    case "north":
                        try {
                            currentOverlay.to.first = Double.parseDouble(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "south":
                        try {
                            currentOverlay.from.first = Double.parseDouble(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "east":
                        try {
                            currentOverlay.to.second = Double.parseDouble(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    case "west":
                        try {
                            currentOverlay.from.second = Double.parseDouble(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                    // The rotation is stored in scale, where saveOverlayFiles reads it to rotate
                    // the image.
                    case "rotation":
                        try {
                            currentOverlay.scale = Double.parseDouble(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;

            case stateIcon:
                switch (tag) {
                    case "href":
                        // Appended rather than assigned, so several href elements reaching the
                        // same overlay concatenate.
                        currentOverlay.label = currentOverlay.label + text;
                        break;
                }
                break;
            case stateNone:
                switch (tag) {
                    case "name":
                        // Every name met in stateNone is appended, including Folder or Placemark
                        // names outside overlays.
                        documents.get(currentIndex).label = documents.get(currentIndex).label + text;
                        break;
                }
                break;
            case stateOverlay:
                switch (tag) {
                    case "name":
                        documentName = documentName + text;
                        break;
                    case "draworder":
                        try {
                            // drawOrder is kept in zoom; text that is not an integer leaves it
                            // unchanged.
                            currentOverlay.zoom = Integer.parseInt(text);
                        }
                        catch (Exception e) {
                            e.printStackTrace();
                        }
                        break;
                }
                break;
        }
    }

    /**
     * createBitmap with a rotation matrix returns a new bitmap sized to the rotated bounds, with
     * filtering on. hasAlpha is set so the uncovered corners stay transparent when the bitmap is
     * written as PNG. Example: a 100x50 image rotated by 90 becomes 50x100.
     */
    Bitmap rotateBitmap(Bitmap _bm, float _angle) {
        int width = _bm.getWidth();
        int height = _bm.getHeight();
        Matrix matrix = new Matrix();
        matrix.setRotate(_angle);
        Bitmap rotated = Bitmap.createBitmap(_bm, 0, 0, width, height, matrix, true);
        rotated.setHasAlpha(true);
        return rotated;
    }

    /**
     * Reads the file into a buffer of its length with a single read call, ignoring read errors,
     * then decodes it. Returns null when the file cannot be opened or the bytes do not decode. The
     * angle is negated because KML rotations run counter-clockwise, while a positive Matrix
     * rotation turns clockwise on screen.
     */
    Bitmap loadRotatedBitmap(File _file, double _angle) {
        int size = (int)_file.length();
        FileInputStream bis;
        BufferedInputStream bin;
        try {
            bis = new FileInputStream(_file);
        }
        catch (Exception e) {
            return null;
        }
        bin = new BufferedInputStream(bis);
        DataInputStream din = new DataInputStream(bin);
        byte[] contents = new byte[size];
        try {
            int offset = 0;
            din.read(contents, offset, size);
            bin.close();
        }
        catch (Exception e)
        {
        }
        finally {
            try {
                bin.close();
            }
            catch (Exception e) {}
        }
        Bitmap bitmap = BitmapFactory.decodeByteArray(contents, 0, contents.length);
        if (bitmap != null) {
            bitmap = rotateBitmap(bitmap, -(float) _angle);
        }

        return bitmap;
    }

    /**
     * The corners are projected to a plane centred on the box midpoint. All four are rotated by
     * _scale degrees about that centre, and the box enclosing them is converted back. The first
     * point returned is built from (min x, max y) and the second from (max x, min y). The caller
     * stores them as from (south-west) and to (north-east).
     */
    FileNames.PairOfPairs computeBounds(FileNames.DoublePair _a, FileNames.DoublePair _b, double _scale) {
        GeoCalculator geo = new GeoCalculator();
        FileNames.PairOfPairs ret;
        FileNames.DoubleTriple corner1, corner2;
        FileNames.DoublePair center;
        // The reference point is the box centre, so the projected corners are offsets from it and
        // rotatePoint turns them about the centre.
        center = new FileNames.DoublePair( (_a.first + _b.first) / 2.0, (_a.second + _b.second) / 2.0);
        geo.setReference(center.first, center.second, 0.0);
        corner1 = geo.geodeticToEnu(_a.first, _a.second, 0.0);
        corner2 = geo.geodeticToEnu(_b.first, _b.second, 0.0);
        // rotate all four corners and take the enclosing box
        PointF [] entire_utm = new PointF[4];
        entire_utm[0] = rotatePoint(new PointF((float)corner1.first, (float)corner2.third), _scale);
        entire_utm[1] = rotatePoint(new PointF((float)corner2.first, (float)corner2.third), _scale);
        entire_utm[2] = rotatePoint(new PointF((float)corner1.first, (float)corner1.third), _scale);
        entire_utm[3] = rotatePoint(new PointF((float)corner2.first, (float)corner1.third), _scale);
        // Example: corners at (-1,-1) and (1,1) rotated by 45 land at (0,±1.414) and (±1.414,0),
        // so the enclosing box grows to ±1.414 on both axes.
        float x1 = entire_utm[0].x;
        float x2 = entire_utm[0].x;
        float y1 = entire_utm[0].y;
        float y2 = entire_utm[0].y;
        for (int i = 1; i < 4; i++) {
            if (x1 > entire_utm[i].x) {
                x1 = entire_utm[i].x;
            }
            if (x2 < entire_utm[i].x) {
                x2 = entire_utm[i].x;
            }
            if (y1 > entire_utm[i].y) {
                y1 = entire_utm[i].y;
            }
            if (y2 < entire_utm[i].y) {
                y2 = entire_utm[i].y;
            }
        }
        corner1 = geo.enuToGeodetic(x1, 0.0, y2);
        corner2 = geo.enuToGeodetic(x2, 0.0, y1);
        ret = new FileNames.PairOfPairs(new FileNames.DoublePair(corner1.first, corner1.second), new FileNames.DoublePair(corner2.first, corner2.second));
        return ret;
    }

    /**
     * Rotates a point about the origin by _scal degrees, counter-clockwise when y points up.
     * Example: (1, 0) rotated by 90 gives about (0, 1).
     */
    PointF rotatePoint(PointF _pt, double _scal) {
        double angle = _scal * Math.PI / 180.0;
        double new_x = _pt.x * Math.cos(angle) - _pt.y * Math.sin(angle);
        double new_y = _pt.x * Math.sin(angle) + _pt.y * Math.cos(angle);
        return new PointF((float)new_x, (float)new_y);
    }

    /**
     * Replaces _file with a PNG encoding of _bm; the quality value is ignored for PNG, which is
     * lossless. Open, encode and write failures are all swallowed, so a missing or short file is
     * the only sign that the save failed.
     */
    void saveBitmapAsPng(File _file, Bitmap _bm) {
        if (_file.exists()) {
            _file.delete();
        }
        FileOutputStream fos;
        BufferedOutputStream bos;
        try {
            fos = new FileOutputStream(_file);
        }
        catch (Exception e) {
            return;
        }
        bos = new BufferedOutputStream(fos);
        DataOutputStream dos = new DataOutputStream(bos);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            _bm.compress(Bitmap.CompressFormat.PNG, 100, bytes);
            byte[] contents = bytes.toByteArray();
            dos.write(contents, 0, contents.length);
        }
        catch (Exception e1) {
        }
        finally {
            try {
                dos.flush();
            }
            catch (Exception e2) {
            }
            try {
                dos.close();
            }
            catch (Exception e2) {
            }
        }
    }

    /**
     * Rebuilds temp/kml from scratch, writes doc.kml there, copies each overlay image from
     * mapDirName/_trun.key under its label, and zips everything at the folder's top level into
     * _path/_file. Returns null when the old folder cannot be cleared or doc.kml cannot be opened.
     * Returns a false result on a write or zip failure, and true with the archive's absolute path
     * on success.
     */
    FileNames.StringResult exportKmz(String _file, String _path, TextRun _trun) {
        boolean ok = false;
        File target_file = new File(_path, _file);
        ArrayList<String> filenames = new ArrayList<>();
        File dir = FileNames.getFilesFile("temp", "kml");
        if (dir.exists()) {
            try {
                // Clearing first keeps files left from an import or an earlier export out of the
                // new archive.
                FileNames.deletePath(dir.getAbsolutePath());
            }
            catch (Exception e) {
                return null;
            }
        }
        FileNames.ensureNestedFilesDir("temp", "kml");
        String contents[] = new String[1];
        File docfile = FileNames.getNestedFilesFile("temp", "kml", "doc.kml");
        if (docfile.exists()) {
            docfile.delete();
        }
        contents[0] =  "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n";
        contents[0] = contents[0] + "<kml xmlns=\"http://www.opengis.net/kml/2.2\" xmlns:gx=\"http://www.google.com/kml/ext/2.2\" xmlns:kml=\"http://www.opengis.net/kml/2.2\" xmlns:atom=\"http://www.w3.opg/2005/Atom\">\n";
        contents[0] = contents[0] + buildDocument(_trun);
        contents[0] = contents[0] + "</kml>\n";
        FileOutputStream fileOut;
        try {
            fileOut = new FileOutputStream(docfile);
        }
        catch (Exception ef) {
            return null;
        }
        try {

            OutputStreamWriter ostream = new OutputStreamWriter(fileOut, StandardCharsets.UTF_8);
            BufferedWriter bw = new BufferedWriter(ostream);
            // The whole document is built in memory and written as UTF-8, the encoding its XML
            // declaration names.
            bw.write(contents[0]);
            bw.flush();
            bw.close();
        }
        catch (Exception e) {
            try {
                fileOut.close();
            }
            catch (Exception e2) {
            }
            return new FileNames.StringResult(false, "");
        }
        filenames.add(docfile.getAbsolutePath());
        for (int i = 0; i < _trun.items.size(); i++) {
            File source = FileNames.getNestedFilesFile(model.mapDirName, _trun.key, _trun.items.get(i).label);
            File dest = FileNames.getNestedFilesFile("temp", "kml", _trun.items.get(i).label);
            FileNames.ensureParentDir(dest.getAbsolutePath());
            // A failed image copy is only logged, and the export continues with the remaining
            // items.
            try {
                try (FileChannel in_channel = new FileInputStream(source).getChannel();
                     FileChannel out_channel = new FileOutputStream(dest).getChannel()) {
                    in_channel.transferTo(0, in_channel.size(), out_channel);
                }
            }
            catch (IOException e) {
                e.printStackTrace();
            }
            filenames.add(dest.getAbsolutePath());
        }
        // Zips what is in the folder rather than the filenames list, so subfolders created for
        // labels with paths are included recursively by zipFiles.
        File [] check = FileNames.getFilesFile("temp", "kml").listFiles();
        ArrayList<String> zipIt = new ArrayList<>();
        for (File fl: check) {
            zipIt.add(fl.getAbsolutePath());
        }
        ok = zipFiles(zipIt, target_file.getAbsolutePath());
        // Only the listed files are deleted; subfolders and temp/kml itself remain until that
        // folder is next cleared.
        deleteFiles(filenames);
        if (!ok) {
            return new FileNames.StringResult(false, "");
        }
        return new FileNames.StringResult(true, target_file.getAbsolutePath());
    }
}
