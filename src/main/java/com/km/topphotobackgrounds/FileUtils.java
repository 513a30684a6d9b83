/*
 * Closes a stream, ignoring null and swallowing any IOException from close.
 */
package com.km.topphotobackgrounds;

import java.io.Closeable;
import java.io.IOException;

public class FileUtils {

    public static void closeQuietly(Closeable closeable) {
        if (closeable == null) return;
        try {
            closeable.close();
        } catch (IOException ignored) {
        }
    }
}
