package com.branovex.utils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.Charset;

/**
 * Stream helpers. None of them closes the streams it is given, except closeQuietly.
 */
public final class IOUtils {

    private static final int BUFFER_SIZE = 8192;
    private static final Charset UTF_8 = Charset.forName("UTF-8");

    private IOUtils() {
    }

    /**
     * Closes the given stream or reader and ignores any error. Null is allowed.
     */
    public static void closeQuietly(@Nullable Closeable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (IOException | RuntimeException ignore) {
            // Closing is best effort.
        }
    }

    /**
     * Copies everything from in to out and flushes out.
     *
     * @return the number of bytes copied
     */
    public static long copy(@NonNull InputStream in, @NonNull OutputStream out) throws IOException {
        byte[] buffer = new byte[BUFFER_SIZE];
        long count = 0;
        int read;
        while ((read = in.read(buffer)) != -1) {
            out.write(buffer, 0, read);
            count += read;
        }
        out.flush();
        return count;
    }

    /**
     * Reads the stream to its end. A null stream gives an empty array.
     */
    @NonNull
    public static byte[] toByteArray(@Nullable InputStream in) throws IOException {
        if (in == null) {
            return new byte[0];
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        copy(in, out);
        return out.toByteArray();
    }

    /**
     * Reads the stream to its end and decodes it as UTF-8. A null stream (such as a missing
     * error stream of a connection) gives an empty string.
     */
    @NonNull
    public static String toString(@Nullable InputStream in) throws IOException {
        return new String(toByteArray(in), UTF_8);
    }
}
