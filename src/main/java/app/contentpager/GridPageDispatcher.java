/*
 * Moves queued ContentNodeLookup items from a background AsyncTask to the UI thread in batches
 * while the grid pager changes pages. The adapter calls evictPage from destroyItem, and callers
 * drive the worker through setCurrentIndex, suspend and stop; suspend pauses it, and a Timer lifts
 * the pause 300 ms after the latest call. Each full batch is handed over through the volatile
 * publishing flag: the worker sleeps until handleProgress, on the UI thread, clears it. dispose,
 * onCancelled and finishDispatch each empty the page queues and the caller's bitmap map and cancel
 * the timer.
 */
package app.contentpager;

import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.text.TextUtils;

import com.pelvera.android.utils.Utils;

import java.util.List;
import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import activitysupport.AppContext;
import activitysupport.Disposable;
import lombok.SneakyThrows;

/**
 * Works through per-page buffers, starting at currentIndex and then moving up to preloadRadius
 * pages to either side. It publishes ContentNodeLookup batches of batchSize. While paused, the
 * worker waits on its own thread monitor and stop() notifies it; with nothing queued it ends.
 */
public final class GridPageDispatcher extends AsyncTask<Void, ContentNodeLookup, Exception> implements Disposable {
    public final int preloadRadius;
    public final int batchSize;
    public final boolean looping;
    public final AppContext settings;
    public final int screenWidth;
    public final int screenHeight;
    public final int widthHint;
    public final int heightHint;
    /**
     * Page indices queued for work: emptiness gates the worker loop, the size bounds forward
     * preloading, and membership decides whether evictPage acts.
     */
    public final List<Integer> pendingPages = new CopyOnWriteArrayList<>();
    /**
     * Items waiting per page index, taken from the front one at a time.
     */
    public final Map<Integer, List<Object>> pageBuffers = new ConcurrentHashMap<>();
    /**
     * Bitmaps per page; the caller's map is stored as is, so clearing it here also clears it for
     * the caller.
     */
    public final Map<Integer, List<Bitmap>> pageData;
    /**
     * Runs the single delayed task that lifts a pause.
     */
    public Timer trimTimer = new Timer();
    /**
     * Set before a full batch is published and cleared by handleProgress; the worker sleeps while
     * it stays set.
     */
    public volatile boolean publishing;
    public boolean paused;
    /**
     * While set, a pause does not cut short the drain of the current page; the worker resets it
     * once that page is done.
     */
    public boolean refreshRequested;
    /**
     * Also serves as the monitor the worker holds for its whole loop and releases only inside
     * wait().
     */
    public Thread workerThread;
    /**
     * The page the worker starts from, read once per pass.
     */
    public int currentIndex = 0;

    public GridPageDispatcher(final AppContext settings, final Map<Integer, List<Bitmap>> data,
                       int preloadRadius, int batchSize, int widthHint, int heightHint) {
        this.settings = settings;
        this.preloadRadius = preloadRadius;
        this.batchSize = batchSize;
        this.pageData = data;
        screenWidth = settings.getThemeId();
        screenHeight = settings.getVersionCode();
        this.widthHint = widthHint;
        this.heightHint = heightHint;
        this.paused = false;
        this.refreshRequested = false;
        this.looping = false;
    }

    public void stop() {
        // cancel(true) comes first: its interrupt ends any sleep in which the worker holds its
        // thread monitor, so the synchronized block below can take it, and notify wakes a worker
        // in wait().
        cancel(true);
        final Thread thread = workerThread;
        if (thread != null) {
            synchronized (thread) {
                thread.notify();
            }
        }
        trimTimer.cancel();
        trimTimer.purge();
        paused = true;
        refreshRequested = true;
    }

    public final synchronized void recycleBitmaps(final List<Bitmap> bitmaps) {
        // Every bitmap is recycled through Utils and the list is emptied; a null list is ignored.
        if (bitmaps == null)
            return;

        for(Bitmap b : bitmaps) {
            Utils.recycleBitmap(b);
        }

        bitmaps.clear();
    }

    public synchronized void evictPage(final Integer nPage) {
        // Pages not listed in pendingPages are left as they are.
        if (!this.pendingPages.contains(nPage))
            return;

        pageBuffers.remove(nPage);
        // The bitmap list stays in pageData, but emptied.
        recycleBitmaps(pageData.get(nPage));
    }

    /**
     * Each call replaces the timer, so repeated calls push the resume back: three calls 100 ms
     * apart unpause 300 ms after the last one.
     */
    public synchronized void scheduleTrim() {
        trimTimer.cancel();
        trimTimer.purge();
        // A cancelled timer takes no more tasks: the pause ends on a new one.
        trimTimer = new Timer();

        trimTimer.schedule(new TimerTask() {
            @Override
            public void run() {
                setPaused(false);
            }
        }, 300);
    }

    public void suspend() {
        // Pauses now and resumes 300 ms later unless suspended again before then.
        setPaused(true);
        scheduleTrim();
    }

    @Override
    public void dispose() {
        pendingPages.clear();
        pageBuffers.clear();
        pageData.clear();
        trimTimer.cancel();
        trimTimer.purge();
    }

    @Override
    public Exception doInBackground(final Void... params) {
        // Kept so stop can notify this thread.
        workerThread = Thread.currentThread();
        workerThread.setName("GridPageViewViewDispatcherTask");
        int counter = 0;

        try {
            synchronized (workerThread) {
                final List<ContentNodeLookup> pending = new CopyOnWriteArrayList<>();

                while (!isCancelled()) {
                    // Work goes on only while unpaused with both queues non-empty; both empty ends
                    // the task, and any other state waits.
                    if (!paused && !pageBuffers.isEmpty() && !pendingPages.isEmpty()) {
                        final int index = currentIndex;

                        // The current page is drained first, item by item from the front.
                        if (pageBuffers.containsKey(index)) {
                            final List<Object> buffer = pageBuffers.get(index);

                            if (buffer != null && !buffer.isEmpty()) {
                                while (!buffer.isEmpty() && !isCancelled()) {
                                    // A pause stops this page early unless a refresh was
                                    // requested.
                                    if (paused && !refreshRequested)
                                        break;

                                    queueItem(pending, buffer.get(0));

                                    // With batchSize 10 and 23 items, two full batches are
                                    // published and waited for here, and the last 3 go out after
                                    // the loop.
                                    if (pending.size() >= batchSize) {
                                        publishing = true;
                                        publishProgress(pending.toArray(new ContentNodeLookup[0]));
                                        // Polls every 50 ms until handleProgress clears the flag,
                                        // so at most one full batch is in flight.
                                        while (publishing && !isCancelled())
                                            Thread.sleep(50);
                                        pending.clear();
                                    }

                                    // An item is removed only after it is queued, so a pause
                                    // leaves the rest of the buffer in place.
                                    buffer.remove(0);
                                }

                            }
                        }

                        if (!isCancelled() && !pending.isEmpty()) {
                            // The remainder is published without setting publishing, so the worker
                            // does not wait for it.
                            publishProgress(pending.toArray(new ContentNodeLookup[0]));
                            pending.clear();

                        }

                        // Proceso las páginas cercanas a la actual, a ambos lados
                        refreshRequested = false;
                        // Neighbours are drained nearest first, forward then back: from page 3
                        // with radius 2 and 5 pending pages the order is 4, 2, then 1, since page
                        // 5 is past the end.
                        for (int i = 0; i < preloadRadius; i++) {
                            if (index + i + 1 < pendingPages.size())
                                drainPage(pending, index + i + 1);

                            if (index - i - 1 >= 0)
                                drainPage(pending, index - i - 1);

                            if (isCancelled() || paused)
                                break;
                        }

                        if (!isCancelled() && !pending.isEmpty()) {
                            publishProgress(pending.toArray(new ContentNodeLookup[0]));
                            pending.clear();
                        }
                    } else if (pageBuffers.isEmpty() && pendingPages.isEmpty()) {
                        // Nothing is queued: the task ends rather than holding the serial executor
                        // it runs on (UiThreadRunner.getExecutor()), which other tasks share.
                        return null;
                    } else {
                        // Paused: wait to be notified (stop) or for the pause to end.
                        Thread.currentThread().wait(300);
                    }

                    // With looping false, the loop goes straight to its next pass.
                    if (!looping)
                        continue;

                    counter++;

                    try {
                        Thread.sleep(100);
                        if (counter > 5)
                            break;
                    } catch (InterruptedException e) {
                        break;
                    }
                }

                return null;
            }
        } catch (InterruptedException e) {
            // An interrupt, as from stop, ends the task quietly with a null result.
            Utils.logMessage("XOneAndroidFramework",
                    "ViewDispatcherTask(): Stopped by an interrupt");
        } catch (Exception e) {
            // Any other failure is returned and reaches finishDispatch through onPostExecute.
            return e;
        }
        return null;
    }

    public synchronized void setPaused(boolean b) {
        // Setting either state cancels a pending resume; suspend schedules a new one right after.
        trimTimer.cancel();
        trimTimer.purge();
        paused = b;
    }

    public synchronized void setCurrentIndex(int currentIndex) {
        // Takes effect at the worker's next pass.
        this.currentIndex = currentIndex;

    }

    @Override
    public void onCancelled() {
        // Runs on the UI thread in place of onPostExecute once the task is cancelled.
        pendingPages.clear();
        pageBuffers.clear();
        pageData.clear();
        trimTimer.cancel();
        trimTimer.purge();
    }

    @Override
    public void onPostExecute(final Exception result) {
        finishDispatch(result);
    }

    @Override
    public void onProgressUpdate(ContentNodeLookup... progress) {
        handleProgress(progress);
    }

    /**
     * A queued item becomes part of the next batch when it is a ContentNodeLookup; anything else
     * is dropped.
     */
    private static void queueItem(List<ContentNodeLookup> pending, Object item) {
        if (item instanceof ContentNodeLookup)
            pending.add((ContentNodeLookup) item);
    }

    /** The image file of a loaded item; items carry none, so there is nothing to resolve. */
    public final String resolveImage(ContentNodeLookup node, String user, String id) {
        return null;
    }

    public void finishDispatch(final Exception e) {
        // A returned failure is printed before the queues, the shared bitmap map and the timer are
        // cleared.
        if (e != null) {
            e.printStackTrace();
        }

        pendingPages.clear();
        pageBuffers.clear();
        pageData.clear();
        trimTimer.cancel();
        trimTimer.purge();
    }

    @SneakyThrows
    public final void drainPage(List<ContentNodeLookup> pending, int nPageIndex) {
        if (!pageBuffers.containsKey(nPageIndex))
            return;

        final List<Object> buffer = pageBuffers.get(nPageIndex);

        if (buffer == null || buffer.isEmpty())
            return;

        while (!buffer.isEmpty() && !isCancelled() && !paused) {
            queueItem(pending, buffer.get(0));

            if (pending.size() >= batchSize) {
                publishing = true;
                publishProgress(pending.toArray(new ContentNodeLookup[0]));
                while (publishing && !isCancelled())
                    Thread.sleep(50);
                pending.clear();
            }

            buffer.remove(0);
        }

    }

    public void handleProgress(ContentNodeLookup... progress) {
        try {
            // The flag is set and cleared in one call, so any batch that reaches here, even a null
            // one, releases the waiting worker.
            publishing = true;

            if (progress == null)
                return;
            // The items carry nothing to apply on the UI thread; a batch only lets the worker go
            // on once it has been handled.
        } finally {
            publishing = false;
        }

    }

}
