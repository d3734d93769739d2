/*
 * Downloads a URL into a randomly named temp file next to the target file, then copies it over the
 * target unless the response says otherwise. Outcomes go into the shared resultCode: 1 for an
 * error, 2 for a status of 425 or an x-changed header read as false, 3 for a timeout, and no
 * change after a copy. call() starts the download through HttpClient and polls doneFlag for about
 * 20 seconds, while onCompleted hands the result to handleResult, which sets doneFlag when it
 * finishes. resultClaimed lets only one of the timeout path and handleResult act, so a late result
 * is dropped and its temp file deleted. Progress reaches the script callback as whole percentages.
 */
package app.http;

import transfer.DownloadListener;
import transfer.DownloadResponse;

import android.net.Uri;

import com.pelvera.android.javascript.XOneJavascript;
import com.pelvera.android.utils.Utils;

import utils.StringUtils;

import java.io.File;
import java.math.BigInteger;
import java.security.SecureRandom;
import java.util.concurrent.Callable;
import java.util.concurrent.Future;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

public final class DownloadTask implements Callable, DownloadListener {

    public final AtomicInteger resultCode;
    public final Uri uri;
    public final Object progressCallback;
    public final AtomicBoolean doneFlag;
    /**
     * Whichever of call()'s timeout branch and handleResult wins compareAndSet owns the outcome.
     */
    private final AtomicBoolean resultClaimed = new AtomicBoolean(false);
    public final File targetFile;
    public final File tempFile;
    /**
     * The last percentage sent to the callback. A callback fires only when progress goes above it.
     */
    public int lastPercent = 0;

    public DownloadTask(
            final String url_,
            final File targetFile_,
            final AtomicInteger result_,
            final Object progressCallback_
    ) {
        this.uri = Uri.parse(url_);
        this.targetFile = targetFile_;
        this.resultCode = result_;
        this.progressCallback = progressCallback_;
        this.doneFlag = new AtomicBoolean(false);

        File parentDir = targetFile_.getParentFile();
        // A 130-bit random value in hex separates concurrent downloads of the same target, giving
        // a name like "tmp$$<hex>$$file.zip".
        String tempName = "tmp$$" + new BigInteger(130, new SecureRandom()).toString(16) + "$$" + targetFile_.getName();
        this.tempFile = new File(parentDir, tempName);
    }

    @Override
    public void onProgress(DownloadResponse response_, long cnt_, long total_) {
      if(progressCallback == null) {
        return;
      }

      // Example: 512 of 2048 bytes gives 25.0, which is above 0, so the callback gets 25 and
      // lastPercent becomes 25.
      double progress = ((double)cnt_) / (double)total_ * 100;
      if(progress > lastPercent) {
        lastPercent = (int)progress;

        try {
          XOneJavascript.callObject(progressCallback, lastPercent);
        } catch(Exception exc) {
          exc.printStackTrace();
        }
      }
    }

    @Override
    public Boolean call() throws InterruptedException {

        HttpRequest request = new HttpRequest(uri);
        request.setTimeout(15000);

        HttpClient client = HttpClient.getInstance();
        Future<File> download = client.downloadFile(request, tempFile, this);

        // Wait up to 200 * 100 ms for the download to finish
        int waitCount = 0;
        // Post-increment leaves waitCount at 201 when all 200 polls pass without doneFlag, while
        // an early break leaves it at most 200.
        while(waitCount++ < 200) {
            if(doneFlag.get()) {
                break;
            }

            Thread.sleep(100);
        }

        // A value above 200 means the wait timed out. A failed compareAndSet means handleResult
        // claimed the result first.
        if(waitCount > 200 && !resultClaimed.compareAndSet(false, true)) {
          // handleResult has already started; let it finish.
          while(!doneFlag.get()) {
            Thread.sleep(100);
          }
        } else if(waitCount > 200) {
          // The timeout won the claim, so it cancels the download, removes the partial file and
          // records 3.
          download.cancel(true);
          try {
            if(tempFile.exists()) {
              if(tempFile.delete() == false) {
                Utils.logMessage("AppCore", "Cannot delete temp file " + tempFile.getAbsolutePath());
              }
            }

            resultCode.set(3);
          } catch(Exception ignore) {
              ignore.printStackTrace();
          }
        }

        // True only when handleResult has finished, even if it recorded an error. A timeout that
        // won the claim returns false.
        return doneFlag.get();
    }

    @Override
    public void onCompleted(Exception error_, DownloadResponse response_, Object value_) {
        handleResult(
                error_,
                response_,
                (File) value_
        );
    }

    public void handleResult(Exception error_, DownloadResponse response_, File value_) {
        // Taking the claim here stops call()'s timeout branch from cancelling or overwriting
        // resultCode.
        if (!resultClaimed.compareAndSet(false, true)) {
            // Timed out already; discard this late result.
            Utils.deleteFileQuietly(tempFile);
            return;
        }

        try {
            if (error_ != null) {
                error_.printStackTrace();
                resultCode.set(1);
                return;
            }

            // Copies when there is no response, or when the status is not 425 and the x-changed
            // header, with true passed as the fallback, converts to true. Example: status 200 with
            // x-changed "false" records 2.
            if (response_ == null ||
                (response_.getStatusCode() != 425 &&
                    StringUtils.toBoolean(
                          response_
                        .getHeaders()
                        .get("x-changed")
                        ,
                        true
                    )
                )
            ) {
                // The finally block still runs after this return, so the temp file is deleted and
                // doneFlag set after the copy.
                Utils.copyFile(tempFile, targetFile);
                return;
            }

            resultCode.set(2);
        } catch (Exception exc) {
            exc.printStackTrace();
            resultCode.set(1);
        } finally {
            Utils.deleteFileQuietly(tempFile);
            // Set last, so call() sees doneFlag only after resultCode and the target file are
            // final.
            doneFlag.set(true);
        }
    }
  }
