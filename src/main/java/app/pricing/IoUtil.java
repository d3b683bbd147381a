/*
 * Stream helpers for reading gateway responses, plus a hash-capacity calculator and abstract
 * compare-and-set hooks. readText reads a whole stream into a String up to a size cap, and always
 * closes its reader through closeWithSuppressed. When both the read and the close fail, the read's
 * error is the one thrown and the close error is attached to it.
 */
package app.pricing;

import compat.ThrowableReflection;

import futures.Owner;
import futures.Request;
import futures.Waiter;

import kotlin.text.Charsets;

import android.os.Build;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;

public abstract class IoUtil {
    public static Method addSuppressedMethod = null;

    public static long lastCheckedMs = 0;

    /**
     * With no primary error, a close failure propagates as is; with one, a close failure is
     * attached to the primary and swallowed, so the caller sees its original exception.
     */
    public static void closeWithSuppressed(Closeable closeable, Throwable primary)
            throws IOException, IllegalAccessException, InvocationTargetException {
        if (closeable == null) return;
        if (primary == null) {
            closeable.close();
            return;
        }
        try {
            closeable.close();
        } catch (Throwable cleanupError) {
            if (primary != cleanupError) {
                // Below API 19 Throwable.addSuppressed is not available, so a reflected method is
                // used, and the close error is dropped if that method is null.
                if (Build.VERSION.SDK_INT < Build.VERSION_CODES.KITKAT) {
                    Method method = ThrowableReflection.addSuppressed;
                    if (method != null) method.invoke(primary, cleanupError);
                } else {
                    primary.addSuppressed(cleanupError);
                }
            }
        }
    }

    // Hash capacity for an expected size at a 0.75 load factor
    public static int growCapacity(int size) {
        if (size < 0) return size;
        if (size < 3) return size + 1;
        // Example: 12 gives 12 / 0.75 + 1 = 17 and 2 gives 3; negative sizes are returned
        // unchanged, and from 2^30 up the result is capped at Integer.MAX_VALUE.
        if (size < 1073741824) return (int) (size / 0.75F + 1.0F);
        return Integer.MAX_VALUE;
    }

    public static String readText(InputStream inputStream)
            throws IOException, IllegalAccessException, InvocationTargetException {
        StringBuilder builder = new StringBuilder();
        char[] buffer = new char[4096];
        InputStreamReader inputStreamReader = new InputStreamReader(inputStream, Charsets.UTF_8);
        Throwable throwable = null;
        try {
            while (true) {
                int read = inputStreamReader.read(buffer);
                if (read < 0) {
                    return builder.toString();
                }
                builder.append(buffer, 0, read);
                // The cap is checked after each append, so a response of exactly 65536 chars is
                // returned but one more char throws; the reader is still closed in finally.
                if (builder.length() > 65536) {
                    throw new IllegalStateException("oversized gateway response");
                }
            }
        } catch (Throwable th) {
            // Kept so the finally block can attach a close failure to this error instead of
            // replacing it.
            throwable = th;
            throw th;
        } finally {
            closeWithSuppressed(inputStreamReader, throwable);
        }
    }

    // Atomic update operations supplied by subclasses
    public abstract boolean casRequest(Owner owner, Request request);

    public abstract boolean casValue(Owner owner, Object expect, Object update);

    public abstract boolean casWaiters(Owner owner, Waiter expect, Waiter update);

    public abstract void putNext(Waiter waiter, Waiter next);

    public abstract void putThread(Waiter waiter, Thread thread);

}
