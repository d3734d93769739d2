/*
 * Loads an image for a view bound to a data object field and applies it to that view. The
 * constructor reads the field's value, or one of its properties, as the source, resolves a local
 * path for it, and reads width and height properties that default to 100%. onPreExecute sizes the
 * view and shows a progress bar in a LinearLayout target; call either decodes the source as Base64
 * or downloads an http source to a local file, then decodes it into the drawable field through
 * loadImage. onPostExecute passes the returned Exception to handleResult, which reports it or puts
 * the drawable on the view according to the view's type.
 */
package app.task;

import android.app.Activity;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.util.Base64;
import android.util.DisplayMetrics;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.pelvera.android.framework.views.XOneSignView;
import com.pelvera.android.framework.xoneApp;
import com.pelvera.android.utils.Utils;
import com.pelvera.interfaces.IXoneObject;

import utils.StringUtils;

import errors.ExceptionWrapper;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;

import async.AsyncTask2;
import async.AsyncTaskHelper;
import app.data.AttributeUtils;
import app.views.PictureView;

import activitysupport.ErrorReporter;
import activitysupport.ScreenController;

import androidx.core.content.res.ResourcesCompat;

public final class ImageViewLoadTask
    implements AsyncTask2 {
   /**
    * Only weakly held; getView and getActivity return null after the view is collected.
    */
   public final WeakReference viewRef;
   /**
    * A URL, a path, or Base64 image data when inlineData is set.
    */
   public final String source;
   public final String widthSpec;
   public final String heightSpec;
   public final String folder;
   public final boolean noPlaceholder;
   public final boolean rotateImage;
   public final boolean fitCenter;
   /**
    * When set, a failed download of a missing file fails the task; otherwise the error is dropped
    * and the placeholder path is taken.
    */
   public final boolean failOnError;
   public final boolean inlineData;
   /**
    * Starts as the path resolved in the constructor; call may replace it, and sets it to null when
    * its file does not exist.
    */
   public String localPath;
   public Drawable drawable;

   public ImageViewLoadTask(IXoneObject data, View contextView, String source, String imageSource, boolean noImage, boolean rotateImage, boolean fitCenter, boolean failOnError, String folder) {
      this(data, contextView, source, imageSource, noImage, rotateImage, fitCenter, failOnError, false, folder);
   }

   public ImageViewLoadTask(IXoneObject data, View contextView, String source, String imageSource, boolean noImage, boolean rotateImage, boolean fitCenter, boolean failOnError, boolean inlineData, String folder) {
      this.folder = folder;
      this.noPlaceholder = noImage;
      this.rotateImage = rotateImage;
      this.fitCenter = fitCenter;
      this.failOnError = failOnError;
      this.inlineData = inlineData;
      this.viewRef = new WeakReference(contextView);
      if(contextView instanceof LinearLayout) {
         ((LinearLayout)contextView).setOrientation(LinearLayout.VERTICAL);
      }

      xoneApp app = xoneApp.getInstance();

      try {
         // With imageSource set, the source is that property of the field, resolved with last
         // argument 2; otherwise it is the field's raw string, resolved with 1.
         if(!TextUtils.isEmpty(imageSource)) {
            this.source = data.FieldPropertyValue(source, imageSource);
            this.localPath = Utils.resolvePath(app, app.getAppName(), app.getAppPath(), this.source, false, 2);
         } else {
            this.source = data.GetRawStringField(source);
            this.localPath = Utils.resolvePath(app, app.getAppName(), app.getAppPath(), this.source, false, 1);
         }

         this.widthSpec = AttributeUtils.valueOrDefault(data.FieldPropertyValue(source, "width"), "100%");
         this.heightSpec = AttributeUtils.valueOrDefault(data.FieldPropertyValue(source, "height"), "100%");
      } catch (Exception e) {
         // The constructor declares no checked exceptions, so every failure leaves through
         // ExceptionWrapper.wrap.
         throw ExceptionWrapper.wrap(e);
      }
   }

   public static Resources getResources() {
      return xoneApp.getAppResources();
   }

   public static DisplayMetrics getDisplayMetrics() {
      return getResources().getDisplayMetrics();
   }

   /**
    * Decodes bounds first, then picks the largest power-of-two sample size whose result still
    * covers both desired sizes: 4000x3000 wanted at 1000x700 doubles to 2 (2000x1500), then 4
    * (1000x750), and stops because 8 gives 500 wide. A zero or negative desired size keeps sample
    * size 1.
    */
   public static Bitmap decodeBase64Bitmap(String encoded, int desiredWidth, int desiredHeight) {
      byte[] encodeByte = Base64.decode(encoded, 0);
      BitmapFactory.Options options = new BitmapFactory.Options();
      options.inJustDecodeBounds = true;
      BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);
      int sampleSize = 1;
      while(desiredWidth > 0 && desiredHeight > 0 && options.outWidth / (sampleSize * 2) >= desiredWidth && options.outHeight / (sampleSize * 2) >= desiredHeight) {
         sampleSize *= 2;
      }

      options.inJustDecodeBounds = false;
      options.inSampleSize = sampleSize;

      return BitmapFactory.decodeByteArray(encodeByte, 0, encodeByte.length, options);
   }

   public static BitmapDrawable decodeBase64Drawable(String encoded, int desiredWidth, int desiredHeight) {
      Bitmap bmp = decodeBase64Bitmap(encoded, desiredWidth, desiredHeight);
      // Null when BitmapFactory cannot decode the bytes.
      return bmp == null?null:new BitmapDrawable(getResources(), bmp);
   }

   @Override
   public void onPreExecute() {
      // Sizes the view first; a LinearLayout target then has its children replaced by the progress
      // bar at WRAP_CONTENT (-2) size, and other views get none.
      this.applyMinimumSize();
      ProgressBar p = new ProgressBar(this.getActivity());
      p.setIndeterminate(true);
      View target = this.getView();
      if(target instanceof LinearLayout) {
         LinearLayout content = (LinearLayout)target;
         content.removeAllViews();
         content.addView(p, -2, -2);
      }

   }

   @Override
   public Exception call() {
      Thread.currentThread().setName("BackgroundViewLoadTask");

      Exception result;
      try {
         // Inline data is decoded from source, but only when localPath is non-empty, since
         // loadImage checks that first.
         if(this.inlineData) {
            this.loadImage(true);
         } else {
            try {
               URL url = new URL(this.source);
               // Only http and https sources are downloaded; any other URL keeps the constructor's
               // path.
               if(url.getProtocol().startsWith("http")) {
                  StringBuilder absolutePath = new StringBuilder();
                  if(!TextUtils.isEmpty(this.folder)) {
                     absolutePath.append("/");
                     absolutePath.append(this.folder);
                  }

                  absolutePath.append(url.getFile());
                  String cleanUrl = Utils.buildPathNoCreate(xoneApp.getInstance().getAppName(), xoneApp.getInstance().getAppPath(), StringUtils.dropPrefix(absolutePath, "/"), false);
                  if(cleanUrl == null) {
                     throw new NullPointerException("Cannot obtain file path");
                  }

                  this.localPath = this.resolveLocalPath(cleanUrl);
                  // A .. segment in the resolved path is rejected before any file is written.
                  if(containsParentSegment(this.localPath)) {
                     throw new IllegalArgumentException("Invalid image path " + this.localPath);
                  }

                  File f = new File(this.localPath);
                  // A missing file is downloaded, and with failOnError unset a download error is
                  // swallowed and the check below clears localPath. A zero-length file is deleted
                  // and downloaded again, and errors there always propagate.
                  if(!f.exists()) {
                     try {
                        Utils.downloadFromUrl(url.toString(), this.localPath);
                     } catch (Exception downloadError) {
                        if(this.failOnError) {
                           throw downloadError;
                        }
                     }
                  } else if(f.length() == 0L) {
                     if(!f.delete()) {
                        throw new IOException("Cannot delete file " + f.getAbsolutePath());
                     }

                     Utils.downloadFromUrl(url.toString(), this.localPath);
                  }
               }
            } catch (MalformedURLException ignored) {
               // Not a URL: the path resolved in the constructor is used as is
            }

            // Reached for every non-inline source, including after a MalformedURLException from
            // new URL or resolveLocalPath; a path whose file is absent becomes null, so loadImage
            // falls back to the placeholder.
            if(!TextUtils.isEmpty(this.localPath) && !(new File(this.localPath)).exists()) {
               this.localPath = null;
            }

            this.loadImage(false);
         }

         result = null;
      } catch (Exception e) {
         result = e;
      }

      return result;
   }

   @Override
   public void onProgressUpdate(Object... parameters) {
      AsyncTaskHelper.onProgressUpdate(this, parameters);
   }

   @Override
   public void onPostExecute(Object result) {
      // call returns only an Exception or null, so the cast holds.
      this.handleResult((Exception)result);
   }

   public void handleResult(Exception result) {
      if(result != null) {
         this.reportError(result);
      } else {
         this.applyToView();
      }

   }

   private void reportError(Exception e) {
      if(e != null) {
         // With no activity the error is only printed.
         ErrorReporter sc = (ScreenController)this.getActivity();
         if(sc == null) {
            e.printStackTrace();
         } else {
            sc.showError(e);
         }

      }
   }

   public final View getView() {
      return (View)this.viewRef.get();
   }

   /**
    * Walks the ContextWrapper chain through getBaseContext until an Activity is found, returning
    * null when the chain ends or the view is gone.
    */
   public final Activity getActivity() {
      View v = this.getView();
      if(v == null) {
         return null;
      } else {
         Context context = v.getContext();
         if(context instanceof Activity) {
            return (Activity)context;
         } else {
            while(context instanceof ContextWrapper) {
               if(context instanceof Activity) {
                  return (Activity)context;
               }

               context = ((ContextWrapper)context).getBaseContext();
            }

            return null;
         }
      }
   }

   @Override
   public Future runExecutor(ExecutorService executor) {
      return AsyncTaskHelper.runExecutor(this, executor);
   }

   @Override
   public Future runSerially() {
      return AsyncTaskHelper.runSerially(this);
   }

   @Override
   public Future runSeriallyAsyncTask() {
      return AsyncTaskHelper.runSeriallyAsyncTask(this);
   }

   @Override
   public Future postToUiThread(Runnable action) {
      return AsyncTaskHelper.postToUiThread(this, action);
   }

   /**
    * A lower-cased path ending in a supported extension is returned as is. Otherwise the first
    * extension found in the query, in order .jpg, .png, .gif, .bmp, cuts the query after it:
    * /files/get with query name=a.png&x=1 finds .png at 6, keeps 6 + 10 + 4 + 1 = 21 chars of
    * /files/get/name=a.png&x=1, giving /files/get/name=a.png, which is then encoded.
    */
   public final String cleanImagePath(URL url) {
      String urlPath = url.getPath().toLowerCase();
      String query = url.getQuery().toLowerCase();
      String[] supportedImgExt = new String[]{".jpg", ".png", ".gif", ".bmp"};
      int i = 0;

      for(int length = supportedImgExt.length; i < length; ++i) {
         String ext = supportedImgExt[i];
         if(urlPath.endsWith(ext)) {
            return urlPath;
         }
      }

      i = 0;

      for(int length = supportedImgExt.length; i < length; ++i) {
         String extension = supportedImgExt[i];
         int imgIndex = query.indexOf(extension);
         if(imgIndex >= 0) {
            String newImgPath = urlPath + "/" + query;
            newImgPath = newImgPath.substring(0, imgIndex + urlPath.length() + extension.length() + 1);
            return Utils.encodeUrlParam(newImgPath);
         }
      }

      // With no extension in either the path or the query, no file name can be formed and the call
      // fails.
      throw new NullPointerException("Cannot get image clean path");
   }

   /**
    * An empty localPath gives the placeholder, or nothing when noPlaceholder is set; otherwise the
    * image is read from localPath, or from source as Base64 in inline mode.
    */
   public final void loadImage(boolean inlineMode) throws IOException {
      if(TextUtils.isEmpty(this.localPath)) {
         if(!this.noPlaceholder) {
            this.drawable = ResourcesCompat.getDrawable(getResources(), com.pelvera.android.framework.ResDrawables.placeholder, null);
         }

      } else {
         // Width and height default to the screen size less 10dp each, and a negative parsed spec
         // falls back to that default; minWidth is reused for the height default.
         int minWidth = (int)((float)getDisplayMetrics().widthPixels - Utils.dpToPx(xoneApp.getInstance(), 10.0F));
         int desiredWidth = Utils.parseDimensionOrDefault(this.widthSpec, minWidth);
         if(desiredWidth < 0) {
            desiredWidth = minWidth;
         }

         minWidth = (int)((float)getDisplayMetrics().heightPixels - Utils.dpToPx(xoneApp.getInstance(), 10.0F));
         int desiredHeight = Utils.parseDimensionOrDefault(this.heightSpec, minWidth);
         if(desiredHeight < 0) {
            desiredHeight = minWidth;
         }

         if(inlineMode) {
            this.drawable = decodeBase64Drawable(this.source, desiredWidth, desiredHeight);
         } else {
            // Rotation runs only for a PictureView: autoRotateImage writes rotated_<name> beside
            // the file, and when it returns true the original is replaced by a copy of it and the
            // temporary file is removed. If the view is gone, the method returns with drawable
            // unset.
            if(this.rotateImage) {
               View v = this.getView();
               if(v == null) {
                  return;
               }

               if(v instanceof PictureView) {
                  File sourceFile = new File(this.localPath);
                  File tempFile = new File(sourceFile.getParentFile(), "rotated_" + sourceFile.getName());
                  if(PictureView.autoRotateImage(sourceFile, tempFile)) {
                     if(!sourceFile.delete()) {
                        throw new IOException("Cannot delete file " + sourceFile.getAbsolutePath());
                     }

                     Utils.copyFile(tempFile, sourceFile);
                     if(!tempFile.delete()) {
                        throw new IOException("Cannot delete file " + tempFile.getAbsolutePath());
                     }
                  }
               }
            }

            // fitCenter passes height 0, so only the width is given; otherwise both sizes are
            // passed.
            if(this.fitCenter) {
               this.drawable = xoneApp.getInstance().getImageDrawable(xoneApp.getInstance(), this.localPath, this.noPlaceholder?0:com.pelvera.android.framework.ResDrawables.placeholder, desiredWidth, 0);
            } else {
               this.drawable = xoneApp.getInstance().getImageDrawable(xoneApp.getInstance(), this.localPath, this.noPlaceholder?0:com.pelvera.android.framework.ResDrawables.placeholder, desiredWidth, desiredHeight);
            }

         }
      }
   }

   private static boolean containsParentSegment(String path) {
      for(String segment : path.split("[/\\\\]")) {
         if("..".equals(segment)) {
            return true;
         }
      }

      return false;
   }

   /**
    * An empty path fails at once; otherwise a ? in the path makes getFile and getPath differ, and
    * only then does cleanImagePath run.
    */
   public final String resolveLocalPath(String path) throws MalformedURLException {
      if(TextUtils.isEmpty(path)) {
         throw new NullPointerException("Empty path attribute");
      } else {
         URL p = (new File(path)).toURL();
         return TextUtils.equals(p.getFile(), p.getPath())?path:this.cleanImagePath(p);
      }
   }

   /**
    * A PictureView's inner ImageView gets the drawable with FIT_CENTER or FIT_XY according to
    * fitCenter, a XOneSignView takes it through applyDrawable, and any other view gets it as its
    * background. A null drawable is passed on as is.
    */
   public final void applyToView() {
      View v = this.getView();
      if(v != null) {
         if(v instanceof PictureView) {
            ImageView imgv = ((PictureView)v).getImageView();
            if(imgv != null) {
               if(this.fitCenter) {
                  imgv.setScaleType(ImageView.ScaleType.FIT_CENTER);
               } else {
                  imgv.setScaleType(ImageView.ScaleType.FIT_XY);
               }

               imgv.setImageDrawable(this.drawable);
            }
         } else if(v instanceof XOneSignView) {
            ((XOneSignView)v).applyDrawable(this.drawable);
         } else {
            v.setBackground(this.drawable);
         }
      }

   }

   /**
    * The width default matches loadImage, but the height default is the screen height below the
    * window's visible frame top. A negative width becomes the screen width less 50 px, and a
    * negative height becomes screenWidth * 240 / width, e.g. 1080 * 240 / 1030 = 251.
    */
   public final void applyMinimumSize() {
      Activity activity = this.getActivity();
      if(activity != null) {
         int maxHeight = getDisplayMetrics().heightPixels - Utils.getVisibleFrameTop(activity.getWindow());
         int maxWidth = getDisplayMetrics().widthPixels;
         maxWidth = Utils.parseDimensionOrDefault(this.widthSpec, (int)((float)maxWidth - Utils.dpToPx(xoneApp.getInstance(), 10.0F)));
         if(maxWidth < 0) {
            maxWidth = getDisplayMetrics().widthPixels - 50;
         }

         maxHeight = Utils.parseDimensionOrDefault(this.heightSpec, maxHeight);
         if(maxHeight < 0) {
            maxHeight = getDisplayMetrics().widthPixels * 240 / maxWidth;
         }

         View v = this.getView();
         if(v != null) {
            v.setMinimumHeight(maxHeight);
            v.setMinimumWidth(maxWidth);
         }

      }
   }
}
