package com.yc.utils.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.yc.utils.Config;
import com.yc.utils.R;

import java.io.File;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.ref.SoftReference;
import java.lang.ref.WeakReference;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;

/**
 * Downloads images into an ImageView through a shared in-memory cache of hard and soft references,
 * a file cache in the downloads directory, and then the network. One instance serves all callers.
 */
public class ImageDownloader {
    private static final String TAG = Util.calculateTag(ImageDownloader.class);
    private static boolean debug = Config.SHOW_LOG;
    private static int IN_SAMPLE_SIZE = 1;
    public static boolean WILL_DOWNSAMPLE = false;

    public static final int TYPE_NORMAL = 1;
    public static final int TYPE_COVER_FLOW = 2;


    /**
     * Creating INSTANCE also creates purgeHandler. That Handler binds to the Looper of the thread
     * that first loads this class, and it throws if that thread has no Looper.
     */
    private static final ImageDownloader INSTANCE = new ImageDownloader();
    private ID_Mode mode = ID_Mode.CORRECT;

    public static final String BUNDLE_IMAGE_ID = "imageId";
    public static final String BUNDLE_IMAGE_BITMAP = "imageBitmap";
    public static final String BUNDLE_IMAGE_CACHE_KEY = "imageCacheKey";

    // Cache containing downloaded images in memory
    private static HashMap<String, Bitmap> sHardBitmapCache;

    // Maximum VM heap size in megabytes
    public static int VM_SIZE = (int) (Runtime.getRuntime().maxMemory() / 1024 / 1024);
    /**
     * Set this to true to reinitialize cache after their clearing
     */
    public static boolean REINITIALIZE_CACHE_ON_CLEAR = false;
    /**
     * Static fields initialize in textual order, so VM_SIZE is already set here. WILL_DOWNSAMPLE
     * and debug are read only at class load, so changing WILL_DOWNSAMPLE later leaves both
     * capacities unchanged. Example: a 64 MB heap gives 30 items and a sample size of 2, or 120
     * items when downsampling.
     */
    public static int HARD_CACHE_CAPACITY = getCacheSize();
    // Soft cache for bitmaps kicked out of hard cache
    private static ConcurrentHashMap<String, SoftReference<Bitmap>> sSoftBitmapCache;
    public static int SOFT_CACHE_CAPACITY = getCacheSize();
    // Application context
    private static Context mContext;

    static {
        // Must run after both capacity fields are assigned. Read as 0, the hard cache would evict
        // every entry as soon as it was added, because size() > 0 would always hold.
        initCache();
    }

    private ImageDownloader() {

    }

    public static int DELAY_BEFORE_PURGE = 10 * 1000; // in milliseconds
    // The purger which will empty the memory cache after a given delay
    private final Handler purgeHandler = new Handler();
    private final Runnable purger = new Runnable() {
        public void run() {
            if (debug)
                Log.d(TAG, Util.desc("purger.run()"));
            clearCache();
        }
    };

    /**
     * @return instance
     */
    public static ImageDownloader getInstance() {
        return INSTANCE;
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The binding is immediate
     * if the image is found in the cache and will be done asynchronously otherwise. A null bitmap will be associated
     * to the ImageView if an error occurs.
     *
     * @param context   Context of the application.
     * @param bitmapUrl The URL of the image to download.
     * @param imageView The ImageView to bind the downloaded image to.
     */
    public void download(Context context, String bitmapUrl, ImageView imageView) {
        download(context, bitmapUrl, imageView, null);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The binding is immediate
     * if the image is found in the cache and will be done asynchronously otherwise. A null bitmap will be associated
     * to the ImageView if an error occurs.
     *
     * @param context     Context ofthe application.
     * @param bitmapUrl   The URL of the image to download.
     * @param imageView   The ImageView to bind the downloaded image to.
     * @param progressBar The ProgressBar showed during downloading.
     */
    public void download(Context context, String bitmapUrl, ImageView imageView, ProgressBar progressBar) {
        download(context, bitmapUrl, imageView, progressBar, false, false, 0);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The binding is immediate
     * if the image is found in the cache and will be done asynchronously otherwise. A null bitmap will be associated
     * to the ImageView if an error occurs.
     *
     * @param context     Context of the application.
     * @param bitmapUrl   The URL of the image to download.
     * @param imageView   The ImageView to bind the downloaded image to.
     * @param progressBar The ProgressBar showed during downloading.
     * @param id          Resident object id.
     */
    public void download(Context context, String bitmapUrl, ImageView imageView, ProgressBar progressBar, int id) {
        download(context, bitmapUrl, imageView, progressBar, false, false, id);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The binding is immediate
     * if the image is found in the cache and will be done asynchronously otherwise. A null bitmap will be associated
     * to the ImageView if an error occurs.
     *
     * @param context          Context of the application.
     * @param bitmapUrl        The URL of the image to download.
     * @param imageView        The ImageView to bind the downloaded image to.
     * @param progressBar      The ProgressBar showed during downloading.
     * @param allowNullUrl     Does the method allow null image URL or not.
     * @param keepOriginalSize Not used.
     * @param id               The identifier of the element that called async task
     *                         in a list of elements.
     */
    public void download(Context context, String bitmapUrl, ImageView imageView, ProgressBar progressBar,
                         boolean allowNullUrl, boolean keepOriginalSize, long id) {
        download(context, bitmapUrl, imageView, progressBar, allowNullUrl, keepOriginalSize, id, true);
    }

    /**
     * Download the specified image from the Internet and binds it to the provided ImageView. The binding is immediate
     * if the image is found in the cache and will be done asynchronously otherwise. A null bitmap will be associated
     * to the ImageView if an error occurs.
     *
     * @param context          Context of the application.
     * @param bitmapUrl        The URL of the image to download.
     * @param imageView        The ImageView to bind the downloaded image to.
     * @param progressBar      The ProgressBar showed during downloading.
     * @param allowNullUrl     Does the method allow null image URL or not.
     * @param keepOriginalSize Not used.
     * @param id               The identifier of the element that called async task
     *                         in a list of elements.
     * @param persist          Flag passed on to the download.
     */
    public void download(Context context, String bitmapUrl, ImageView imageView, ProgressBar progressBar,
                         boolean allowNullUrl, boolean keepOriginalSize, long id, boolean persist) {

        setContext(context);
        if (progressBar != null)
            progressBar.setVisibility(View.VISIBLE);
        // A null URL is accepted only when allowNullUrl is true. The progress bar is made visible
        // before this check.
        if (bitmapUrl == null && !allowNullUrl)
            return;
        // An allowed null URL has nothing to look up or download: the view is cleared, as after a failed download.
        if (bitmapUrl == null) {
            setImage(imageView, null, progressBar, id, null);
            return;
        }
        // Each call postpones the purge, so both caches are cleared DELAY_BEFORE_PURGE
        // milliseconds after the last download request.
        resetPurgeTimer();
        // Lookup order is memory cache, then the file saved by an earlier download, then the
        // network.
        Bitmap bitmap = getBitmapFromCache(bitmapUrl);
        if (debug && bitmap != null) {
            Log.i(TAG, Util.desc() + "memory cache: " + getImageName(bitmapUrl));
        }
        if (bitmap == null) {
            bitmap = loadFromPersistedMemory(bitmapUrl);
            if (debug && bitmap != null) {
                Log.i(TAG, Util.desc() + "persistent cache: " + getImageName(bitmapUrl));
            }
        }
        if (bitmap == null) {
            forceDownload(bitmapUrl, imageView, progressBar, id, persist);
        } else {
            // A cache hit still cancels a pending task for another URL on this view, so that
            // task's late result cannot replace this image.
            cancelPotentialDownload(bitmapUrl, imageView);
            setImage(imageView, bitmap, progressBar, id, bitmapUrl);
        }
    }

    /**
     * A null bitmap is still set, which clears whatever the view showed before.
     */
    private void setImage(ImageView imageView, Bitmap bitmap, ProgressBar progressBar, long id, String bitmapUrl) {
        if (progressBar != null)
            progressBar.setVisibility(View.INVISIBLE);
        if (imageView != null) {
            imageView.setImageBitmap(bitmap);
            imageView.setVisibility(View.VISIBLE);
        }
        broadcastNotification(id, bitmap, bitmapUrl);
    }

    private void broadcastNotification(long id, Bitmap bitmap, String bitmapUrl) {
    }

    private void forceDownload(String bitmapUrl, ImageView imageView, ProgressBar progressBar, long id, boolean persist) {
        // Does nothing when the same URL is already pending for this view.
        if (cancelPotentialDownload(bitmapUrl, imageView)) {
            switch (mode) {
                case NO_ASYNC_TASK:
                    if (debug) {
                        Log.d(TAG, Util.desc() + "NO_ASYNC_TASK");
                    }
                    // This mode blocks the calling thread until the download and decode finish.
                    Bitmap bitmap = downloadBitmap(bitmapUrl, persist);
                    addBitmapToCache(bitmapUrl, bitmap);
                    if (imageView != null) {
                        setImage(imageView, bitmap, progressBar, id, bitmapUrl);
                        if (debug) {
                            Log.i(TAG, Util.desc() + "icon downloaded sinchronously: " + bitmapUrl);
                        }
                    }
                    break;
                case NO_DOWNLOADED_DRAWABLE:
                    if (debug) {
                        Log.d(TAG, Util.desc() + "NO_DOWNLOADED_DRAWABLE");
                    }
                    BitmapDownloaderTask task = new BitmapDownloaderTask(imageView, progressBar, id, persist);
                    task.execute(bitmapUrl);
                    break;
                case CORRECT:
                case CORRECT_WITH_NULL_IMAGE_VIEW:
                    task = new BitmapDownloaderTask(imageView, progressBar, id, persist);
                    DownloadedDrawable downloadedDrawable = new DownloadedDrawable(task);
                    if (imageView != null) {
                        // The placeholder is set before the task starts, so a later call for the
                        // same view finds this task and can cancel it.
                        imageView.setImageDrawable(downloadedDrawable);
                    }
                    task.execute(bitmapUrl);
                    break;
            }
        }
    }

    public static String getImageName(String url) {
        // ".../<id>/<n>" becomes "<id>_<n>"
        String[] parts = url.split("/");
        int length = parts.length;
        if (length > 1) {
            return parts[length - 2] + "_" + parts[length - 1];
        }
        String name = url.replaceFirst("^.*/(Blob.aspx\\?ref=)?(jpegimage.aspx\\?section=ws&key=)?", "");
        return name.replaceFirst("=", "");
    }

    private Bitmap loadFromPersistedMemory(String url) {
        Util.log(debug, TAG, String.format("URL: %s, filename: %s ", url, getImageName(url)));
        Bitmap bitmap = null;
        String imageName = getImageName(url);
        try {
            File f = new File(FileUtil.getDownloadsDirectory(mContext), imageName);
            // A file found on disk is also put into the memory cache. Any exception gives null,
            // and the caller then goes to the network.
            if (f.exists()) {
                bitmap = loadBitmap(f);
                addBitmapToCache(url, bitmap);
            }
        } catch (Exception e) {
            if (debug)
                Log.w(TAG, Util.desc() + "can't deserialize icon from " + getImageName(url));
        }
        return bitmap;
    }

    private Bitmap loadBitmap(File file) {
        if (file == null)
            return null;
        BitmapFactory.Options options = new BitmapFactory.Options();
        // This is the first of two decode passes. It only fills outWidth and outHeight, which
        // calculateInSampleSize needs.
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(file.getPath(), options);
        // This call also clears inJustDecodeBounds. Without that, the second decodeFile would
        // again return no pixels.
        calculateInSampleSize(DimensionUtil.widthPixels, DimensionUtil.heightPixels, options);
        options.inPurgeable = true;
        options.inInputShareable = true;
        // RGB_565 uses 2 bytes per pixel instead of 4 for ARGB_8888.
        options.inPreferredConfig = Bitmap.Config.RGB_565;
        return BitmapFactory.decodeFile(file.getPath(), options);
    }


    /**
     * Returns false only when the view already has a pending task for the same URL, so the caller
     * starts no duplicate download. A task bound to another URL is cancelled. A task whose url is
     * still null has not reached doInBackground yet and is cancelled too.
     */
    private static boolean cancelPotentialDownload(String bitmapUrl, ImageView imageView) {
        BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
        if (bitmapDownloaderTask != null) {
            String taskUrl = bitmapDownloaderTask.url;
            if ((taskUrl == null) || (!taskUrl.equals(bitmapUrl))) {
                bitmapDownloaderTask.cancel(true);
            } else {
                return false;
            }
        }
        return true;
    }

    private HttpClient createHttpClient() {
        BasicHttpParams params = new BasicHttpParams();
        // Both the connect and the read timeout are 20000 ms.
        HttpConnectionParams.setConnectionTimeout(params, 20000);
        HttpConnectionParams.setSoTimeout(params, 20000);
        return new DefaultHttpClient(params);
    }

    private static BitmapDownloaderTask getBitmapDownloaderTask(ImageView imageView) {
        if (imageView != null) {
            Drawable drawable = imageView.getDrawable();
            if (drawable instanceof DownloadedDrawable) {
                DownloadedDrawable downloadedDrawable = (DownloadedDrawable) drawable;
                return downloadedDrawable.getBitmapDownloaderTask();
            }
        }
        return null;
    }

    /*
     * An InputStream that skips the exact number of bytes provided, unless it reaches EOF.
     */
    static class FlushedInputStream extends FilterInputStream {
        public FlushedInputStream(InputStream inputStream) {
            super(inputStream);
        }

        public long skip(long n) throws IOException {
            long totalBytesSkipped = 0L;
            while (totalBytesSkipped < n) {
                long bytesSkipped = in.skip(n - totalBytesSkipped);
                if (bytesSkipped == 0L) {
                    int b = read();
                    if (b < 0) {
                        break;  // we reached EOF
                    } else {
                        bytesSkipped = 1; // we read one byte
                    }
                }
                totalBytesSkipped += bytesSkipped;
            }
            return totalBytesSkipped;
        }
    }

    Bitmap downloadBitmap(String imageUrl, boolean persist) {
        long startMillis = System.currentTimeMillis();
        final HttpClient client = createHttpClient();
        final HttpGet getRequest = new HttpGet(imageUrl);
        try {
            HttpResponse response = client.execute(getRequest);
            final int statusCode = response.getStatusLine().getStatusCode();
            // Any status other than 200 yields null. No file is written and nothing is cached.
            if (statusCode != HttpStatus.SC_OK) {
                Log.w(TAG, Util.desc() + "Error " + statusCode + " while retrieving bitmap from " + imageUrl);
                return null;
            }
            final HttpEntity entity = response.getEntity();
            String fileName = getImageName(imageUrl);
            if (entity != null) {
                try {
                    Util.log(debug, TAG, Util.descName(String.format("Content %s fetched in %dms", imageUrl, (System.currentTimeMillis() - startMillis))));
                    File file = FileUtil.saveStreamToFile(entity.getContent(), fileName, mContext);
                    if (file == null)
                        return null;
                    Bitmap bitmap = loadBitmap(file);
                    Util.log(debug, TAG, Util.descName(String.format("Finished bitmap %s processing in %dms", fileName, (System.currentTimeMillis() - startMillis))));
                    return bitmap;
                } finally {
                    // Runs even when saving or decoding fails, so the connection is released.
                    entity.consumeContent();
                }
            }
        } catch (IOException e) {
            // Every failure aborts the request and returns null, so callers see null rather than
            // an exception.
            getRequest.abort();
            Log.w(TAG, Util.desc() + "I/O error while retrieving bitmap from " + imageUrl, e);
        } catch (IllegalStateException e) {
            getRequest.abort();
            Log.w(TAG, Util.desc() + "Incorrect URL: " + imageUrl);
        } catch (Exception e) {
            getRequest.abort();
            Log.w(TAG, Util.desc() + "Error while retrieving bitmap from " + imageUrl, e);
        }
        return null;
    }

    /**
     * The actual AsyncTask that will asynchronously download the image.
     */
    class BitmapDownloaderTask extends AsyncTask<String, Void, Bitmap> {
        private String url;
        private final WeakReference<ImageView> imageViewReference;
        private ProgressBar progressBar;
        private long id;
        private boolean persist;

        public BitmapDownloaderTask(ImageView imageView, ProgressBar progressBar, long id, boolean persist) {
            imageViewReference = new WeakReference<ImageView>(imageView);
            this.progressBar = progressBar;
            this.id = id;
            this.persist = persist;
        }

        /**
         * Actual download method.
         */
        @Override
        protected Bitmap doInBackground(String... params) {
            // The url is only known once the task runs. Until then cancelPotentialDownload sees
            // null and always cancels this task.
            url = params[0];
            return downloadBitmap(url, persist);
        }

        /**
         * Once the image is downloaded, associates it to the imageView
         */
        @Override
        protected void onPostExecute(Bitmap bitmap) {
            // A cancelled task passes null on, and addBitmapToCache ignores null, so cancelled
            // results never enter the cache.
            if (isCancelled()) {
                bitmap = null;
            }

            addBitmapToCache(url, bitmap);

            if (imageViewReference != null) {
                ImageView imageView = imageViewReference.get();
                BitmapDownloaderTask bitmapDownloaderTask = getBitmapDownloaderTask(imageView);
                // Change bitmap only if this process is still associated with it
                // Or if we don't use any bitmap to task association
                // (modes other than CORRECT)
                if ((this == bitmapDownloaderTask) || (mode != ID_Mode.CORRECT)) {
                    setImage(imageView, bitmap, progressBar, id, url);
                }
            }
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * <p/>
     * <p>Contains a reference to the actual download task, so that a download task can be stopped if a new binding is
     * required, and makes sure that only the last started download process can bind its result, independently of the
     * download finish order.</p>
     */
    public static class DownloadedDrawable2 extends BitmapDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable2(BitmapDownloaderTask bitmapDownloaderTask, Context context) {
            super(context.getResources(), BitmapFactory.decodeResource(context.getResources(), R.drawable.loading_cover));
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * A fake Drawable that will be attached to the imageView while the download is in progress.
     * <p/>
     * <p>Contains a reference to the actual download task, so that a download task can be stopped if a new binding is
     * required, and makes sure that only the last started download process can bind its result, independently of the
     * download finish order.</p>
     */
    public static class DownloadedDrawable extends ColorDrawable {
        private final WeakReference<BitmapDownloaderTask> bitmapDownloaderTaskReference;

        public DownloadedDrawable(BitmapDownloaderTask bitmapDownloaderTask) {
            super(Color.TRANSPARENT);
            bitmapDownloaderTaskReference = new WeakReference<BitmapDownloaderTask>(bitmapDownloaderTask);
        }

        public BitmapDownloaderTask getBitmapDownloaderTask() {
            return bitmapDownloaderTaskReference.get();
        }
    }

    /**
     * An enumeration of possible logic to use to associate binding between imageView and bitmap downloading task.
     */
    public enum ID_Mode {
        NO_ASYNC_TASK, NO_DOWNLOADED_DRAWABLE, CORRECT, CORRECT_WITH_NULL_IMAGE_VIEW
    }

    public void setMode(ID_Mode mode) {
        this.mode = mode;
        // Switching modes also empties both caches.
        clearCache();
    }

    private static void setContext(Context context) {
        // Only the application context is stored in this static field, so no Activity is held.
        // Without a context, the one from Config is used.
        if (context != null)
            mContext = context.getApplicationContext();
        else
            mContext = Config.getContext();
    }

    /*
     *  Cache-related fields and methods.
     *
     * We use a hard and a soft cache. A soft reference cache is too aggressively cleared by the
     * Garbage Collector.
     */


    private static void initCache() {
        if (debug) Log.d(TAG, Util.descName());

        // Hard cache, with a fixed maximum capacity and a life duration
        sHardBitmapCache = new LinkedHashMap<String, Bitmap>(HARD_CACHE_CAPACITY / 2, 0.75f, true) {

            private static final long serialVersionUID = 4448573081893295825L;

            @Override
            protected boolean removeEldestEntry(Map.Entry<String, Bitmap> eldest) {
                if (size() > HARD_CACHE_CAPACITY) {
                    // Entries push-out of hard reference cache are transferred to soft
                    // reference cache
                    if (debug)
                        Log.d(TAG, Util.desc("Bitmap moved to soft cache("
                                + getNumLiveSoftBitmaps() + "/" + sSoftBitmapCache.size() + "/" + SOFT_CACHE_CAPACITY + "): "
                                + eldest.getKey()));
                    sSoftBitmapCache.put(eldest.getKey(), new SoftReference<Bitmap>(eldest.getValue()));
                    return true;
                } else
                    return false;
            }
        };

        // This is assigned after the hard cache exists. That order is fine because
        // removeEldestEntry only reads this field during a put.
        sSoftBitmapCache = new ConcurrentHashMap<String, SoftReference<Bitmap>>(SOFT_CACHE_CAPACITY / 2);
    }

    /**
     * Adds this bitmap to the cache.
     *
     * @param bitmap The newly downloaded bitmap.
     */
    private void addBitmapToCache(String bitmapUrl, Bitmap bitmap) {
        if (bitmap != null) {
            synchronized (sHardBitmapCache) {
                sHardBitmapCache.put(bitmapUrl, bitmap);
            }
        }
    }

    /**
     * @param url The URL of the image that will be retrieved from the cache.
     * @return The cached bitmap or null if it was not found.
     */
    public Bitmap getBitmapFromCache(String url) {
        // First try the hard reference cache
        synchronized (sHardBitmapCache) {
            final Bitmap bitmap = sHardBitmapCache.get(url);
            if (bitmap != null && !bitmap.isRecycled()) {
                // Bitmap found in hard cache
                // Move element to first position, so that it is removed last
                if (debug)
                    Log.d(TAG, Util.desc("Bitmap found in hard cache("
                            + sHardBitmapCache.size() + "/" + HARD_CACHE_CAPACITY + "): " + url));
                // Removing and re-inserting places the entry at the tail, so it is evicted last.
                sHardBitmapCache.remove(url);
                sHardBitmapCache.put(url, bitmap);
                return bitmap;
            }
        }

        // Then try the soft reference cache
        SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(url);
        if (bitmapReference != null) {
            final Bitmap bitmap = bitmapReference.get();
            if (bitmap != null && !bitmap.isRecycled()) {
                // Bitmap found in soft cache
                if (debug)
                    Log.d(TAG, Util.desc("Bitmap found in soft cache("
                            + getNumLiveSoftBitmaps() + "/" + sSoftBitmapCache.size()
                            + "/" + SOFT_CACHE_CAPACITY + "): " + url));
                // A soft-cache hit is returned as is and is not promoted back into the hard cache.
                return bitmap;
            } else {
                // Soft reference has been Garbage Collected
                sSoftBitmapCache.remove(url);
                if (debug)
                    Log.d(TAG, Util.desc("Bitmap not found in soft cache("
                            + getNumLiveSoftBitmaps() + "/" + sSoftBitmapCache.size()
                            + "/" + SOFT_CACHE_CAPACITY + "): " + url));
            }
        }

        return null;
    }

    /**
     * Clears the image cache used internally to improve performance. Note that for memory
     * efficiency reasons, the cache will automatically be cleared after a certain inactivity delay.
     */
    public void clearCache() {
        if (debug)
            Log.d(TAG, Util.descName() + MemoryUtil.getStatistics());
        sHardBitmapCache.clear();
        if (debug)
            Log.d(TAG, Util.desc() + "memory after clear hard cache: " + MemoryUtil.getStatistics());
        sSoftBitmapCache.clear();
        if (debug)
            Log.d(TAG, Util.desc() + "memory after clear soft cache: " + MemoryUtil.getStatistics());
        // This replaces both maps with new instances. Locks on sHardBitmapCache then use the new
        // object.
        if (REINITIALIZE_CACHE_ON_CLEAR)
            initCache();
    }

    /**
     * Allow a new delay before the automatic cache clear is done.
     */
    private void resetPurgeTimer() {
        purgeHandler.removeCallbacks(purger);
        purgeHandler.postDelayed(purger, DELAY_BEFORE_PURGE);
    }

    /**
     * @return The number of bitmaps in the soft reference cache
     */
    private static int getNumLiveSoftBitmaps() {

        int count = 0;

        Set<String> keys = sSoftBitmapCache.keySet();
        for (String key : keys) {
            SoftReference<Bitmap> bitmapReference = sSoftBitmapCache.get(key);
            // Entries whose referent was collected stay in the map until a lookup removes them, so
            // this count can be lower than size().
            if (bitmapReference != null && bitmapReference.get() != null) {
                ++count;
            }
        }
        return count;
    }

    /*
     *  Cache-related fields and methods.
     * We use a hard and a soft cache. A soft reference cache is too aggressively cleared by the Garbage Collector.
     */

    private static int getCacheSize() {
        int itemsInCache = 2;
        if (VM_SIZE >= 96) {
            itemsInCache = 40;
            IN_SAMPLE_SIZE = 1;
        } else if (VM_SIZE >= 64) {
            IN_SAMPLE_SIZE = 2;
            itemsInCache = 30;
        } else if (VM_SIZE >= 48) {
            itemsInCache = 20;
            IN_SAMPLE_SIZE = 4;
        } else if (VM_SIZE >= 32) {
            itemsInCache = 10;
            IN_SAMPLE_SIZE = 4;
        }
        if (WILL_DOWNSAMPLE)
            itemsInCache *= 4;
        if (debug)
            Log.d(TAG, Util.descName() + "detected vm size: " + VM_SIZE + "MB, WILL_DOWNSAMPLE: " + WILL_DOWNSAMPLE
                    + ", allocate new hard cache size: " + itemsInCache);
        return itemsInCache;
    }

    static void calculateInSampleSize(int width, int height, BitmapFactory.Options options) {

        final int bitmapHeight = options.outHeight;
        final int bitmapWidth = options.outWidth;
        int result = 1;

        // Downsample only when the bitmap is bigger than the requested size
        if (bitmapHeight > height || bitmapWidth > width) {
            result = IN_SAMPLE_SIZE;
            options.inPreferredConfig = Bitmap.Config.RGB_565;
        }

        Util.log(debug, TAG, "Calculated sampleSize: %d, in use value: %d", result, result);
        options.inSampleSize = result;
        options.inJustDecodeBounds = false;
    }
}
