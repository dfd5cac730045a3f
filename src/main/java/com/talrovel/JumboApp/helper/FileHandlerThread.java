/*
 * Runs reads, writes and deletes of serialized objects in the app's private files on a background
 * looper thread, reporting results to an optional callback Handler. Calls made before the looper
 * is ready wait in a queue under the object's lock and are replayed in order once onLooperPrepared
 * installs the handler. After that, each public call posts a message tagged READ, WRITE or DELETE.
 * A read answers with a READ message whose obj is the loaded object or null, a successful write
 * answers with an empty WRITE message, and a delete answers with nothing.
 */
package com.talrovel.JumboApp.helper;

import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.Message;
import android.os.Process;

import androidx.core.util.Pair;

import com.talrovel.JumboApp.utils.IOUtils;

import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.lang.ref.WeakReference;
import java.util.LinkedList;

public class FileHandlerThread extends HandlerThread {

    /**
     * Message codes used both for work posted to the background handler and for replies sent to
     * the callback.
     */
    public final static int READ = 1;
    public final static int WRITE = 2;
    public final static int DELETE = 3;

    /**
     * Held weakly, so once the context is collected or stopThread clears it, incoming messages are
     * dropped without touching files.
     */
    private WeakReference<Context> mContextRef;
    private Handler mHandler;
    /**
     * Holds calls received before mHandler exists; the pair's second value gives the kind: null
     * for a read, DELETE_REQUEST for a delete, anything else is the object to save.
     */
    private LinkedList<Pair<String, Object>> mRequestQueue = new LinkedList<>();
    /** Marks a queued delete request. */
    private static final Object DELETE_REQUEST = new Object();

    private Handler mCallback;

    private static final String KEY_DATA = "data";
    private static final String KEY_FILENAME = "fileName";


    public FileHandlerThread(Context context) {
        super("UserHandlerThread", Process.THREAD_PRIORITY_BACKGROUND);
        mContextRef = new WeakReference<Context>(context);
    }

    @Override
    protected void onLooperPrepared() {
        super.onLooperPrepared();
        // Bound to this thread's looper, so all file I/O runs off the caller's thread.
        Handler handler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (mContextRef == null || mContextRef.get() == null) {
                    return;
                }

                switch (msg.what) {
                    case READ:
                        if (mCallback != null) {
                            // read yields null on any failure, so the callback cannot tell a
                            // failed read from a missing object.
                            mCallback.sendMessage(mCallback.obtainMessage(READ, read(String.valueOf(msg.obj))));
                        }
                        break;
                    case WRITE:
                        // The Bundle was built by saveData with the same two keys.
                        Bundle b = (Bundle) msg.obj;
                        //Confirming the save was good
                        if (write(b.getString(KEY_FILENAME), b.getSerializable(KEY_DATA)) && mCallback != null) {
                            mCallback.sendEmptyMessage(WRITE);
                        }
                        break;
                    case DELETE:
                        mContextRef.get().deleteFile(String.valueOf(msg.obj));
                        break;
                }

            }
        };

        Pair<String, Object> pair;
        // Requests made meanwhile wait for the queued ones, which run first and in their order.
        synchronized (this) {
            // mHandler is set before draining, so the replayed calls below post messages directly
            // instead of queueing themselves again.
            mHandler = handler;
            while ((pair = mRequestQueue.poll()) != null) {
                // Compared by identity with the private marker, so no saved object can be taken
                // for a delete.
                if (pair.second == DELETE_REQUEST) {
                    delete(pair.first);
                } else if (pair.second != null) {
                    //Save request
                    saveData(pair.first, (Serializable) pair.second);
                } else {
                    getData(pair.first);
                }
            }
        }

    }

    /**
     * Not synchronized; the handler thread reads mCallback when each message is handled, and no
     * replies are sent while it is null.
     */
    public void setCallback(Handler callback) {
        mCallback = callback;
    }

    /**
     * @param fileName name of the file you are accessing
     */
    public synchronized void getData(String fileName) {
        // Before onLooperPrepared runs, the request is queued rather than lost.
        if (mHandler == null) {
            mRequestQueue.add(new Pair<String, Object>(fileName, null));
            return;
        }
        mHandler.sendMessage(Message.obtain(mHandler, READ, fileName));
    }

    /**
     * @param fileName name of file to be saved
     * @param object   object to be saved
     */
    public synchronized void saveData(String fileName, Serializable object) {
        if (mHandler == null) {
            mRequestQueue.add(new Pair<String, Object>(fileName, object));
            return;
        }

        // Message.obj carries one value, so the name and the object travel together in a Bundle.
        Bundle b = new Bundle();
        b.putString(KEY_FILENAME, fileName);
        b.putSerializable(KEY_DATA, object);
        mHandler.sendMessage(Message.obtain(mHandler, WRITE, b));
    }

    public synchronized void delete(String fileName) {
        if (mHandler == null) {
            mRequestQueue.add(new Pair<String, Object>(fileName, DELETE_REQUEST));
            return;
        }
        mHandler.sendMessage(Message.obtain(mHandler, DELETE, fileName));
    }

    /**
     * Drops queued pre-start calls and any posted messages not yet handled.
     */
    public synchronized void reset() {
        mRequestQueue.clear();
        if (mHandler != null) {
            mHandler.removeCallbacksAndMessages(null);
        }
    }

    /**
     * reset runs first so pending work is discarded before the looper quits; clearing the context
     * last makes any message still in flight return at the null check.
     */
    public void stopThread() {
        reset();
        this.quit();
        this.interrupt();
        mCallback = null;
        mContextRef.clear();
        mContextRef = null;
    }

    // === Actual jobs ===

    private Object read(String fileName) {
        // Read object from file
        Object obj = null;
        FileInputStream fis = null;
        ObjectInputStream ois = null;
        try {
            // Any error here is caught and yields null, for example a missing file or content that
            // cannot be deserialized.
            fis = mContextRef.get().openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            // Runs whether or not reading succeeded; ois is still null if opening the file failed.
            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(fis);

        }
        return obj;

    }

    private boolean write(String fileName, Serializable object) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            // MODE_PRIVATE replaces any earlier contents of the file.
            fos = mContextRef.get().openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);
            oos.flush();
            // true is returned only when writeObject and flush both finish; the finally block
            // still closes the streams afterwards.
            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        } finally {

            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(fos);
        }
    }
}
