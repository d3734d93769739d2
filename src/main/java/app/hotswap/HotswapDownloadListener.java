/*
 * Receives download callbacks for one hotswap file and reports to the current SetupActivity
 * instance: progress events while the file downloads, then either an error or completion events.
 * Each successful file's absolute path is added to the caller's downloadedPaths list, which
 * therefore accumulates over several results. That list is then checked to decide whether the app
 * files (license.ini, app.ini and one icon image) are all present in the file's directory. Events
 * are dropped when no SetupActivity instance exists.
 */
package app.hotswap;

import app.files.AppFilesEvent;
import app.files.DownloadCompleteEvent;
import app.files.DownloadProgressEvent;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import android.text.TextUtils;

import app.exception.FrameworkException;

import com.pelvera.android.hotswap.activities.SetupActivity;
import com.pelvera.android.utils.Utils;

import java.io.File;
import java.io.FileNotFoundException;
import java.util.List;

public final class HotswapDownloadListener implements DownloadListener {
   
   public final List downloadedPaths;
   public final File installDir;
   public final File downloadFile;
   public final long expectedSize;

   //region Constructor
   
   public HotswapDownloadListener(List downloadedPaths, File installDir, File downloadFile, long expectedSize) {
      this.downloadedPaths = downloadedPaths;
      this.installDir = installDir;
      this.downloadFile = downloadFile;
      this.expectedSize = expectedSize;
   }
   
   //endregion
   
   //region DownloadListener

   @Override
   public void onProgress(
         DownloadResponse callback, long downloaded, long total)
   {
      // With no activity instance the progress update is simply dropped.
      SetupActivity activity = SetupActivity.getInstance();
      if (activity == null)
         return;

      activity.postToUi(new DownloadProgressEvent(this.installDir, this.downloadFile, downloaded, total));
   }
   
   @Override
   public void onStart(DownloadResponse callback) {
      DownloadListener.super.onStart(callback);
   }
   
   @Override
   public void onCompleted(Exception e, DownloadResponse callback, Object result) {
      handleResult(e, callback, (File)result);
   }
   
   //endregion

   //region Helper methods
   
   public final boolean hasAppFiles(File directory) {
      // license.ini and app.ini are both required, plus any one of the three icons. For example,
      // license.ini, app.ini and icon.jpg give true, while a missing app.ini gives false whatever
      // icons exist.
      if (!isDownloaded(directory, "license.ini"))
         return false;
      
      if (!isDownloaded(directory, "app.ini"))
         return false;
      
      if (isDownloaded(directory, "icon.png"))
         return true;
      
      if (isDownloaded(directory, "icon.jpg"))
         return true;
      
      if (isDownloaded(directory, "icon.gif"))
         return true;
      
      return false;
   }
   
   /**
    * Matches only the file name, so a file with one of these names in any directory counts.
    */
   public final boolean isAppFile(File file) {
      if (file == null)
         return false;
      
      String fileName = file.getName();
      if (TextUtils.isEmpty(fileName))
         return false;
      
      switch(fileName) {
         case "license.ini":
         case "app.ini":
         case "icon.png":
         case "icon.jpg":
         case "icon.gif":
            return true;
         default:
            return false;
      }
   }
   
   /**
    * Compares absolute path strings, which matches how successful downloads are recorded in
    * handleResult.
    */
   public final boolean isDownloaded(File directory, String fileName) {
      File f = new File(directory, fileName);
      String completePath = f.getAbsolutePath();
      return downloadedPaths.contains(completePath);
   }
   
   //endregion
   
   //region Result handling
   
   public void handleResult(
         Exception e, DownloadResponse callback, File result)
   {
      try {
         if (e != null) {
            // On a failed download a leftover file is deleted first. If the delete fails, a
            // FrameworkException wrapping the original error is thrown; otherwise the original
            // error is rethrown. Both reach the catch below.
            if (result != null && result.exists()) {
               Utils.log(
                  "ExampleHotswap", //$NON-NLS$1
                  "Deleting file " + result.getAbsolutePath() +
                     " due to an error while downloading it. Printing stack trace."
               ); //$NON-NLS$1
               
               if (!result.delete()) {
                  throw new FrameworkException("Error, cannot delete file " +
                     result.getAbsolutePath(), e); //$NON-NLS$1
               }
            }
   
            throw e;
         }
         
         if (result == null)
            throw new FileNotFoundException("Error, file not found"); //$NON-NLS$1

         if (!result.exists()) {
            throw new FileNotFoundException("Error, file " + result.getName() +
               " not found"); //$NON-NLS$1
         }
         
         // Recorded before the app-file check, so the file just finished counts toward
         // hasAppFiles.
         downloadedPaths.add(result.getAbsolutePath());
         final File directory = result.getParentFile();
         if (directory == null)
            throw new NullPointerException("Cannot find parent directory"); //$NON-NLS$1

         boolean isAppJustDownloaded = isAppFile(result);
         boolean hasAppFiles = hasAppFiles(directory);
         
         SetupActivity activity = SetupActivity.getInstance();
         if (activity == null)
            return;
         
         // Report whether the app files are complete, or still missing
         if (isAppJustDownloaded && hasAppFiles) {
            activity.postToUi(new AppFilesEvent(this.installDir, false, null));
         } else if (!hasAppFiles) {
            activity.postToUi(new AppFilesEvent(this.installDir, true, result));
         }
         
         // Sent for every successful file while an activity exists, after any AppFilesEvent.
         activity.postToUi(new DownloadCompleteEvent(this.installDir, this.expectedSize));
      }
      catch(Exception exception) {
         // Every failure, including the rethrown download error, is posted with the download
         // file's name, or null when there is none.
         SetupActivity.postError(exception, this.downloadFile != null? this.downloadFile.getName(): null);
      }
   }
   
   //endregion
}
