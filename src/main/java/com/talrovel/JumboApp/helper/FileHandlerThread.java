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

    public final static int READ = 1;
    public final static int WRITE = 2;
    public final static int DELETE = 3;

    private WeakReference<Context> mContextRef;
    private Handler mHandler;
    private LinkedList<Pair<String, Object>> mRequestQueue = new LinkedList<>();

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
        mHandler = new Handler(getLooper()) {
            @Override
            public void handleMessage(Message msg) {

                if (mContextRef == null || mContextRef.get() == null) {
                    return;
                }

                switch (msg.what) {
                    case READ:
                        if (mCallback != null) {
                            mCallback.sendMessage(mCallback.obtainMessage(READ, read(String.valueOf(msg.obj))));
                        }
                        break;
                    case WRITE:
                        Bundle b = (Bundle) msg.obj;
                        write(b.getString(KEY_FILENAME), b.getSerializable(KEY_DATA));

                        //Confirming the save was good
                        if (mCallback != null) {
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
        while ((pair = mRequestQueue.poll()) != null) {
            if (pair.second != null) {
                //Save request
                saveData(pair.first, (Serializable) pair.second);
            } else {
                getData(pair.first);
            }
        }

    }

    public void setCallback(Handler callback) {
        mCallback = callback;
    }

    /**
     * @param fileName name of the file you are accessing
     */
    public void getData(String fileName) {
        if (mHandler == null) {
            mRequestQueue.push(new Pair<String, Object>(fileName, null));
            return;
        }
        mHandler.sendMessage(Message.obtain(Message.obtain(mHandler, READ, fileName)));
    }

    /**
     * @param fileName name of file to be saved
     * @param object   object to be saved
     */
    public void saveData(String fileName, Serializable object) {
        if (mHandler == null) {
            mRequestQueue.push(new Pair<String, Object>(fileName, object));
            return;
        }

        Bundle b = new Bundle();
        b.putString(KEY_FILENAME, fileName);
        b.putSerializable(KEY_DATA, object);
        mHandler.sendMessage(Message.obtain(Message.obtain(mHandler, WRITE, b)));
    }

    public void delete(String fileName) {
        mHandler.sendMessage(Message.obtain(Message.obtain(mHandler, DELETE, fileName)));
    }

    public void reset() {
        mHandler.removeCallbacksAndMessages(null);
    }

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
            fis = mContextRef.get().openFileInput(fileName);
            ois = new ObjectInputStream(fis);
            obj = ois.readObject();

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            IOUtils.closeQuietly(ois);
            IOUtils.closeQuietly(fis);

        }
        return obj;

    }

    private void write(String fileName, Serializable object) {
        FileOutputStream fos = null;
        ObjectOutputStream oos = null;
        try {
            fos = mContextRef.get().openFileOutput(fileName, Context.MODE_PRIVATE);
            oos = new ObjectOutputStream(fos);
            oos.writeObject(object);

        } catch (Exception e) {
            e.printStackTrace();
        } finally {

            IOUtils.closeQuietly(oos);
            IOUtils.closeQuietly(fos);
        }
    }
}
