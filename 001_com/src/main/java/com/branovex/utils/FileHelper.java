/*
 * Static file-system helpers for sanitizing names, listing, copying, deleting and reading files,
 * plus a prefixed URL encoding of an apid string and its decoding. copy walks directory trees and
 * hands each non-directory entry to copyFile, which creates missing parent directories and streams
 * the bytes through IOUtils. listFiles, copy and deleteRecursive all treat a null directory
 * listing as having no entries. decodeApid expects text shaped like the output of encodeApid.
 */
package com.branovex.utils;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class FileHelper {

    private static final String ENCODING_PLACEHOLDER_CHAR = "_";
    /**
     * Matches any single character outside the listed class, such as a space, slash or colon.
     */
    private static final String CLEAN_FILENAME_REGEXP = "[^a-zA-Z0-9-_\\.]";
    private static final String ENCODED_APID_PREFIX = "apid-";

    /**
     * Each disallowed character becomes one underscore, so the length is kept: "my file/a.mp4"
     * becomes "my_file_a.mp4". Different inputs can therefore map to the same name.
     */
    public static String encodeFileName(String fileName) {
        return fileName.replaceAll(CLEAN_FILENAME_REGEXP, ENCODING_PLACEHOLDER_CHAR);
    }

    /**
     * The filter only decides which entries are added. In recursive mode the method still descends
     * into directories the filter rejects. Results come depth-first, with a directory's contents
     * right after the directory's own entry. A null, missing or non-directory root gives an empty
     * list.
     */
    public static List<File> listFiles(@Nullable File rootDir, @Nullable FileFilter filter, boolean recursive) {
        if (rootDir == null || !rootDir.exists() || !rootDir.isDirectory()) {
            return Collections.emptyList();
        }
        File[] files = rootDir.listFiles();
        if (files == null) {
            return Collections.emptyList();
        }
        List<File> result = new ArrayList<>();
        for (File file : files) {
            if (filter == null || filter.accept(file)) {
                result.add(file);
            }
            if (recursive && file.isDirectory()) {
                result.addAll(listFiles(file, filter, true));
            }
        }
        return result;
    }

    public static void copy(File sourceLocation, File targetLocation) throws IOException {
        if (sourceLocation == null || targetLocation == null) {
            throw new NullPointerException("NULL source or target are not permitted");
        }
        if (!sourceLocation.exists()) {
            throw new IllegalArgumentException("Source " + sourceLocation + " does not exist");
        }
        // isFile is false for a missing target, so this rejects only a directory going onto an
        // existing regular file.
        if (sourceLocation.isDirectory() && targetLocation.isFile()) {
            throw new IllegalArgumentException("You can not copy a directory to an existing file");
        }
        // A directory is merged into the target. The target is created if absent, and each child
        // is copied under its own name, overwriting files that already exist there.
        if (sourceLocation.isDirectory()) {
            if (!targetLocation.exists()) {
                if (!targetLocation.mkdirs()) {
                    throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
                }
            }
            File[] files = sourceLocation.listFiles();
            // The target directory has already been created at this point, so a failed listing
            // leaves it empty without any error.
            if (files == null) {
                return;
            }
            for (File file : files) {
                copy(file, new File(targetLocation, file.getName()));
            }
        } else {
            copyFile(sourceLocation, targetLocation);
        }
    }

    private static void copyFile(File sourceFile, File targetFile) throws IOException {
        if (sourceFile == null || targetFile == null) {
            throw new NullPointerException("NULL source or target not permitted");
        }
        if (sourceFile.isDirectory() || targetFile.isDirectory()) {
            throw new IllegalArgumentException("Neither source or target can be directories");
        }
        // Check that parent dir exists
        File directory = targetFile.getParentFile();
        // getParentFile is null for a bare name such as new File("a.txt"), so such a target is
        // rejected with an IOException.
        if (directory == null || (!directory.exists() && !directory.mkdirs())) {
            throw new IOException("Cannot create parent dir for " + targetFile.getAbsolutePath());
        }

        // The input is opened before the try. If opening the output then fails, the finally block
        // still closes the input.
        InputStream in = new FileInputStream(sourceFile);
        OutputStream out = null;
        try {
            out = new FileOutputStream(targetFile);
            IOUtils.copy(in, out);
        } finally {
            IOUtils.closeQuietly(in);
            IOUtils.closeQuietly(out);
        }
    }

    /**
     * A null apid, "." and ".." all give the bare prefix "apid-". Otherwise the text is
     * URL-encoded with UTF-8, for example "a b/c" becomes "apid-a+b%2Fc".
     */
    public static String encodeApid(String apid) {
        String encodedApi = ENCODED_APID_PREFIX;
        if (apid == null) {
            return encodedApi;
        }
        if (apid.equalsIgnoreCase(".") || apid.equalsIgnoreCase("..")) {
            return encodedApi;
        }
        try {
            encodedApi += URLEncoder.encode(apid, "UTF-8");
            return encodedApi;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is an unknown encoding");
        }
    }

    public static String decodeApid(String encodedApi) {
        // The prefix is not checked, only cut off by length. Input shorter than five characters
        // throws StringIndexOutOfBoundsException. "apid-a+b%2Fc" decodes back to "a b/c".
        String apid = encodedApi.substring(ENCODED_APID_PREFIX.length());
        try {
            apid = URLDecoder.decode(apid, "UTF-8");
            return apid;
        } catch (UnsupportedEncodingException e) {
            throw new RuntimeException("UTF-8 is an unknown encoding");
        }

    }

    public static void deleteRecursive(File fileOrDirectory) {
        // Children are removed first because a non-empty directory cannot be deleted. If the
        // listing fails, the directory itself is left in place.
        if (fileOrDirectory.isDirectory()) {
            File[] files = fileOrDirectory.listFiles();
            if (files == null) {
                return;
            }
            for (File child : files) {
                deleteRecursive(child);
            }
        }
        // The boolean result of delete is ignored, so failures go unreported.
        fileOrDirectory.delete();
    }

    public static List<String> readLines(File file) throws IOException {
        BufferedReader reader = null;
        try {
            // FileReader uses the platform default charset. The returned lines have their
            // terminators removed.
            reader = new BufferedReader(new FileReader(file));
            List<String> lines = new ArrayList<>();
            String temp = reader.readLine();
            while (temp != null) {
                lines.add(temp);
                temp = reader.readLine();
            }
            return lines;
        } finally {
            IOUtils.closeQuietly(reader);
        }
    }

    @NonNull
    public static String convertToLocalFilePath(@NonNull Uri uri) {
        String host = uri.getHost();
        return ((host != null) ? '/' + host + uri.getPath() : uri.getPath());
    }
}
