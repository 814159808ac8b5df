/*
 * Wraps a Google Drive service with blocking helpers that create, list, search, download, update
 * and delete files and folders, and packs single files into one-entry zips. Most network methods
 * retry up to retryCount + 1 times, sleeping 100 ms after each failure, then return null, false or
 * an empty or partial list instead of throwing. uploadFile and updateFile pack the local file with
 * zipFile and delete that archive afterwards; downloadAndUnzip writes such an archive's content
 * back to a local file. The recursive listing and deletion methods walk subfolders before a
 * folder's own files, polling the optional cancelling and progress providers.
 */
package com.cyratix.superdem;

import android.util.Log;

import com.google.api.client.http.FileContent;

import com.google.api.services.drive.Drive;
import com.google.api.services.drive.model.FileList;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.concurrent.Executor;
import java.util.concurrent.Executors;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;
import java.util.zip.ZipOutputStream;

public class DriveFileHelper {
    private final Executor executor = Executors.newSingleThreadExecutor();
    private final Drive drive;
    private File tempFile = null;

    public String rootPath = "";

    /**
     * Retry loops count i from retryCount down to 0 inclusive, so the default of 10 gives 11
     * attempts; 0 still allows one attempt, and a negative value skips the request entirely.
     */
    int retryCount = 10;

    public DriveFileHelper(Drive driveService) {
        this.drive = driveService;
    }

    // Escapes a value for use inside a quoted Drive query string
    private static String escapeQuery(String value) {
        if (value == null) return null;
        // Backslashes are doubled before quotes are escaped; the other order would double the
        // backslash just added for each quote. Example: a\b'c becomes a\\b\'c. A null input
        // returns null, which string concatenation in the callers turns into the text null.
        return value.replace("\\", "\\\\").replace("'", "\\'");
    }

    /**
     * Zips the given file, uploads it into the given parent folder and returns the new file ID.
     */
    public String uploadFile(String parentId, String title, final File filePath) {
        // zipFile returns null when the archive cannot be created or written, and then nothing is
        // uploaded.
        final File zipFile = zipFile(filePath);
        if (zipFile == null) return null;
        try {
            com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                    .setParents(Collections.singletonList(parentId)).setMimeType("application/octet-stream")
                    .setName(title);
            FileContent mediaContent = new FileContent("application/octet-stream", zipFile);
            // The response is limited to id and parents; only the id is handed back to the caller.
            com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, mediaContent).
                    setFields("id, parents")
                    .execute();
            // The temporary archive is deleted on both the success and the failure path, since the
            // caller only holds the original file.
            zipFile.delete();
            if (file == null)
                return null;
            else
                return file.getId();
        } catch (Exception e) {
            // Unlike the retrying methods, a single failed create returns null at once.
            Log.d("debug", "Create File Error " + title);
            e.printStackTrace();
            zipFile.delete();
            return null;
        }

    }
    /**
     * Streams the Drive file through a ZipInputStream and writes each entry's bytes to filePath,
     * creating missing parent directories first. Entry names are not used, which matches the
     * one-entry archives zipFile builds. Makes a single attempt, returns false on any exception,
     * and closes the zip stream in finally.
     */
    public boolean downloadAndUnzip(String fileId, File filePath) {

        ZipInputStream zis = null;
        try {
            InputStream is = drive.files().get(fileId).executeMediaAsInputStream();
            BufferedInputStream bufferInstream = new BufferedInputStream(is);
            zis = new ZipInputStream(bufferInstream);
            ZipEntry ze = zis.getNextEntry();
            while (ze != null) {
                File parentFile = filePath.getParentFile();
                if (parentFile != null && !parentFile.exists())
                    parentFile.mkdirs();

                // If filePath is an existing directory, the entry is skipped and nothing is
                // written, yet the method still returns true.
                if (!filePath.isDirectory()){
                    BufferedOutputStream bufout = new BufferedOutputStream(new FileOutputStream(filePath.getAbsoluteFile()));
                    try {
                        byte[] buffer = new byte[1024];
                        int read = 0;
                        while ((read = zis.read(buffer)) != -1) {
                            bufout.write(buffer, 0, read);
                        }
                        // Closing the drained entry lets the following getNextEntry move on to the
                        // next one.
                        zis.closeEntry();
                    } finally {
                        bufout.close();
                    }
                }
                ze = zis.getNextEntry();
            }
            return true;
        } catch (Exception e) {
            Log.d("debug", "read Zip File Error " + "");
            e.printStackTrace();
            return false;
        } finally {
            if (zis != null) {
                try {
                    zis.close();
                } catch (IOException e) {
                }
            }
        }
    }
    /**
     * Uploads filePath as-is, without zipping, making up to retryCount + 1 attempts with a 100 ms
     * pause after each failure; returns the new id, or null once every attempt fails.
     */
    public String uploadFileWithRetry(String parentId, String title, final File filePath) {
        for (int i = retryCount; i >= 0; i--) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList(parentId)).setMimeType("application/octet-stream")
                        .setName(title);
                FileContent mediaContent = new FileContent("application/octet-stream", filePath);
                com.google.api.services.drive.model.File file = drive.files().create(fileMetadata, mediaContent).
                        setFields("id, parents")
                        .execute();
                if (file == null)
                    return null;
                else
                    return file.getId();
            } catch (Exception e) {
                Log.d("debug", "Create File Error " + title);
                e.printStackTrace();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Creates a folder by sending metadata only, with the Drive folder MIME type and no media
     * body; retried like uploadFileWithRetry. The returned id can serve as parentId for the create
     * and upload methods.
     */
    public String createFolder(String parentId, String folderName) {
        for (int i = retryCount; i >= 0; i--) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                        .setParents(Collections.singletonList(parentId)).setMimeType("application/vnd.google-apps.folder")
                        .setName(folderName);
                com.google.api.services.drive.model.File file = drive.files().create(fileMetadata).
                        setFields("id, parents")
                        .execute();
                if (file == null)
                    return null;
                else
                    return file.getId();
            } catch (Exception e) {
                Log.d("debug", "Create File Error " + folderName);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }
        return null;
    }

    /**
     * Collects the ids of all non-folder children of folderId across every result page. A failure
     * on any page restarts the listing from the first page, which is why the list is cleared at
     * the start of each attempt; if all attempts fail, the returned list is empty.
     */
    public ArrayList<String> listFileIds(String folderId) {
        ArrayList<String> fileIds = new ArrayList<String>();
        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            fileIds.clear();
            String pageToken = null;
            try {
                do {
                    String query = "mimeType != 'application/vnd.google-apps.folder' and '" + folderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        fileIds.add(file.getId());
                    }
                    // A null nextPageToken marks the last page and ends the do-while.
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Enum Files Error ");
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        return fileIds;
    }
    /**
     * Returns one KeyValue per file under folderId and all its subfolders, pairing a slash-joined
     * path with the file id. Subfolders are walked depth-first before the folder's own files, so
     * with basePath root, file b.txt in subfolder a is listed as root/a/b.txt before root's own
     * files. When cancelling reports true, the partial list gathered so far is returned; progress
     * is called once per file and its result is ignored.
     */
    public ArrayList<KeyValue> listFilesRecursive(String folderId, String basePath, ValueProvider<Boolean> cancelling, ValueProvider<Boolean> progress) {
        ArrayList<KeyValue> fileIds = new ArrayList<KeyValue>();


        boolean success = false;
        // Each recursive call runs its own retry loop, and a failure at this level clears the list
        // and re-walks this folder's whole subtree on the next attempt.
        for (int i = retryCount; !success && i >= 0; i--) {
            fileIds.clear();
            String pageToken = null;
            try {
                do {
                    if (cancelling != null && cancelling.get())
                        return fileIds;

                    String query = "mimeType = 'application/vnd.google-apps.folder' and '" + folderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        if (cancelling != null && cancelling.get())
                            return fileIds;
                        // Recursion happens inside the page loop, so each subfolder is fully
                        // walked before the next page of folders is requested.
                        ArrayList<KeyValue> subFolderIds = listFilesRecursive(file.getId(), basePath + "/" + file.getName(), cancelling, progress);
                        fileIds.addAll(subFolderIds);
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                pageToken = null;
                // pageToken is already null after the folder loop; this second pass pages through
                // the non-folder files of the same parent.
                do {

                    if (cancelling != null && cancelling.get())
                        return fileIds;

                    String query = "mimeType != 'application/vnd.google-apps.folder' and '" + folderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        if (progress != null)
                            progress.get();

                        fileIds.add(new KeyValue(basePath + "/" + file.getName(), file.getId()));
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Enum Files Error ");
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }
        return fileIds;
    }
    /**
     * Searches the whole drive space rather than one folder for non-folder files whose name equals
     * fileName exactly, so same-named files in different folders all appear; paging and retries
     * work as in listFileIds.
     */
    public ArrayList<String> findFileIdsByName(String fileName) {
        ArrayList<String> fileIds = new ArrayList<String>();
        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            fileIds.clear();
            String pageToken = null;
            try {
                do {
                    String query = "mimeType != 'application/vnd.google-apps.folder' and name = '" + escapeQuery(fileName) + "'";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        fileIds.add(file.getId());
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Enum Files Error ");
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }
        return fileIds;
    }

    /**
     * Returns the id of the first matching non-folder file in parentFolderId, taken from the first
     * non-empty result page; when several files share the name, Drive's result order decides which
     * one. Returns null when no match exists or every attempt fails.
     */
    public String findFileId(String parentFolderId, String fileName) {

        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            String pageToken = null;
            try {

                do {
                    String query = "mimeType != 'application/vnd.google-apps.folder' and name = '" + escapeQuery(fileName) + "' and '" + parentFolderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    if (result.getFiles().size() != 0) {
                        return result.getFiles().get(0).getId();
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                // Reached only when every page was empty, which ends the retries and falls through
                // to null.
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Search File Error " + fileName);
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        return null;
    }
    /**
     * Same search as findFileId but restricted to folders, so a file and a folder with the same
     * name are never confused.
     */
    public String findFolderId(String parentFolderId, String folderName) {

        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            String pageToken = null;
            try {

                do {
                    String query = "mimeType = 'application/vnd.google-apps.folder' and name = '" + escapeQuery(folderName) + "' and '" + parentFolderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    if (result.getFiles().size() != 0) {
                        return result.getFiles().get(0).getId();
                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);

                success = true;
            } catch (Exception e) {
                Log.d("debug", "Search Folder Error " + folderName);
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        return null;
    }


    /**
     * Downloads the content of a file as bytes, retrying on failure.
     */
    public byte[] downloadFileBytes(String fileId) {
        // Declared outside the loop so a later failed attempt can still log a name fetched
        // earlier; it stays empty if the metadata request fails.
        String fileName = "";
        for (int i = retryCount; i >= 0; i--) {
            InputStream is = null;
            try {


                // Each attempt makes two requests: a metadata get whose name is used only for
                // logging, then a media download of the content.
                fileName = drive.files().get(fileId).execute().getName();
                is = drive.files().get(fileId).executeMediaAsInputStream();
                BufferedInputStream bufferInstream = new BufferedInputStream(is);
                ByteArrayOutputStream bout = new ByteArrayOutputStream();
                byte[] buffer = new byte[4096];
                int read = 0;
                while ((read = bufferInstream.read(buffer)) != -1) {
                    bout.write(buffer, 0, read);
                }

                // The whole content is returned as one in-memory array, so memory use grows with
                // the file's size.
                return bout.toByteArray();
            } catch (Exception e) {
                Log.d("debug", "read File Error " + fileName);
                e.printStackTrace();
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            } finally {
                // The stream is closed after every attempt, successful or not, before the next
                // retry opens a new one.
                if (is != null) {
                    try {
                        is.close();
                    } catch (IOException e2) {
                    }
                }
            }
        }
        return null;
    }
    /**
     * Returns true once a delete request succeeds, or false after retryCount + 1 failed attempts.
     */
    public boolean deleteFile(String fileId) {
        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            try {
                drive.files().delete(fileId).execute();
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Delete File Error ");
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }
        return success;
    }
    /**
     * Deletes a folder tree bottom-up: subfolders are removed recursively first, then this
     * folder's files via listFileIds and deleteFile, then the folder itself. progress is called
     * before each file delete and once before the folder delete. Cancelling returns early and
     * leaves whatever has not yet been deleted in place.
     */
    public void deleteFolderRecursive(String folderId, ValueProvider<Boolean> cancelling ,ValueProvider<Boolean> progress) {

        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            String pageToken = null;
            try {
                do {
                    if (cancelling != null && cancelling.get())
                        return;

                    String query = "mimeType = 'application/vnd.google-apps.folder' and '" + folderId + "' in parents";
                    FileList result = drive.files().list()
                            .setQ(query)
                            .setSpaces("drive")
                            .setFields("nextPageToken, files(id, name)")
                            .setPageToken(pageToken).execute();
                    for (com.google.api.services.drive.model.File file : result.getFiles()) {
                        deleteFolderRecursive(file.getId(), cancelling ,progress);

                    }
                    pageToken = result.getNextPageToken();
                } while (pageToken != null);
                // If every attempt of this subfolder pass fails, the method still goes on to
                // delete this folder's files and the folder itself.
                success = true;
            } catch (Exception e) {
                Log.d("debug", "Enum Files Error ");
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }

        }

        // listFileIds retries on its own; if all its attempts fail, it yields an empty list and no
        // files are deleted before the folder delete.
        ArrayList<String> childfileIds = listFileIds(folderId);
        for (int i = 0; i < childfileIds.size(); i++) {
            if (cancelling != null && cancelling.get())
                return;
            if (progress != null)
                progress.get();

            deleteFile(childfileIds.get(i));
        }

        // One extra progress call accounts for the folder itself after its files.
        if (progress != null)
            progress.get();

        deleteFile(folderId);


    }

    /**
     * Replaces the content and name of an existing Drive file with file as-is, without zipping,
     * retried like uploadFileWithRetry. Parents are not set, so the file stays in its current
     * folder.
     */
    public String updateFileWithRetry(String fileId, String title, final File file) {
        for (int i = retryCount; i >= 0; i--) {
            try {
                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                        .setMimeType("application/octet-stream")
                        .setName(title);
                FileContent mediaContent = new FileContent("application/octet-stream", file);
                com.google.api.services.drive.model.File updated = drive.files().update(fileId, fileMetadata, mediaContent).
                        setFields("id")
                        .execute();
                if (updated == null)
                    return null;
                else
                    return updated.getId();
            } catch (Exception e) {
                Log.d("debug", "update File Error " + title);
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        return null;
    }

    /**
     * Zipped counterpart of updateFileWithRetry: packs filePath once with zipFile and reuses that
     * archive for every attempt, deleting it after a successful update or after the last failed
     * attempt.
     */
    public String updateFile(String fileId, String title, final File filePath) {
        final File zipFile = zipFile(filePath);
        if (zipFile == null) return null;

        boolean success = false;
        for (int i = retryCount; !success && i >= 0; i--) {
            try {

                com.google.api.services.drive.model.File fileMetadata = new com.google.api.services.drive.model.File()
                        .setMimeType("application/octet-stream").setName(title);
                FileContent mediaContent = new FileContent("application/octet-stream", zipFile);
                com.google.api.services.drive.model.File file = drive.files().update(fileId, fileMetadata, mediaContent).setFields("id")
                        .execute();
                zipFile.delete();
                if (file == null)
                    return null;
                else
                    return file.getId();
            } catch (Exception e) {
                Log.d("debug", "update File Error " + title);
                success = false;
            }
            if (!success) {
                try {
                    Thread.sleep(100);
                } catch (InterruptedException e1) {
                }
            }
        }

        zipFile.delete();
        return null;
    }


    /**
     * Writes bytes to file, replacing any existing content. Returns false only when the file
     * cannot be opened; exceptions while writing, flushing or closing are caught and true is still
     * returned.
     */
    boolean writeBytes(File file, byte[] bytes){
        FileOutputStream adsbin = null;
        try{
            adsbin = new FileOutputStream(file);
        }      catch(Exception e)
        {
            return false;
        }
        BufferedOutputStream bos = new BufferedOutputStream(adsbin);
        DataOutputStream dos = new DataOutputStream(bos);
        try{
            dos.write(bytes,0,bytes.length);
        }        catch(Throwable e)
        {

        }
        finally{
            try {
                // Flushing before close pushes the buffered bytes through to the underlying file
                // stream.
                dos.flush();
            } catch (Exception e) {
            }
            try {
                dos.close();
            } catch (Exception e) {
            }
        }
        return true;
    }

    /**
     * Packs one file into a new one-entry zip named drive*.zip, placed in the directory from
     * FileNames.getFilesFile("temp","drive") after FileNames.ensureNestedFilesDir runs for the
     * same pair. The entry is named after filePath and keeps its modification time. The caller
     * owns the returned archive and must delete it. A failure while writing deletes the partial
     * archive and returns null; an earlier failure also returns null.
     */
    public File zipFile(File filePath) {
        InputStream input = null;
        File zipfile =null;
        try {
            FileNames.ensureNestedFilesDir("temp","drive");
            zipfile=File.createTempFile("drive",".zip",FileNames.getFilesFile("temp","drive"));
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        }

// create a ZipOutputStream to zip the data to

        ZipOutputStream zos = null;
        try {
            zos = new ZipOutputStream(new FileOutputStream(zipfile));
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return null;
        }
        try {
            input = new FileInputStream(filePath.getAbsolutePath());
            ZipEntry entry = new ZipEntry(filePath.getName());
            entry.setTime(filePath.lastModified()); // to keep modification time after unzipping
            zos.putNextEntry(entry);
            int read = 0;
            byte[] buffer = new byte[1024];
            while ((read = input.read(buffer)) != -1) {
                zos.write(buffer, 0, read);
            }
            // With no finally block, the streams are closed here on success and in the catch below
            // on error.
            input.close();
            zos.closeEntry();
            // Closing the ZipOutputStream writes the zip's central directory; without it the
            // archive could not be read back.
            zos.close();
            return zipfile;
        } catch (IOException e) {
            e.printStackTrace();
            try {
                if (input != null) input.close();
            } catch (IOException e1) {
            }
            try {
                zos.close();
            } catch (IOException e1) {
            }
            zipfile.delete();
            return null;
        }
    }



}
