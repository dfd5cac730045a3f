package com.talrovel.JumboApp.barcode;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Handler;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.oned.Code128Writer;
import com.yc.utils.common.Util;

/**
 * Draws a barcode off the main thread and hands the bitmap to its callback on the given handler.
 * Code 128 takes the loyalty numbers and coupon codes as they are, digits or letters.
 */
public class BarcodeGenerator {
    private static final String TAG = Util.calculateTag(BarcodeGenerator.class);

    public interface ResultCallback {
        void onBitmap(Bitmap bitmap);

        void onError(String message);
    }

    private final Handler mHandler;
    private final ResultCallback mCallback;

    public BarcodeGenerator(Handler handler, ResultCallback callback) {
        mHandler = handler;
        mCallback = callback;
    }

    /**
     * The bitmap is size x size pixels with the bars over its full height, so a caller may crop
     * any strip of it. A code wider than size keeps its width, one pixel a module.
     */
    public void encode(final String data, final int size) {
        new Thread(new Runnable() {
            @Override
            public void run() {
                try {
                    final Bitmap bitmap = toBitmap(new Code128Writer().encode(data, BarcodeFormat.CODE_128, size, size));
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onBitmap(bitmap);
                        }
                    });
                } catch (final Exception e) {
                    // Empty or non-ASCII data cannot be encoded.
                    Util.loge(TAG, e.getMessage(), e);
                    mHandler.post(new Runnable() {
                        @Override
                        public void run() {
                            mCallback.onError(e.getMessage());
                        }
                    });
                }
            }
        }, "BarcodeGenerator").start();
    }

    private static Bitmap toBitmap(BitMatrix matrix) {
        int width = matrix.getWidth();
        int height = matrix.getHeight();
        int[] pixels = new int[width * height];
        for (int y = 0; y < height; y++) {
            int offset = y * width;
            for (int x = 0; x < width; x++) {
                pixels[offset + x] = matrix.get(x, y) ? Color.BLACK : Color.WHITE;
            }
        }
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
        return bitmap;
    }
}
