/*
 * Copies selected folders under the app's files directory to a remote folder tree and back, with
 * remote calls made on one background handler thread. A session id names a folder under a root
 * folder: a full backup uploads each local file into matching remote subfolders through ten worker
 * threads, a restore downloads and unzips each remote file into a local staging folder, and
 * startBackup deletes a data folder's remote files and then the folder. Between batch jobs, local
 * changes are either sent at once or recorded in pendingFiles, saved to disk and replayed by
 * flushPendingChanges. The fields state, cancelled, failed and progressCount are shared by the
 * drive thread, the workers and the main thread's progress dialog.
 */
package com.cyratix.superdem;

import android.os.Build;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Looper;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map.Entry;
import java.util.UUID;
import java.util.concurrent.Semaphore;

/**
 * cloudService is null after construction, and the entry points that reach the cloud return, or
 * report false, until a caller assigns it; progressView and completionCallback are likewise
 * assigned from outside and checked for null before each use.
 */
public class DriveBackupManager {

  // 同期状態
  static final int STATE_STopped = 0; // 停止中
  /**
   * Only startFullBackup sets this state and only restoreBackup sets the next; entry points such
   * as startBackup, startNewSession and beginSession refuse to start while state is not stopped.
   */
  static final int STATE_BACKUP = 1; // バックアップ中
  static final int STATE_RESTORE = 2; // リストア中

  /**
   * Single drive thread: tasks posted to handler run one at a time in posting order, so a setup
   * task from startNewSession finishes before a later posted upload begins.
   */
  private HandlerThread driveThread;
  private Handler handler;
  /**
   * Empty means no session; regenerateSessionId fills it with a random UUID, beginSession sets it
   * to a given data id, and clearSession and runPendingBackup's callback set it back to empty.
   */
  private String sessionId = "";
  private int state = STATE_STopped;
  // 設定保存
  private SettingsStore settings = SettingsStore.getInstance();

  // フォルダ名・ファイル名
  String cloudFolderName = "BackupCloud";
  /**
   * Name of the root folder created at the remote drive root; each session folder sits directly
   * under it, named by its session id.
   */
  String mapFolderName = "SuperDemMap";
  /**
   * startFullBackup writes this file into the session folder, and fetchBackupList searches for
   * every file with this name to build backupList.
   */
  String deviceListFileName = "devicelist.dat";
  /**
   * Holds an int version of 100 followed by a long timestamp, written by uploadTimestamp and read
   * by fetchTimestamp.
   */
  String timestampFileName = "timestamp.dat";

  // ローカル復元フォルダ名
  String backupRestoreDirName =  "BackupRestore";

  // 進捗ダイアログ
  ProgressDialog progressView = null;

  // 完了コールバック
  ResultCallback<Boolean> completionCallback = null;

  // 未同期ファイル管理
  private boolean hasPendingChanges = false;
  /**
   * Keyed by absolute local path; each value holds the session id the change belongs to in text
   * and, in flag, whether the change was a deletion. markFileAdded and markFileDeleted write it
   * under fileLock, and saveFileStates persists it.
   */
  private HashMap<String, ConditionText> pendingFiles = new HashMap<String, ConditionText>();

  // バックアップ一覧
  public ArrayList<BackupEntry> backupList = new ArrayList<BackupEntry>();

  // キャッシュ
  private String rootFolderId = null;
  /**
   * Maps a data id, which is a session folder name, to that folder's remote id; getFilesDirId and
   * loadRootFolder fill it, and entries are removed when the folder is deleted or the session is
   * forgotten.
   */
  private HashMap<String, String> filesDirIdCache = new HashMap<String, String>();
  /**
   * The value stored here is the remote id of the current session's timestamp file, set by
   * fetchTimestamp and uploadTimestamp and reset to null wherever the session folder may have
   * changed.
   */
  private String cachedSessionFolderId = null;

  // 操作インスタンス
  DriveFileHelper cloudService = null;
  // 中断フラグ
  boolean cancelled = false;
  /**
   * Set by restoreOneFile when a path would leave the staging folder or a download keeps failing;
   * once set, the remaining restore tasks only count progress and restoreBackup reports false.
   */
  boolean failed = false;
  //バックアップ進捗
  private volatile int progressCount = 0;
  /**
   * Denominator for the progress percentage, set before a batch of tasks is posted.
   */
  private int totalCount = 0;
  /**
   * Tasks go to worker index % threadCount; every batch sets it to 10, matching the ten threads
   * created there.
   */
  private int threadCount = 5;
  /**
   * Because the retry loops start from this value and run while retry >= 0, a transfer is tried up
   * to 11 times, with a 100 ms pause after each try.
   */
  private int retryCount = 10;
  /**
   * Start of the current batch, used by estimateRemainingTime to derive a rate.
   */
  private Date startTime = null;
  /**
   * Last estimate text; refreshed on every tenth completed task and reused by the updates in
   * between.
   */
  private String estimatedTimeText = "";
  //キャンセル時用
  private ArrayList<String> uploadedItems = new ArrayList<String>();
  //ファイル親フォルダのキャッシュ
  private HashMap<String, String> parentFolderIdCache = new HashMap<String, String>();
  //リスト排他ロック
  private final Semaphore listLock = new Semaphore(1);
  /**
   * Serializes access to pendingFiles and to its save file on disk.
   */
  private final Semaphore fileLock = new Semaphore(1);
  /**
   * Guards progressCount and uploadedItems across the ten workers and, in uploadLocalFile, also
   * the folder lookup and creation that fill parentFolderIdCache.
   */
  private final Semaphore progressLock = new Semaphore(1);



  //===============================================================
  // コンストラクタ
  //===============================================================
  public DriveBackupManager()
  {
    // スレッド初期化
    initThreads();
  }

  //===============================================================
  // ローカルバックアップディレクトリでルートフォルダを作成し最終階層を返す
  //===============================================================
  File ensureLocalDir(ArrayList<String> dirList)
  {
    // ベース
    File filesDir = AppContext.getInstance().getContext().getFilesDir();

    // ルート
    File dir = new File(filesDir, backupRestoreDirName);
    // mkdir creates one level only, so the staging root is made first and each segment below it in
    // turn.
    if(!dir.exists())
      dir.mkdir();
    // 処理対象フォルダ
    for(int i=0; i<dirList.size() - 1; i++){
      // The loop stops one short of the end because the last segment is the file name: for [maps,
      // a, x.dat] it creates BackupRestore/maps and BackupRestore/maps/a and returns the latter.
      // With a one-element list the loop does not run and the staging root itself is returned.
      File d = new File(dir, dirList.get(i));
      dir = d;
      if(!dir.exists())
        dir.mkdir();
    }
    return dir;
  }

  //===============================================================
  // バックアップ削除
  //===============================================================
  void startBackup(final String dataId, final ResultCallback<Boolean>callback)
  {
    // Deletes every file in the remote folder of dataId, one by one on ten worker threads, then
    // deletes the folder itself. Returns without calling callback when no cloud service is set.
    if(cloudService == null)
      return;
    // 状態確認
    if(state !=  STATE_STopped){
      // Refuses while a backup or restore is running, reporting false.
      if(callback != null)
        callback.onResult(false);
      return;
    }
    // 中断コールバック設定
    if(progressView != null)
      progressView.cancelTask = new ValueProvider<Boolean>() {
        // The dialog's cancel action only raises the flag; the listing's checkCancel and each
        // worker task read it.
        @Override
        public Boolean get(){
          cancelled = true;
          return true;
        }
      };

    // 同期スレッドスタート
    handler.post(new Runnable(){
        @Override
        public void run(){

          // データフォルダID取得
          String filesDirId = getFilesDirId(dataId);
          // Null when either the root folder or the data folder cannot be found; callback then
          // receives false.
          if(filesDirId != null){

            // ファイルリスト
            ArrayList<KeyValue> fileList = null;

            //デバイスリストを削除
            deleteDeviceList(dataId);

            // パラメータ初期化
            progressCount = 0;
            // Both counters are reset here because the listing callback below reuses progressCount
            // to show how many items have been found.
            cancelled = false;

            // 進捗ダイアログ
            if(progressView != null){
              // Dialog views are updated on the main thread, so each update is posted to a Handler
              // bound to the main looper.
              final Handler mainHandler = new Handler(Looper.getMainLooper());
              mainHandler.post(new Runnable(){
                  @Override
                  public void run(){
                    progressView.setTitle("Google Drive を確認しています..");
                  }
                });
            }

            // 処理継続チェック
            ValueProvider<Boolean>checkCancel = new ValueProvider<Boolean>() {
              // Returning true asks listFilesRecursive to stop listing.
              @Override
              public Boolean get(){
                if(cancelled)
                  return true;
                else
                  return false;
              }
            };

            // 列挙コールバック
            ValueProvider<Boolean>callback = new ValueProvider<Boolean>() {
              @Override
              public Boolean get(){
                if(progressView != null){
                  // During listing the total is unknown, so the bar is held at 1 and only the
                  // running count of listed items is shown.
                  progressCount++;
                  final String progressCountText = String.format(Locale.US, "%d", progressCount);
                  final Handler mainHandler = new Handler(Looper.getMainLooper());
                  mainHandler.post(new Runnable(){
                      @Override
                      public void run(){
                        progressView.setProgress(1);
                        progressView.setCountText("", progressCountText);
                      }
                    });
                }
                return true;
              }
            };
            // ファイルリスト
            fileList = cloudService.listFilesRecursive(filesDirId, "", checkCancel, callback);

            // 中断
            if(cancelled){
              // A cancel during listing ends the job here: completionCallback receives true and
              // the method's own callback is not called.
              state = STATE_STopped;
              if(completionCallback != null)
                completionCallback.onResult(true);
              return;
            }

            // 確認画面更新
            if(progressView != null){
              final Handler mainHandler = new Handler(Looper.getMainLooper());
              mainHandler.post(new Runnable(){
                  @Override
                  public void run(){
                    progressView.setTitle("バックアップを削除中..");
                    progressView.setIndeterminate(false);
                  }
                });
            }

            //スレッド初期化
            final String threadName[] ={"copyThread0", "copyThread1", "copyThread2", "copyThread3", "copyThread4", "copyThread5", "copyThread6", "copyThread7", "copyThread8", "copyThread9"};
            // Ten HandlerThreads, each with its own looper, act as a fixed pool; tasks posted to
            // one handler run in order on that thread.
            HandlerThread copyThread[] = {null, null, null, null, null, null, null, null, null, null};
            Handler copyHandler[] = {null, null, null, null, null, null, null, null, null, null};
            for(int i=0; i<10; i++){
              copyThread[i] = new HandlerThread(threadName[i]);
              copyThread[i].start();
              copyHandler[i] = new Handler(copyThread[i].getLooper());
            }

            //進捗確認初期化
            threadCount = 10;
            progressCount = 0;
            // Each listed entry becomes one delete task, so the wait loop below needs exactly this
            // many completions.
            totalCount = fileList.size();
            startTime = new Date();

            // ファイル削除予約
            int index = 0;
            // Files are spread round robin by index % 10: with 25 files, workers 0 to 4 get three
            // files each and workers 5 to 9 get two.
            for(int i=0; i<fileList.size(); i++){
              final String fileId = fileList.get(i).value;
              int threadIndex = index % threadCount;
              if(threadIndex >= 0 && threadIndex < 10)
                copyHandler[threadIndex].post(new Runnable(){
                  @Override
                  public void run(){
                    // With deletePrevious false, uploadBackupFile deletes the remote file unless
                    // cancelled, and counts the task either way.
                    uploadBackupFile(fileId, false);
                  }
                });
              index++;
            }
            //ファイルの削除処理が完了するまで待機
            while(progressCount < index){
              // Polls once a second until every posted task has counted itself; index equals the
              // number of tasks posted above.
              try{
                Thread.sleep(1000);
              }catch(InterruptedException e){}
            }

            // quit stops each worker's looper once its queue has been drained by the wait above.
            for(int i=0; i<10; i++)
              copyThread[i].quit();

            // クラウドのバックアップを削除する
            deleteCloudFile(filesDirId);

            // キャッシュID削除
            filesDirIdCache.remove(dataId);
            // Both caches can point at the deleted folder's contents, so they are dropped.
            cachedSessionFolderId = null;

          }
          else{
            // Reached when the data folder was not found.
            if(callback != null)
              callback.onResult(false);
            return;
          }
          // Reached after deletion, whatever the result of each delete call.
          if(callback != null)
            callback.onResult(true);
        }
      });
  }

  //===============================================================
  //バックアップからファイルを一つ削除する
  //===============================================================
  void uploadBackupFile(String fileId, boolean deletePrevious)
  {
    //キャンセル時、進捗状況の更新のみ
    if(cancelled && !deletePrevious){
      // When cancelled during startBackup (deletePrevious false) the file is skipped but still
      // counted so the wait loop ends; with deletePrevious true, as in startFullBackup's cancel
      // cleanup, the file is deleted even though cancelled is set.
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
        return;
      }
      progressCount++;
      progressLock.release();
    }
    else{
      // 対象ファイルを削除する
      deleteCloudFile(fileId);
      // The counter is incremented under progressLock because ten workers update it at once.
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
        return;
      }
      progressCount++;
      progressLock.release();

      //進捗状況の更新
      if(progressView != null){
        // Integer math: with 37 of 120 done, 37 * 100 / 120 gives 30.
        final int newProgress = progressCount * 100 / totalCount;
        final String countText = String.format(Locale.US, "%d/%d", progressCount, totalCount);
        // The remaining-time text is recomputed only when the count is a multiple of 10; other
        // updates show the last text.
        if(progressCount % 10 == 0)
          estimatedTimeText = estimateRemainingTime();
        final Handler mainHandler = new Handler(Looper.getMainLooper());
        mainHandler.post(new Runnable(){
          @Override
          public void run(){
            progressView.setProgress(newProgress);
            progressView.setCountText(estimatedTimeText, countText);
          }
        });
      }
    }
  }

  //===============================================================
  //ローカルのリスト復元フォルダを削除する
  //===============================================================
  void clearLocalBackupDir()
  {
    // ベース
    File parent = AppContext.getInstance().getContext().getFilesDir();
    // 復元フォルダ
    File listRestoreDir = new File(parent, backupRestoreDirName);
    // Any failure to delete the staging folder is ignored.
    try{
      FileNames.deletePath(listRestoreDir.getAbsolutePath());
    }catch (Exception e){
    }
  }

  //===============================================================
  // フォルダ内のすべてのファイルを再帰的にリストアップ
  //===============================================================
  File[] listFilesRecursive(File folder){
    // Flattens the tree to files only; directories never appear in the result. Returns null when
    // folder cannot be listed, for example when it does not exist, and an empty array for an empty
    // folder.
    ArrayList<File> fileList = new ArrayList<File>();
    //リストアップ対象ファイルを取得
    File[] fileNames = folder.listFiles();
    if(fileNames != null){
      for(int i=0; i<fileNames.length; i++){
        //対象がフォルダだった場合、再帰的に処理
        if(fileNames[i].isDirectory() == true){
          // A subfolder that cannot be listed returns null and contributes nothing.
          File[] fileNamesInner = listFilesRecursive(fileNames[i]);
          if(fileNamesInner != null){
            for(int j=0; j<fileNamesInner.length; j++)
              fileList.add(fileNamesInner[j]);
          }
        }
        else
          fileList.add(fileNames[i]);
      }
      return fileList.toArray(new File[fileList.size()]);
    }
    return null;
  }

  //===============================================================
  // セッションID再生成
  //===============================================================
  void regenerateSessionId()
  {
    // A random UUID, so each new session gets its own remote folder name.
    sessionId = UUID.randomUUID().toString();
  }

  //===============================================================
  //  Filesのサブフォルダに対応するIDを得る
  //===============================================================
  String getFilesDirId(String dataId)
  {
    // Looks up the folder named dataId directly under the root folder and memoizes it; a miss is
    // not cached, so a later call searches again. Returns null when the root or the folder is
    // missing.
    if(filesDirIdCache.get(dataId) == null){
      String folderId = getRootFolderId();
      if(folderId != null)
      {
        String filesDirId = cloudService.findFolderId(folderId, dataId);
        if(filesDirId != null){
          filesDirIdCache.put(dataId, filesDirId);
        }
      }
    }
    return filesDirIdCache.get(dataId);
  }

  //===============================================================
  // バックアップ一覧を取得
  //===============================================================
  void fetchBackupList(final ResultCallback<ArrayList<BackupEntry>> callback)
  {
    // 状態確認
    if(cloudService == null)
      return;

    // ドライブスレッドで一覧取得
    handler.post(new Runnable(){
      // On the drive thread: searches for every device list file by name, downloads each to a temp
      // file, parses it and collects entries whose id is not empty.
      @Override
      public void run(){

        //デバイスリストファイルID一覧を取得
        ArrayList<String> devListIds = cloudService.findFileIdsByName(deviceListFileName);
        // The list is rebuilt on each call, and progressCount is reused here as the count of
        // processed device files.
        backupList.clear();
        progressCount = 0;

        //デバイス不存在
        if(devListIds.size() == 0){
          if(callback != null)
            callback.onResult(null);
          return;
        }

        //デバイスリスト配列分ループ
        for(int i=0; i<devListIds.size(); i++){
          String fileId = devListIds.get(i);
          //ファイルをダウンロードしてメモリー展開

          byte data[] = cloudService.downloadFileBytes(fileId);
          FileNames.ensureNestedFilesDir("temp", "backupcloud");
          // The same temp name is reused for each device file; tasks on the drive thread run one
          // at a time, and each file is deleted right after parsing.
          File devFile = FileNames.getNestedFilesFile("temp", "backupcloud", deviceListFileName);
          cloudService.writeBytes(devFile, data);

          //デバイスファイル解析
          BackupEntry device = readBackupInfo(devFile);
          devFile.delete();

          //インタンスを保存
          if(!device.id.equals("")){
            // If the wait for listLock is interrupted, callback receives null and the remaining
            // files are not read.
            try{
              listLock.acquire();
            }catch(InterruptedException e){
              if(callback != null)
                callback.onResult(null);
              return;
            }
            backupList.add(device);
            listLock.release();
          }

          // callback fires once, after the last file: with three device files it runs when the
          // count reaches 3, counting files skipped for an empty id too.
          progressCount++;
          if(progressCount >= devListIds.size()){
            if(callback != null)
              callback.onResult(backupList);
            return;
          }
        }

        return;
      }
    });
  }

  //===============================================================
  //フォルダ内のすべてのファイルを再帰的にカウントアップ
  //===============================================================
  int countFilesRecursive(File folder){
    // Counts files only, with the same traversal as listFilesRecursive, so the count matches the
    // files that method yields for the same tree.
    int count = 0;
    //リストアップ対象ファイルを取得
    File[] fileNames = folder.listFiles();
    if(fileNames != null){
      for(int i=0; i<fileNames.length; i++){
        //対象がフォルダだった場合、再帰的に処理
        if(fileNames[i].isDirectory() == true)
          count += countFilesRecursive(fileNames[i]);
        else
          count++;
      }
      return count;
    }
    // A folder that cannot be listed counts as zero.
    return 0;
  }

  //===============================================================
  // ローカルファイルの数をカウントアップ
  //===============================================================
  int countLocalFiles()
  {
    // ベース
    File filesDir = AppContext.getInstance().getContext().getFilesDir();

    // 列挙ディレクトリ
    int count = 0;
    // Sums the files under each folder named in BackupManager.dataFolders; startFullBackup uses
    // the sum as totalCount.
    for(int i=0; i<BackupManager.dataFolders.length; i++){
      File targetDir = new File(filesDir, BackupManager.dataFolders[i]);
      count += countFilesRecursive(targetDir);
    }
    return count;
  }

  //===============================================================
  //文字列を分解してArrayListに復元
  //===============================================================
  ArrayList<String> toRelativeSegments(String path)
  {
    //配列を初期化
    ArrayList<String> dirList = new ArrayList<String>();
    //ベースフォルダ(filesDir)を取得
    File filesDir = AppContext.getInstance().getContext().getFilesDir();
    // Every segment up to and including the first one equal to the files directory's own name is
    // dropped: for /data/user/0/pkg/files/maps/a/x.dat, with a files directory named files, the
    // result is [maps, a, x.dat]. If no segment matches, the result is empty.
    String dirName = filesDir.getName();
    //分割開始フラグ
    int count = 0;
    String[] splitDirs = path.split("/");
    dirList.clear();
    for(int i=0; i<splitDirs.length; i++){
      // count acts as a flag: 0 until the base name is seen, then 1 for the rest of the path.
      if(count == 0){
        if(splitDirs[i].equals(dirName))
          count = 1;
      }
      else
        dirList.add(splitDirs[i]);
    }
    return dirList;
  }

  //===============================================================
  //文字列を分解してArrayListに
  //===============================================================
  ArrayList<String> splitPath(String path)
  {
    //配列を初期化
    ArrayList<String> dirList = new ArrayList<String>();
    //ベースフォルダ(filesDir)を取得
    File filesDir = AppContext.getInstance().getContext().getFilesDir();
    // Splits on every slash with no base stripped; a leading slash yields an empty first segment,
    // and String.split drops trailing empty segments.
    String[] splitDirs = path.split("/");
    dirList.clear();
    for(int i=0; i<splitDirs.length; i++){
      dirList.add(splitDirs[i]);
    }
    return dirList;
  }

  //===============================================================
  //残り時間の目安を返す
  //===============================================================
  String estimateRemainingTime()
  {
    // Returns nothing until at least 100 tasks are done, for batches of fewer than 1000, and
    // before a batch has started.
    if(progressCount < 100 || totalCount < 1000 || startTime == null)
      return "";
    // 経過時間（ミリ秒）
    Date now = new Date();
    long elapsedMillis = now.getTime() - startTime.getTime();
    // Scales the elapsed time by remaining over done and then divides by 1000, so the value is in
    // seconds: with 200 of 2000 done after 60000 ms, 1800 * 60000 / 200 / 1000 gives 540.
    long remainingMillis = (totalCount - progressCount) * elapsedMillis / progressCount / 1000;
    String unitText = "";
    // 540 seconds falls in the middle branch and shows 9 minutes; 3700 seconds shows 1 hour 1
    // minute; 60 seconds or less is shown in seconds.
    if(remainingMillis >= 3600)
      unitText = String.format(Locale.US, "%d時間%d分", remainingMillis / 3600, remainingMillis % 3600 / 60);
    else if(remainingMillis > 60)
      unitText = String.format(Locale.US, "%d分", remainingMillis % 3600 / 60);
    else
      unitText = String.format(Locale.US, "%d秒", remainingMillis);
    return "残り約" + unitText;
  }

  //===============================================================
  // 状態を取得
  //===============================================================
  int getState()
  {
    return state;
  }

  //===============================================================
  // ルートフォルダID取得
  //===============================================================
  String getRootFolderId()
  {
    // Memoized lookup of the root folder under the drive root; a null result is not cached, and
    // loadRootFolder overwrites the field after it finds or creates the folder.
    if(rootFolderId == null){
      rootFolderId = cloudService.findFolderId("root", mapFolderName);
    }
    return rootFolderId;
  }

  //===============================================================
  // セッションID取得
  //===============================================================
  String getSessionId()
  {
    return sessionId;
  }

  //===============================================================
  // セッション開始
  //===============================================================
  String startNewSession(final ResultCallback<Boolean> callback)
  {
    // Returns the new session id at once while folder setup runs later on the drive thread;
    // callback gets false synchronously, with an empty id returned, when no service is set or a
    // job is running.
    if(cloudService == null){
      if(callback != null)
        callback.onResult(false);
      return "";
    }

    // すでにセッションが開始されている場合はキャンセル
    if(state != STATE_STopped){
      if(callback != null)
        callback.onResult(false);
      return "";
    }

    // 未同期ファイルとキャッシュをクリア
    pendingFiles.clear();
    // Folder ids and the timestamp file id belong to the old session, so they are cleared before
    // the id changes.
    parentFolderIdCache.clear();
    cachedSessionFolderId = null;

    // セッションIDを再生成
    regenerateSessionId();

    // セッション
    handler.post(new Runnable(){
        @Override
        public void run(){

        // ルートフォルダID取得
        String rootFolderId = getRootFolderId();
        // A folder already named with the fresh UUID is removed before setup, so the session
        // starts from an empty folder.
        if(rootFolderId != null)
        {
          // 同名のセッションフォルダがあれば削除
          String sessionFolderId = cloudService.findFolderId(rootFolderId, getSessionId());
          if(sessionFolderId != null)
            cloudService.deleteFolderRecursive(sessionFolderId, null, null);
        }

        //ルートフォルダを作成
        loadRootFolder();

        // Runs after loadRootFolder and reports true whatever that call found or created.
        if(callback != null)
          callback.onResult(true);
      }
    });
    // The id is set synchronously by regenerateSessionId, so it is valid even before the posted
    // setup runs.
    return sessionId;
  }

  //===============================================================
  // ダーティフラグアクセサ
  //===============================================================
  boolean isHasPendingChangesAccessor()
  {
    return hasPendingChanges;
  }

  //===============================================================
  // ファイル状態復元
  //===============================================================
  void loadFileStates()
  {
    // Reads back the file saveFileStates writes: int version, int count, then count triples of
    // path, session text and deletion flag. When the file cannot be opened, pendingFiles is left
    // unchanged.
    File saveFile = FileNames.getFilesFile(cloudFolderName, "backup_cloud_reserved.dat");

    FileInputStream fis;
    try{
      fis = new FileInputStream(saveFile);
    }
    catch(Exception e){
        return;
    }

    // ファイル読み込み
    try{
      fileLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    BufferedInputStream bis = new BufferedInputStream(fis);
    DataInputStream din = new DataInputStream(bis);
    try{
      int version = din.readInt();
      // A version below 100 leaves the map unchanged; an error partway keeps the entries read so
      // far, because the map was cleared before reading.
      if(version >= 100){
        pendingFiles.clear();
        int itemCount = din.readInt();
        for(int i=0; i<itemCount; i++){
	        String key = din.readUTF();
          ConditionText val = new ConditionText("", false);
          val.text = din.readUTF();
          val.flag = din.readBoolean();
          pendingFiles.put(key, val);
        }
      }
    }
    catch(Exception e){
    }
    finally{
      try{
        din.close();
      }catch(Exception e){
      }
      // Released in finally so an early read error cannot leave the lock held.
      fileLock.release();
    }
  }

  //===============================================================
  //タイムスタンプの取得
  //===============================================================
  void fetchTimestamp(final String folderId, final ResultCallback<Long> callback)
  {
    // On the drive thread, resolves the timestamp file id, downloads the file to a temp file and
    // reads an int version and then a long timestamp. callback receives 0 when the version is
    // below 100, and also on a read error, because finally runs before the return in catch; when
    // no timestamp file is found or the temp file cannot be opened, callback is not called.
    handler.post(new Runnable(){
      @Override
      public void run(){
        // タイムスタンプファイルID取得
        String devId = null;
        String timeId = null;
        // The cached id is used only for the current session; any other folderId is looked up on
        // every call.
        if(folderId.equals(sessionId) && cachedSessionFolderId != null)
          timeId = cachedSessionFolderId;
        else{
          devId = getFilesDirId(folderId);
          if(devId != null)
            timeId = cloudService.findFileId(devId, timestampFileName);
          // Stores the found id, possibly null, as the session's cached timestamp file id.
          if(folderId.equals(sessionId))
            cachedSessionFolderId = timeId;
        }

        if(timeId != null)
        {
          byte data[] = cloudService.downloadFileBytes(timeId);

          // 仮ファイルを作成
          FileNames.ensureNestedFilesDir("temp", "backupcloud");
          // Fixed temp name; it is written and deleted within this one task on the drive thread.
          File saveFile = FileNames.getNestedFilesFile("temp", "backupcloud", timestampFileName);
          cloudService.writeBytes(saveFile, data);

          FileInputStream fis;
          try{
            fis = new FileInputStream(saveFile);
          }
          catch(Exception e){
            return;
          }

          BufferedInputStream bis = new BufferedInputStream(fis);
          DataInputStream din = new DataInputStream(bis);
          long timestamp = 0;
          try{
            int version = din.readInt();
            if(version >= 100){
              timestamp = din.readLong();
            }
          }
          catch(Exception e){
            return;
          }
          finally{
            try{
              din.close();
            }
            catch(Exception e){
            }
            // The temp file is deleted before callback runs, whether or not the read succeeded.
            saveFile.delete();
            if(callback != null)
              callback.onResult(timestamp);
          }
        }
      }
    });
  }


  //===============================================================
  // バックアップ情報読み出し
  //===============================================================
  BackupEntry readBackupInfo(File saveFile)
  {
    // Starts from an entry with an empty id, which fetchBackupList skips; that entry is returned
    // when the file cannot be opened or its version is below 100.
    BackupEntry device = new BackupEntry("", "", "", "", 0,false, false);

    FileInputStream fis;
    try{
      fis = new FileInputStream(saveFile);
    }
    catch(Exception e){
      return device;
    }
    BufferedInputStream bis = new BufferedInputStream(fis);
    DataInputStream din = new DataInputStream(bis);
    try{
      int version = din.readInt();
      if(version >= 100){
        // Each item overwrites the same entry, so with several items only the last is kept;
        // writeBackupInfo writes a count of 1.
        int itemCount = din.readInt();
        for(int i=0; i<itemCount; i++){
          device.id = din.readUTF();
          device.osVersion = din.readUTF();
          device.manufacturer = din.readUTF();
          device.model = din.readUTF();
          device.timestamp = din.readLong();
        }
      }
    }
    catch(Exception e){
    }
    finally{
      try{
        din.close();
      }catch(Exception e){
      }
    }
    // On a read error the fields read so far are kept, so a file cut short can return a non-empty
    // id with default values in the later fields.
    return device;
  }

  //===============================================================
  // ローカルファイル削除時にクラウドからも削除（設定により記録のみ）
  //===============================================================
  void onLocalFileDeleted(final File file)
  {
    // ダーティでなければ無視
    if(!hasPendingChanges)
      return;

    // 状態確認
    if(cloudService == null)
      return;
    // Ignored unless the session is marked dirty, a service is set and no batch job is running.
    if(state != STATE_STopped)
      return;

    handler.post(new Runnable(){
      @Override
      public void run(){
        // With showLabels set, the deletion is only recorded for a later flush; otherwise it is
        // removed remotely at once, the timestamp is bumped on success, and any recorded changes
        // are replayed.
        if(settings.showLabels)
          markFileDeleted(file);
        else
        {
          if(deleteRemoteEntry(file))
            uploadTimestamp(sessionId, new Date().getTime(), null);	// タイムスタンプを更新
          flushPendingChanges();
        }
      }
    });
  }

  //===============================================================
  //クラウドからデバイスリストファイルを削除する
  //===============================================================
  boolean deleteDeviceList(String dataId)
  {
    //状態確認
    if(!dataId.equals("")){
      // Deletes the device list file. An empty id returns false.
      String devId = getFilesDirId(dataId);
      // Returns false when the data folder or the device list file is not found, and true once a
      // delete has been requested, whatever that call returns.
      if(devId != null){
        String devListId = cloudService.findFileId(devId, deviceListFileName);
        if(devListId != null){
          deleteCloudFile(devListId);
          return true;
        }
      }
    }
    return false;
  }

  //===============================================================
  //バックアップからファイルを削除
  //===============================================================
  boolean deleteCloudFile(String fileId)
  {
    // Thin wrapper; besides file ids, startBackup and startFullBackup pass folder ids here.
    return cloudService.deleteFile(fileId);
  }

  //===============================================================
  //ファイルやフォルダをクラウドから削除
  //===============================================================
  boolean deleteRemoteEntry(File file)
  {
    // 対象フォルダ特定
    ArrayList<String> fileList = toRelativeSegments(file.getAbsolutePath());
    // An empty segment list means the path is not under the files directory, and the method
    // returns false.
    if(fileList.size() > 0){
      // parentFolderIdCache is keyed by local parent path; a hit skips the folder walk below.
      String parentPath = file.getParent();
      String folderId = "";
      if(parentFolderIdCache.get(parentPath) != null)
        folderId = parentFolderIdCache.get(parentPath);
      else{
        // セッションフォルダが見つからなければ空のIDのまま
        String dataFolderId = getFilesDirId(sessionId);
        if(dataFolderId != null){
          // サブフォルダ
          for(int i=0; i<fileList.size() - 1; i++){
            // ルートは飛ばす
            if(fileList.get(i).equals(""))
              continue;
            // 移動
            String subfolderId = cloudService.findFolderId(dataFolderId, fileList.get(i));
            // A missing intermediate folder means there is nothing remote to delete, so the call
            // counts as done and returns true.
            if(subfolderId == null)
              return true;
            dataFolderId = subfolderId;
          }
          // The walk skips the last segment, the entry's own name, leaving folderId at its parent.
          folderId = dataFolderId;
        }
      }
      // フォルダが見つかれば、対象を削除
      if(folderId != null){
        String itemFolderId = "";
        String delFileId = "";
        // ファイルがフォルダだったら削除
        if(file.isDirectory()){
          // A local directory is matched only against a remote folder of the same name.
          itemFolderId = cloudService.findFolderId(folderId, file.getName());
          if(itemFolderId == null)
            return true;
        }
        else{
          // ファイルを削除
          delFileId = cloudService.findFileId(folderId, file.getName());
          // A local path that is not a directory, which includes one already deleted, is tried
          // first as a remote file and then as a remote folder.
          if(delFileId != null)
          {
            deleteCloudFile(delFileId);
            return true;
          }
          // フォルダを削除
          itemFolderId = cloudService.findFolderId(folderId, file.getName());
          if(itemFolderId == null)
            return true;
        }
        // 再帰削除する
        cloudService.deleteFolderRecursive(itemFolderId, null, null);
        // Drops a cache entry keyed by the deleted folder's own path, which uploads store as the
        // parent path of its children.
        parentFolderIdCache.remove(file.getAbsolutePath());
        return true;
      }
    }
    return false;
  }

  //===============================================================
  //ダウンロードしたデータのファイル置き換え
  //===============================================================
  boolean swapBackupDirectories()
  {
    // For each data folder with a staged copy: delete any leftover __old__ copy, move the live
    // folder to __old__, move the staged folder into place, then delete __old__. A failed step
    // stops the loop; if only the final move failed, the old copy is first moved back.
    File filesDir = AppContext.getInstance().getContext().getFilesDir();
    boolean result = false;

    File listRestoreDir = new File(filesDir, backupRestoreDirName);
    // i is declared outside the loop so the end check can tell whether every folder was handled: a
    // break leaves i below the length, while folders with no staged copy are skipped by continue
    // and do not count as failures.
    int i;
    for(i=0; i<BackupManager.dataFolders.length; i++){
      // リストアフォルダ
      File restoreFolder = new File(listRestoreDir, BackupManager.dataFolders[i]);

      // 既存フォルダ
      File targetFolder = new File(filesDir, BackupManager.dataFolders[i]);

      // __old__の押し出し
      File oldDir = new File(filesDir, "__old__");
      File oldFolder = new File(oldDir, BackupManager.dataFolders[i]);

      // 目標ディレクトリが存在しなければ何もしない
      if(!restoreFolder.exists())
        continue;

      // 既存の__old__があれば削除
      if(oldFolder.exists()){
        try {
            FileNames.deletePath(oldFolder.getAbsolutePath());
        }catch (Exception e){
            break;
        }
      }

      // 作成
      oldDir.mkdir();

      // 既存ディレクトリがあれば__old__に移動
        if(targetFolder.exists()){
        // If the live folder cannot be moved aside, the loop stops before anything else is changed
        // for that folder.
        if(!targetFolder.renameTo(oldFolder)){
            break;
        }
      }

      // 復元ディレクトリにリネーム
      if(!restoreFolder.renameTo(targetFolder)){
        // Puts the live folder back from __old__ when the staged folder could not take its place.
        if(oldFolder.exists()){
          oldFolder.renameTo(targetFolder);
        }
        break;
      }

      // 成功すれば__old__を削除
      if(oldFolder.exists()){
        try {
            FileNames.deletePath(oldFolder.getAbsolutePath());
        }catch (Exception e){
          // A failed cleanup also stops the loop, so later folders keep their live copies and the
          // result is false.
          break;
        }
      }
    }

    // すべてのフォルダを置き換えられた場合のみ成功
    if(i >= BackupManager.dataFolders.length)
      result = true;

    // 必ずこのディレクトリを消す
    if(listRestoreDir.exists()){
      // The staging root is deleted in every case, including after a partial failure, so the next
      // restore starts from an empty staging folder.
      try{
        FileNames.deletePath(listRestoreDir.getAbsolutePath());
      }catch(Exception e){
      }
    }

    return result;
  }

  //===============================================================
  // ファイル追加を記録
  //===============================================================
  void markFileAdded(File file)
  {
    // ファイル態勢を保存
    try{
      // Records the absolute path with the current session id and the deletion flag false,
      // replacing any earlier record for that path, then rewrites the save file.
      fileLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    pendingFiles.put(file.getAbsolutePath(), new ConditionText(sessionId, false));
    // Released before saveFileStates, which acquires the same one-permit semaphore; a Semaphore is
    // not reentrant, so holding it there would block this thread.
    fileLock.release();
    saveFileStates();
  }

  //===============================================================
  // ファイル削除を記録
  //===============================================================
  void markFileDeleted(File file)
  {
    // ファイル態勢を保存
    try{
      fileLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    // Same as markFileAdded but with the deletion flag set; a later add or delete for the same
    // path replaces this record.
    pendingFiles.put(file.getAbsolutePath(), new ConditionText(sessionId, true));
    fileLock.release();
    saveFileStates();
  }

  //===============================================================
  // バックアップから復元
  //===============================================================
  void restoreBackup(final String dataId)
  {
    // 状態確認
    if(state !=  STATE_STopped){
      // Reports false through completionCallback while another job runs; otherwise STATE_RESTORE
      // is set synchronously, so later callers are refused before the drive task starts.
      if(completionCallback != null)
        completionCallback.onResult(false);
      return;
    }
    state = STATE_RESTORE;

    //初期化
    cancelled = false;
    progressCount = 0;
    cachedSessionFolderId = null;
    cancelled = false;
    failed = false;

    // 中断コールバック設定
    if(progressView != null)
      progressView.cancelTask = new ValueProvider<Boolean>() {
        // The cancel action only raises the flag; listing stops through checkCancel, and
        // restoreOneFile skips work once it sees the flag.
        @Override
        public Boolean get(){
          cancelled = true;
          return true;
        }
      };

    // 復元スレッド起動
    handler.post(new Runnable(){
        @Override
        public void run(){

          // セッションのファイルId一覧を取得
          String folderId = getFilesDirId(dataId);
          if(folderId != null)
          {
            // リストア先ディレクトリを削除
            File filesDir = AppContext.getInstance().getContext().getFilesDir();
            // The staging folder is emptied first so files from an earlier attempt are not mixed
            // with this one.
            File listRestoreDir = new File(filesDir, backupRestoreDirName);
            try{
              FileNames.deletePath(listRestoreDir.getAbsolutePath());
            }catch(Exception e){
            }

            // パラメータ
            progressCount = 0;

            // 処理継続チェック
            ValueProvider<Boolean>checkCancel = new ValueProvider<Boolean>() {
              @Override
              public Boolean get(){
                if(cancelled)
                  return true;
                else
                  return false;
              }
            };
            // 列挙コールバック
            ValueProvider<Boolean>callback = new ValueProvider<Boolean>() {
              @Override
              public Boolean get(){
                // During listing the total is unknown, so only the running count of found items is
                // shown.
                if(progressView != null){
                  progressCount++;
                  final String progressCountText = String.format(Locale.US, "%d", progressCount);
                  final Handler mainHandler = new Handler(Looper.getMainLooper());
                  mainHandler.post(new Runnable(){
                      @Override
                      public void run(){
                    	  progressView.setProgress(1);
                    	  progressView.setCountText("", progressCountText);
                      }
                    });
                }
                return true;
              }
            };
            // restoreOneFile uses each entry's key as the relative path and its value as the
            // remote file id.
            ArrayList<KeyValue> fileList = cloudService.listFilesRecursive(folderId, "", checkCancel, callback);

            // 中断
            if(cancelled){
              // A cancel during listing ends the restore with completionCallback true and nothing
              // downloaded.
              state = STATE_STopped;
              if(completionCallback != null)
                completionCallback.onResult(true);
              return;
            }

            //スレッド初期化
            final String threadName[] ={"copyThread0", "copyThread1", "copyThread2", "copyThread3", "copyThread4", "copyThread5", "copyThread6", "copyThread7", "copyThread8", "copyThread9"};
            // Same fixed pool of ten workers as the other batch jobs.
            HandlerThread copyThread[] = {null, null, null, null, null, null, null, null, null, null};
            Handler copyHandler[] = {null, null, null, null, null, null, null, null, null, null};
            for(int i=0; i<10; i++){
              copyThread[i] = new HandlerThread(threadName[i]);
              copyThread[i].start();
              copyHandler[i] = new Handler(copyThread[i].getLooper());
            }

            //進捗確認初期化
            threadCount = 10;

            if(progressView != null){
                final Handler mainHandler = new Handler(Looper.getMainLooper());
                mainHandler.post(new Runnable(){
                    @Override
                    public void run(){
                        progressView.setIndeterminate(false);
                    }
                });
            }
            progressCount = 0;
            // One restore task per listed file, which is also the count the wait loop expects.
            totalCount = fileList.size();
            startTime = new Date();
            
            // ファイルコピー予約
            int index = 0;
            for(int i=0; i<fileList.size(); i++){
              final String key = fileList.get(i).key;
              final String fileId = fileList.get(i).value;
              // File i goes to worker i % 10, so consecutive files land on different workers.
              int threadIndex = i % threadCount;
              if(threadIndex >= 0 && threadIndex < 10){
                copyHandler[threadIndex].post(new Runnable(){
                    @Override
                    public void run(){
                      restoreOneFile(key, fileId);
                    }
                  });
                // index counts only the tasks actually posted, so the wait loop's target matches
                // what will run.
                index++;
              }
            }
            //ファイルのコピー処理が完了するまで待機
            while(progressCount < index){
              // Polls once a second until every posted restore task has counted itself.
              try{
                Thread.sleep(1000);
              }catch(InterruptedException e){}
            }

            for(int i=0; i<10; i++)
              copyThread[i].quit();

            // Downloaded files are left in the staging folder; this method does not move them into
            // place.
            state = STATE_STopped;
            // failed is set by any task that escaped the staging folder or ran out of retries,
            // turning the result to false.
            if(completionCallback != null)
              completionCallback.onResult(failed ? false : true);
          }
          else{
            state = STATE_STopped;
            if(completionCallback != null)
              completionCallback.onResult(false);
          }
        }
      });
  }

  //===============================================================
  // 1ファイル復元
  //===============================================================
  void restoreOneFile(final String key, final String fileId)
  {
    // フラグチェック
    if(cancelled || failed){
      // After a cancel or an earlier failure the task is skipped but still counted, so
      // restoreBackup's wait loop ends.
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
    	  return;
      }
      progressCount++;
      progressLock.release();
      return;
    }
    ArrayList<String> paths = splitPath(key);
    // A key whose resolved path leaves the staging folder, for example through .. segments, is not
    // written and marks the whole restore as failed.
    if(!isInsideRestoreDir(paths)){
      failed = true;
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
        return;
      }
      progressCount++;
      progressLock.release();
      return;
    }
    final File dir = ensureLocalDir(paths);
    // The last segment is the file name; ensureLocalDir created the folders for the rest.
    File file = new File(dir, paths.get(paths.size() - 1));

    // ダウンロード処理
    boolean isSucceeded = false;
    
    int retry = retryCount;
    while(!isSucceeded && retry >= 0){
      // downloadAndUnzip is retried until it returns true or the retries run out.
      isSucceeded = cloudService.downloadAndUnzip(fileId, file);
      retry--;
      try{
        Thread.sleep(100);
      }catch(InterruptedException e){
      }
    }

    // One file that fails every try marks the whole restore as failed, and the later tasks then
    // skip their work.
    if(!isSucceeded)
      failed = true;

    try{
      progressLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    progressCount++;
    progressLock.release();
    
    if(progressView != null){
      // Integer math, as in uploadBackupFile: 37 of 120 done shows 30 percent.
      final int newProgress = progressCount * 100 / totalCount;
      final String countText = String.format(Locale.US, "%d/%d", progressCount, totalCount);
      if(progressCount % 10 == 0)
        estimatedTimeText = estimateRemainingTime();
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable(){
        @Override
        public void run(){
          progressView.setProgress(newProgress);
          progressView.setCountText(estimatedTimeText, countText);
        }
      });
    }

  }

  //===============================================================
  // 復元先のパスがリストア用フォルダ内にあるか確認
  //===============================================================
  private boolean isInsideRestoreDir(ArrayList<String> paths)
  {
    // Canonical paths resolve .. and links; the trailing separator stops a sibling such as
    // BackupRestoreX from passing the prefix test and also rejects a target equal to the base
    // itself.
    File base = new File(AppContext.getInstance().getContext().getFilesDir(), backupRestoreDirName);
    File target = base;
    for(String name : paths)
      target = new File(target, name);
    try{
      String basePath = base.getCanonicalPath() + File.separator;
      return target.getCanonicalPath().startsWith(basePath);
    }catch(IOException e){
      // A path that cannot be resolved is treated as outside.
      return false;
    }
  }

  //===============================================================
  // ファイル状態を保存
  //===============================================================
  void saveFileStates()
  {
    // Writes int version 100, int count, then path, session text and deletion flag per entry, the
    // format loadFileStates reads. With no entries the file is left at zero bytes, which
    // loadFileStates reads as an error and ignores.
    File saveFile = FileNames.getFilesFile(cloudFolderName, "backup_cloud_reserved.dat");
    // ディレクトリ存在保証
    FileNames.ensureFilesDir(cloudFolderName);

    FileOutputStream fos;
    try{
      // Opening the stream truncates the old file, before the lock is taken.
      fos = new FileOutputStream(saveFile);
    }catch(Exception e){
        return;
    }

    // ファイル書き出し
    try{
      fileLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    BufferedOutputStream bos = new BufferedOutputStream(fos);
    DataOutputStream dos = new DataOutputStream(bos);

    // ペンディング情報がなければ何もしない
    if(pendingFiles.size() <= 0)
    {
      try{
        dos.close();
      }catch(Exception e){}
      fileLock.release();
      return;
    }

    try{
      dos.writeInt(100);					// バージョン	4byte
      dos.writeInt(pendingFiles.size());		// 項目数			4byte
      // Iterates over keys and looks each value up, so the count written matches the entries
      // written while fileLock is held.
      for (String key : pendingFiles.keySet()) {
        dos.writeUTF(key);
        dos.writeUTF(pendingFiles.get(key).text);
        dos.writeBoolean(pendingFiles.get(key).flag);
      }
    }catch(Exception e){
      e.printStackTrace();
    }finally{
      try{
        dos.close();
      }catch(Exception e){}
    }
    fileLock.release();
  }

  //===============================================================
  // タイムスタンプアップロード
  //===============================================================
  void uploadTimestamp(final String dataId, final long timestamp, final ResultCallback<Boolean> callback)
  {
    // 仮ファイルを作成
    FileNames.ensureNestedFilesDir("temp", "backupcloud");
    // A random suffix keeps temp files apart: the file is written on the caller's thread and
    // uploaded later on the drive thread, so several calls can be queued at once.
    File saveFile = FileNames.getNestedFilesFile("temp", "backupcloud", timestampFileName + "." + UUID.randomUUID().toString());
    FileOutputStream fos;
    try{
      fos = new FileOutputStream(saveFile);
    }
    catch(Exception e){
      return;
    }

    BufferedOutputStream bos = new BufferedOutputStream(fos);
    DataOutputStream dos = new DataOutputStream(bos);
    try{
      dos.writeInt(100);					// バージョン	4byte
      dos.writeLong(timestamp);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      try{
        dos.close();
      }catch(Exception e){}

      // Upload, cache update and temp file deletion happen in this posted task, after the stream
      // is closed.
      handler.post(new Runnable(){
        @Override
        public void run(){
          String fileId = null;
          // セッションIDのみキャッシュあるかチェック
          if(dataId.equals(sessionId) && cachedSessionFolderId != null)
            fileId = cachedSessionFolderId;
          else{
            // セッションフォルダ検索
            String dataFolderId = getFilesDirId(dataId);
            if(dataFolderId != null)
            {
              // タイムスタンプファイル検索
              fileId = cloudService.findFileId(dataFolderId, timestampFileName);
            }
          }

          // An existing timestamp file is updated in place; otherwise a new one is uploaded to the
          // data folder and, for the current session, its id is cached.
          if(fileId != null){
            cloudService.updateFile(fileId, timestampFileName, saveFile);
          }
          else{
            // セッションフォルダ検索
            String dataFolderId = getFilesDirId(dataId);

            if(dataFolderId != null)
            {
              String timeId = cloudService.uploadFileWithRetry(dataFolderId, timestampFileName, saveFile);
              // セッションIDのみキャッシュ
              if(dataId.equals(sessionId))
                cachedSessionFolderId = timeId;
            }
          }
          // 削除
          saveFile.delete();

          // callback receives true even when no data folder was found and nothing was sent.
          if(callback != null)
            callback.onResult(true);
        }
      });
    }
  }

  //===============================================================
  // 更新マークをつける
  //===============================================================
  void markDirty()
  {
    hasPendingChanges = true;
  }

  //===============================================================
  // 前回バックアップからのセッションを開始
  //===============================================================
  void beginSession(String dataId)
  {
    // Resumes an earlier session: a non-empty dataId becomes the session id and marks it dirty,
    // and pendingFiles is then reloaded on the drive thread. An empty dataId keeps the current id
    // and flag.
    if(state != STATE_STopped)
      return;

    // 状態設定
    if(!dataId.equals("")){
      sessionId = dataId;
      hasPendingChanges = true;
    }

    // ファイル状態復元
    handler.post(new Runnable(){
      @Override
      public void run(){
        // Runs on the drive thread, so it completes before any later change task posted there
        // reads pendingFiles.
        loadFileStates();
      }
    });
  }

  //===============================================================
  // ペンディング同期
  //===============================================================
  void runPendingBackup()
  {
    // Reports false when no service is set; when the session is not dirty or has no id,
    // completionCallback is not called at all.
    if(cloudService == null){
      if(completionCallback != null)
        completionCallback.onResult(false);
      return;
    }

    if(hasPendingChanges && !sessionId.equals("")){
      // Cleared before the job starts, so onLocalFileChanged and onLocalFileDeleted ignore changes
      // from here on.
      hasPendingChanges = false;
      // キャッシュ削除
      cachedSessionFolderId = null;
      // フォルダキャッシュと未同期ファイル一覧をクリア
      parentFolderIdCache.clear();
      // Unsaved records are dropped from memory here; the file on disk is not rewritten.
      pendingFiles.clear();

      // 中断フラグクリア
      cancelled = false;

      // 中断コールバック設定
      if(progressView != null){
        progressView.cancelTask = new ValueProvider<Boolean>() {
          @Override
          public Boolean get(){
            cancelled = true;
            return true;
          }
        };
          // 状態表示
        progressView.setIndeterminate(false);
      }

      // セッションのバックアップを削除
      ResultCallback<Boolean> callback = new ResultCallback<Boolean>(){
        // Runs when startBackup has deleted the session's remote files and folder, and only on
        // that path; a cancel during listing reports through completionCallback inside startBackup
        // instead.
        @Override
        public void onResult(Boolean success){

          // 記録を消去
          filesDirIdCache.remove(sessionId);

          // Forgets the session, as clearSession does, and sets state back to stopped before
          // reporting true.
          hasPendingChanges = false;
          // キャッシュ削除
          cachedSessionFolderId = null;
          sessionId = "";
          state = STATE_STopped;
          if(completionCallback != null)
            completionCallback.onResult(true);
        }
      };
      // sessionId is read here, before the callback clears it.
      startBackup(sessionId, callback);
    }
  }

  //===============================================================
  // バックアップ情報書き出し
  //===============================================================
  void writeBackupInfo(File saveFile, BackupEntry device)
  {
    // Format read by readBackupInfo: int version 100, count 1, four UTF strings and a long
    // timestamp.
    FileOutputStream fos;
    try{
      fos = new FileOutputStream(saveFile);
    }
    catch(Exception e){
      return;
    }

    BufferedOutputStream bos = new BufferedOutputStream(fos);
    DataOutputStream dos = new DataOutputStream(bos);
    try{
      dos.writeInt(100);					// バージョン	4byte
      // Exactly one entry is written per file.
      dos.writeInt(1);					// 項目数			4byte
      dos.writeUTF(device.id);
      dos.writeUTF(device.osVersion);
      dos.writeUTF(device.manufacturer);
      dos.writeUTF(device.model);
      dos.writeLong(device.timestamp);
    }
    catch(Exception e){
      e.printStackTrace();
    }
    finally{
      try{
        dos.close();
      }catch(Exception e){}
    }
  }

  //===============================================================
  // ローカルファイル変更時にクラウドファイルも変更コール
  //===============================================================
  void onLocalFileChanged(final File file)
  {
    // バックアップモードが終了していれば無視
    if(!hasPendingChanges)
      return;

    // 状態確認
    if(cloudService == null)
      return;
    // Ignored unless the session is dirty, a service is set and no batch job is running.
    if(state != STATE_STopped)
      return;

    handler.post(new Runnable(){
      @Override
      public void run(){
        // With showLabels set, the change is only recorded for a later flush; otherwise the file
        // is uploaded at once, the timestamp is bumped on success, and recorded changes are
        // replayed.
        if(settings.showLabels)
          markFileAdded(file);
        else
        {
          // ファイル操作
          if(uploadFile(file))
            uploadTimestamp(sessionId, new Date().getTime(), null);	// タイムスタンプを更新
          // Runs even when the upload found no folder, so older records are still replayed.
          flushPendingChanges();
        }
      }
    });
  }

  // ペンディングを反映
  void flushPendingChanges()
  {
    // 状態復元
    try{
      // Replays only records whose session text equals the current session id; records from other
      // sessions are dropped with the rest when the map is cleared.
      fileLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    if(pendingFiles.size() > 0)
    {
      // An add record uploads the file as it is now on disk; a deletion record removes the remote
      // file or folder.
      for (Entry<String, ConditionText> entry : pendingFiles.entrySet()) {
        String path = entry.getKey();
        ConditionText val = entry.getValue();
        // ファイルを取り出す
        File file = new File(path);
        // 削除フラグなければ
        if(!val.flag){
          // セッションが一致すれば更新
          if(val.text.equals(sessionId))
            uploadFile(file);
        }
        else{
          // 削除操作
          if(val.text.equals(sessionId))
            deleteRemoteEntry(file);
        }
      }
      // すべて消去
      pendingFiles.clear();
      // Released before saveFileStates, which takes the same non-reentrant lock, and then
      // reacquired so that the single release at the end balances both paths.
      fileLock.release();
      // タイムスタンプを更新
      uploadTimestamp(sessionId, new Date().getTime(), null);
      // ファイル状態を保存
      saveFileStates();
      try{
        fileLock.acquire();
      }catch(InterruptedException e){
        return;
      }
    }
    // Reached on both the empty and the non-empty path with the lock held once.
    fileLock.release();
  }

  // 記録を消去して終了
  void clearSession()
  {
    // 記録を消去
    filesDirIdCache.remove(sessionId);

    hasPendingChanges = false;
    // キャッシュ削除
    cachedSessionFolderId = null;
    // Only in-memory state is reset; remote folders and the save file stay as they are.
    sessionId = "";
  }

  // スレッド初期化
  void initThreads()
  {
    // ドライブスレッド
    driveThread = new HandlerThread("driveThread");
    // Each call starts a new drive thread, points handler at it and clears cloudService.
    driveThread.start();
    handler = new Handler(driveThread.getLooper());
    cloudService = null;
  }

  // 全ファイルを同期
  void startFullBackup()
  {
    // Reports false through completionCallback when a job is running or no service is set;
    // otherwise STATE_BACKUP is set synchronously before the work is posted.
    if(state != STATE_STopped){
      if(completionCallback != null)
        completionCallback.onResult(false);
      return;
    }
    if(cloudService == null)
    {
      if(completionCallback != null)
        completionCallback.onResult(false);
      return;
    }
    state = STATE_BACKUP;

    //初期化
    parentFolderIdCache.clear();
    // uploadedItems collects the ids of files uploaded in this run so a cancel can delete them.
    uploadedItems.clear();
    cancelled = false;

    // 中断コールバック設定
    if(progressView != null){
      // The cancel action only raises the flag; each pending upload task then skips its work and
      // counts itself.
      progressView.cancelTask = new ValueProvider<Boolean>() {
        @Override
        public Boolean get(){
          cancelled = true;
          return true;
        }
      };
      progressView.setIndeterminate(false);
    }

    handler.post(new Runnable(){
      @Override
      public void run(){
        // Reset on the drive thread before any task is posted.
        progressCount = 0;

        // ベースフォルダ(Files)
        File filesDir = AppContext.getInstance().getContext().getFilesDir();
      
        //スレッド初期化
        final String threadName[] ={"copyThread0", "copyThread1", "copyThread2", "copyThread3", "copyThread4", "copyThread5", "copyThread6", "copyThread7", "copyThread8", "copyThread9"};
        // Same fixed pool of ten workers as the other batch jobs.
        HandlerThread copyThread[] ={null, null, null, null, null, null, null, null, null, null};
        Handler copyHandler[] = {null, null, null, null, null, null, null, null, null, null};
        for(int i=0; i<10; i++){
            copyThread[i] = new HandlerThread(threadName[i]);
            copyThread[i].start();
            copyHandler[i] = new Handler(copyThread[i].getLooper());
        }
      
        //進捗確認初期化
        threadCount = 10;
        // Counted before listing, with the same traversal that listFilesRecursive uses below.
        totalCount = countLocalFiles();
        startTime = new Date();

        // index runs across all data folders, so the workers share the files of every folder in
        // turn.
        int index = 0;
        // 設定されたフォルダを列挙
        for(int i=0; i<BackupManager.dataFolders.length; i++){

          // 列挙ディレクトリ
          File targetDir = new File(filesDir, BackupManager.dataFolders[i]);

          // ファイル一覧を取得して保存
          File[] fileList = listFilesRecursive(targetDir);
          if(fileList != null){
            // ファイルコピー
            for(final File p : fileList){
              // Round robin: with 23 files, workers 0 to 2 get three files and the rest get two.
              int threadIndex = index % threadCount;
              if(threadIndex >= 0 && threadIndex < 10)
                copyHandler[threadIndex].post(new Runnable(){
                  @Override
                  public void run(){
                    uploadLocalFile(p);
                  }
                });
              index++;
            }
          }
        }
        //ファイルのコピー処理が完了するまで待機
        while(progressCount < index){
          // Polls once a second until every posted upload has counted itself.
          try{
            Thread.sleep(1000);
          }catch(InterruptedException e){}
        }
        //キャンセルされたかどうかを確認
        if(cancelled){
          //キャンセルされた時はアップロード済みファイルを削除
          if(progressView != null){
            final Handler mainHandler = new Handler(Looper.getMainLooper());
            mainHandler.post(new Runnable(){
              @Override
              public void run(){
                // The cancel button is hidden while the uploaded files are removed.
                progressView.setCancelVisible(false);
                progressView.setTitle("キャンセルの処理中です..");
                progressView.setCountText("", "");
              }
            });
          }
      
          // Cleanup reuses the progress counters: totalCount becomes the number of uploaded files
          // to delete.
          progressCount = 0;
          totalCount = uploadedItems.size();
          int cancelIndex = 0;
          for(int i=0; i<uploadedItems.size(); i++){
            final String fileId = uploadedItems.get(i);
            int threadIndex = cancelIndex % threadCount;
            if(threadIndex >= 0 && threadIndex < 10)
              copyHandler[threadIndex].post(new Runnable(){
                @Override
                public void run(){
                  // true makes uploadBackupFile delete the file even though cancelled is set.
                  uploadBackupFile(fileId, true);
                }
              });
            cancelIndex++;
          }
          //ファイル削除処理が完了するまで待機
          while(progressCount < cancelIndex){
            // Waits for every cleanup delete to count itself before the workers are stopped.
            try{
              Thread.sleep(1000);
            }catch(InterruptedException e){}
          }
          for(int i=0; i<10; i++)
            copyThread[i].quit();
          //セッションフォルダを削除
          final String fileID = getFilesDirId(sessionId);
          // The session folder itself is then deleted by id, if it can be found.
          if(fileID != null){
            deleteCloudFile(fileID);
          }
          // キャッシュ削除
          filesDirIdCache.remove(sessionId);
          // Both caches point into the deleted session folder.
          cachedSessionFolderId = null;

          state = STATE_STopped;
          // A cancelled backup reports false.
          if(completionCallback != null)
            completionCallback.onResult(false);
          return;
        }
        else{
          // Workers are stopped before the device list is written; every upload has counted itself
          // by now.
          for(int i=0; i<10; i++)
            copyThread[i].quit();
          // ディバイス情報をアップロード
          BackupEntry device = new BackupEntry(sessionId, android.os.Build.VERSION.RELEASE, android.os.Build.MANUFACTURER, android.os.Build.MODEL, new Date().getTime(), false, false);
          FileNames.ensureNestedFilesDir("temp", "backupcloud");
          // The device list records this session id, the OS release, the manufacturer, the model
          // and the current time, for fetchBackupList to read.
          File deviceFile = FileNames.getNestedFilesFile("temp", "backupcloud", deviceListFileName);
          //デバイスリストファイルを作成
          writeBackupInfo(deviceFile, device);
          // The device list goes into the session folder; if that folder cannot be found, nothing
          // is uploaded.
          String devId = getFilesDirId(sessionId);
          if(devId != null)
            cloudService.uploadFileWithRetry(devId, deviceListFileName, deviceFile);
          deviceFile.delete();

          // Dropped so the next timestamp call looks up the session's timestamp file again.
          cachedSessionFolderId = null;

          // Reports true once the device list step is done, even if some single uploads failed.
          state = STATE_STopped;
          if(completionCallback != null)
            completionCallback.onResult(true);
        }
      }
    });
  }

  // ファイルをアップロード（アップロードしたファイルIDをリストに追加）
  void uploadLocalFile(File p)
  {
    // キャンセル時スルー
    if(cancelled){
      // Each call counts exactly once toward progress; when cancelled it only counts.
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
        return;
      }
      progressCount++;
      progressLock.release();
      return;
    }

    String fileId = null;
    // 対象フォルダ検索
    ArrayList<String> list = toRelativeSegments(p.getAbsolutePath());
    // A directory is not uploaded but still counts toward progress.
    if( !p.isDirectory()){
      String parentPath = p.getParent();

      // progressLock also serializes the folder lookup and creation, so two workers with files in
      // the same new folder do not both create it.
      try{
        progressLock.acquire();
      }catch(InterruptedException e){
        return;
      }
      //キャッシュがあれば使う
      String folderId = null;
      // The cache is keyed by local parent path, so files sharing a folder resolve it once.
      if(parentFolderIdCache.get(parentPath) != null)
        folderId = parentFolderIdCache.get(parentPath);
      else{
        //ファイルアップロード先フォルダを検索
        folderId = resolveFolderId(list);
        // A null result is not cached, so the next file in that folder tries again.
        if(folderId != null)
          parentFolderIdCache.put(parentPath, folderId);
      }
      progressLock.release();

      if(folderId != null)
      {
        int retry = retryCount;
        // Retries until uploadFile returns an id or the retries run out.
        while(fileId == null && retry >= 0){
          fileId = cloudService.uploadFile(folderId, p.getName(), p);
          retry--;
          try{
            Thread.sleep(100);
          }catch(InterruptedException e){}
        }
        if(fileId == null)
          Log.d("debug", "upload error");
      }
    }

    try{
      progressLock.acquire();
    }catch(InterruptedException e){
      return;
    }
    // Only successful uploads are recorded, so a cancel cleanup deletes just those.
    if(fileId != null)
      uploadedItems.add(fileId);
    progressCount++;
    progressLock.release();
    
    //進捗状況の更新
    if(progressView != null){
      // Integer math, as in uploadBackupFile: 37 of 120 done shows 30 percent.
      final int newProgress = progressCount * 100 / totalCount;
      final String progressName = String.format(Locale.US, "%d/%d", progressCount, totalCount);
      if(progressCount % 10 == 0)
        estimatedTimeText = estimateRemainingTime();
      final Handler mainHandler = new Handler(Looper.getMainLooper());
      mainHandler.post(new Runnable(){
        @Override
        public void run(){
          progressView.setProgress(newProgress);
          progressView.setCountText(estimatedTimeText, progressName);
        }
      });
    }
  }

  // ファイルアップロード（新規OR更新）
  boolean uploadFile(File file)
  {
    // 対象フォルダ特定
    ArrayList<String> fileList = toRelativeSegments(file.getAbsolutePath());
    // Returns false for a path outside the files directory or when no remote folder can be
    // resolved, and true once an upload or update has been requested.
    if(fileList.size() > 0){

      String parentPath = file.getParent();
      String folderId = "";
      if(parentFolderIdCache.get(parentPath) != null)
        folderId = parentFolderIdCache.get(parentPath);
      else{
        // resolveFolderId creates any missing folder, unlike the walk in deleteRemoteEntry.
        folderId = resolveFolderId(fileList);
        if(folderId != null)
          parentFolderIdCache.put(parentPath, folderId);
      }

      // フォルダが見つかれば、対象ファイルを更新
      if(folderId != null){
        // ファイルを検索
        String fileId = cloudService.findFileId(folderId, file.getName());
        // A file with this name in the folder is updated; otherwise a new one is uploaded.
        if(fileId == null)	//無ければ新規作成
          cloudService.uploadFile(folderId, file.getName(), file);
        else
          cloudService.updateFile(fileId, file.getName(), file);	//既存は更新
        return true;
      }
    }
    return false;
  }


  // ルートフォルダとセッションフォルダを用意
  void loadRootFolder()
  {
    // Finds or creates the root folder, then the session folder under it; only a newly created
    // session folder is put in filesDirIdCache, and a found one is left for getFilesDirId to look
    // up.
    String rootFolderId  = cloudService.findFolderId("root", mapFolderName);
    if(rootFolderId == null){
      rootFolderId = cloudService.createFolder("root", mapFolderName);
    }
    // Stores the result even when it is null.
    this.rootFolderId = rootFolderId;
    // セッションフォルダを作成
    if(rootFolderId != null)
    {
      String sessionFolderId = cloudService.findFolderId(rootFolderId, getSessionId());
      if(sessionFolderId == null){
        sessionFolderId = cloudService.createFolder(rootFolderId, getSessionId());
        if(sessionFolderId != null)
          filesDirIdCache.put(getSessionId(), sessionFolderId);
      }
    }
  }
  
  // セッションフォルダ下の親フォルダIDを取得（無ければ作成）
  String resolveFolderId(ArrayList<String> list)
  {
    // Walks the list without its last element, the file name, below the session folder, creating
    // each missing level, and returns the deepest id: for [maps, a, x.dat] it resolves maps, then
    // a, and returns the id of a.
    String folderId = getFilesDirId(sessionId);
    String subfolderId = null;
    // When the session folder is missing, the result is null.
    if(folderId != null){
      // With a one-element list the loop does not run and subfolderId stays null, so a file
      // directly under the files directory has no target folder.
      for(int j=0; j<list.size() - 1; j++){
        // 移動
        subfolderId = cloudService.findFolderId(folderId, list.get(j));
        // A null from createFolder is carried into the next level's lookup and, at the last level,
        // returned.
        if(subfolderId == null)
        {
          // ディレクトリを作成
          subfolderId = cloudService.createFolder(folderId, list.get(j));
        }
        folderId = subfolderId;
      }
    }
    return subfolderId;
  }

}
