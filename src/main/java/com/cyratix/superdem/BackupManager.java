/*
 * Backs up and restores the app's data folders under the files directory. The constructor starts
 * one HandlerThread, and backup and restore each post one task to it. Those tasks therefore run
 * one at a time in posting order, and each calls its optional ResultCallback on that thread rather
 * than the caller's. backup zips the folders into one timestamped file. restore unpacks an archive
 * into a scratch folder and swaps each folder it holds into place, parking the current copy until
 * the swap succeeds.
 */
package com.cyratix.superdem;

import android.os.Handler;
import android.os.HandlerThread;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.channels.FileChannel;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

// ============================================================
// BackupManager - バックアップ/復元
// ============================================================
public class BackupManager {
    public static String[] dataFolders = { "Palette", "GPSData", "gpx", "GPSIconStock", 
        "Settings", "MapSource", "SectionData", "ProfileData", "MapHistory", 
        "CustomMap", "Navi", "PanoramaData", "Buildings", "FeatureSafeData" };
    
    /**
     * Copy of dataFolders made by the constructor; restore walks this copy while backup reads
     * dataFolders directly, so later edits to the array's elements reach only backup.
     */
    private ArrayList<String> folderNames = new ArrayList<>();
    private HandlerThread backupThread = new HandlerThread("backupThread");
    private Handler handler;
    
    public BackupManager() {
        // The thread must be started first, because getLooper returns null for a thread that has
        // not started.
        backupThread.start();
        handler = new Handler(backupThread.getLooper());
        folderNames.clear();
        for (int i = 0; i < dataFolders.length; i++) {
            folderNames.add(dataFolders[i]);
        }
    }
    
    void backup(final ResultCallback<Boolean> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                final SettingsStore settings = SettingsStore.getInstance();
                final File filesDir = AppContext.getInstance().getContext().getFilesDir();
                
                // The pattern gives BackupSuperDemAData-, then year, month, day, hour, minute and
                // second joined by hyphens, then .bak, in Tokyo time with Locale.US digits
                // whatever the device settings; two backups in the same second share a name.
                SimpleDateFormat sdf = new SimpleDateFormat("'BackupSuperDemAData-'yyyy'-'MM'-'dd'-'HH'-'mm'-'ss'.bak'", Locale.US);
                sdf.setTimeZone(TimeZone.getTimeZone("Asia/Tokyo"));
                Date now = new Date();
                File targetFile = new File(filesDir, sdf.format(now));
                String originalProfile = settings.profileName;
                // The profile name is blanked and saved before zipping so the archived settings
                // carry no profile name, then restored and saved again once zipFiles returns.
                settings.profileName = "";
                settings.save();
                
                ArrayList<String> filesToZip = new ArrayList<>();
                for (int i = 0; i < dataFolders.length; i++) {
                    File srcDir = new File(filesDir, dataFolders[i]);
                    filesToZip.add(srcDir.getAbsolutePath());
                }
                
                boolean result = KmlLoader.zipFiles(filesToZip, targetFile.getAbsolutePath());
                settings.profileName = originalProfile;
                settings.save();
                
                if (callback != null) {
                    callback.onResult(result);
                }
            }
        });
    }
    
    /**
     * Copies the whole source in one channel transfer from offset 0; FileOutputStream creates or
     * truncates destFile, both streams close through try-with-resources, and an IOException prints
     * its trace and returns false.
     */
    static boolean copyFile(File srcFile, File destFile) {
        try (FileInputStream in = new FileInputStream(srcFile);
             FileOutputStream out = new FileOutputStream(destFile)) {
            FileChannel inChannel = in.getChannel();
            FileChannel outChannel = out.getChannel();
            inChannel.transferTo(0L, inChannel.size(), outChannel);
            return true;
        } catch (IOException e) {
            e.printStackTrace();
            return false;
        }
    }
    
    void restore(final String zipPath, final ResultCallback<Boolean> callback) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                File filesDir = AppContext.getInstance().getContext().getFilesDir();
                File extractDir = new File(filesDir, "_backup_");
                // A leftover scratch folder is removed first so stale entries do not mix with the
                // new archive; if that delete fails the restore reports false before touching any
                // data.
                if (extractDir.exists()) {
                    try {
                        FileNames.deletePath(extractDir.getAbsolutePath());
                    } catch (Exception e) {
                        if (callback != null) callback.onResult(false);
                        return;
                    }
                }
                
                boolean success = KmlLoader.extractZipStream(zipPath, extractDir.getAbsolutePath());
                
                if (success) {
                    // Only folders present in the archive are replaced, the rest stay as they are.
                    // A failure breaks out of the loop with earlier folders already swapped and
                    // later ones untouched.
                    for (int i = 0; i < folderNames.size(); i++) {
                        File srcDir = new File(extractDir, folderNames.get(i));
                        File destDir = new File(filesDir, folderNames.get(i));
                        // The current folder is parked at __old__/<name>, cleared of any stale
                        // copy first, so it can be moved back if the swap fails.
                        File backupDir = new File(filesDir, "__old__");
                        File backupPath = new File(backupDir, folderNames.get(i));
                        
                        if (srcDir.exists()) {
                            if (backupPath.exists()) {
                                try {
                                    FileNames.deletePath(backupPath.getAbsolutePath());
                                } catch (Exception e) {
                                    success = false;
                                    break;
                                }
                            }
                            backupDir.mkdir();
                            
                            if (destDir.exists()) {
                                if (!destDir.renameTo(backupPath)) {
                                    success = false;
                                    break;
                                }
                            }
                            
                            if (!srcDir.renameTo(destDir)) {
                                // Put the previous data back
                                if (backupPath.exists()) {
                                    backupPath.renameTo(destDir);
                                }
                                success = false;
                                break;
                            } else {
                                // The swap is done, so the parked copy is discarded; failing to
                                // delete it still reports false although the new data is already
                                // in place.
                                if (backupPath.exists()) {
                                    try {
                                        FileNames.deletePath(backupPath.getAbsolutePath());
                                    } catch (Exception e) {
                                        success = false;
                                        break;
                                    }
                                }
                            }
                        }
                    }
                }
                
                // Removed whatever the outcome; a failed delete is ignored so the callback still
                // runs.
                if (extractDir.exists()) {
                    try {
                        FileNames.deletePath(extractDir.getAbsolutePath());
                    } catch (Exception e) { }
                }
                
                if (callback != null) {
                    callback.onResult(success);
                }
            }
        });
    }
}
