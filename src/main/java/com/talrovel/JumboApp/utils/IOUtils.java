package com.talrovel.JumboApp.utils;

import java.io.Closeable;
import java.io.IOException;

public class IOUtils {

    /**
     * For finally blocks: a null stream is skipped and a failing close is ignored, so it cannot
     * hide the exception of the try block.
     */
    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
