package com.branovex.android.downloader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Pair;

import com.branovex.utils.IOUtils;
import com.branovex.utils.StringUtils;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Utils for zip files wrappers
 */
public class ContainerUtils {

  /**
   * Returns null when the archive has no "meta.json" entry. The entry is read as a whole string
   * and parsed as one JSON object.
   */
  @Nullable
  public static JSONObject readMetaData(@NonNull File zipSource) throws IOException, JSONException {
    ZipFile zipFile = null;
    InputStream is = null;
    try {
      zipFile = new ZipFile(zipSource);
      ZipEntry zipEntry = zipFile.getEntry("meta.json");
      if (zipEntry == null) {
        return null;
      }
      is = zipFile.getInputStream(zipEntry);
      String s = IOUtils.toString(is);
      return new JSONObject(s);
    } finally {
      // The entry stream is closed before the ZipFile that backs it.
      IOUtils.closeQuietly(is);
      if (zipFile != null) {
        zipFile.close();
      }
    }
  }

  public static Uri getManifestUrl(@NonNull File zipFile) throws IOException, JSONException {
    @SuppressWarnings("ConstantConditions")
    JSONObject meta = readMetaData(zipFile);
    return getManifestUrl(zipFile, meta);
  }

  public static Uri getManifestUrl(@NonNull File zipFile, @NonNull JSONObject jsonObject) throws IOException, JSONException {
    // readMetaData returns null for an archive without "meta.json", so this turns that case into
    // an IOException.
    if (jsonObject == null) {
      throw new IOException("No meta-data found in zip file");
    }
    String manifestPath = jsonObject.getString("manifest");
    if (manifestPath == null) {
      throw new IOException("No Manifest entry found in meta-data");
    }
    // The result has the "zip" scheme, with the archive's absolute path followed by the entry
    // path, so splitEntryPath can later find the archive part again.
    Uri uri = new Uri.Builder().scheme("zip").encodedPath(zipFile.getAbsolutePath()).appendEncodedPath(manifestPath).build();

    return uri;
  }

  /**
   * Splits an uri with the following format
   * zip://sdcard/files/file.zip/manifest.mpd
   * into the path of file.zip and manifest.mpd.
   * An uri can potentially contain a zip file inside of a zip. In this case only the one closest to the root will be opened.
   * <p>
   * Example: zip://sdcard/files/file.zip/nested.zip/manifest.mpd
   *
   * @param uri Uri to split
   * @return a Pair, containing as the first component the path to the zip file and as the second one the zip entry,
   * or null if no existing file was found
   */
  public static Pair<String, String> splitEntryPath(Uri uri) {
    List<String> entrySegments = new ArrayList<>();
    List<String> cloneSegments = new ArrayList<>(uri.getPathSegments());

    //We don't include the scheme part in our search. ZIP is expected here!
    for (int i = cloneSegments.size() - 1; i >= 0; i--) {
      // Tries the longest path first and drops one trailing segment per step. For [sdcard, files,
      // file.zip, manifest.mpd], "/sdcard/files/file.zip/manifest.mpd" does not exist, so
      // "manifest.mpd" moves to the entry part. "/sdcard/files/file.zip" exists, so the result is
      // that path with the entry "manifest.mpd".
      File filePart = new File("/", StringUtils.join(cloneSegments, "/"));
      if (filePart.exists()) {
        //Means we found a zip file
        return new Pair<>(filePart.getAbsolutePath(), StringUtils.join(entrySegments, "/"));
      }
      String failedPathCandidate = cloneSegments.remove(i);
      entrySegments.add(0, failedPathCandidate);
    }

    // No prefix of the path exists on disk.
    return null;
  }
}
