/*
 * Serves one entry of a local zip file as an ExoPlayer DataSource. The URI path runs through the
 * zip file and on into the entry. open() splits the URI with ContainerUtils.splitEntryPath, takes
 * a shared ZipFile from a static reference-counted cache, and opens the entry stream at the
 * requested position. read() counts down bytesRemaining, and close() releases the stream and gives
 * back one cache reference. The listener hears about start and end only around a successful
 * open().
 */
package com.branovex.android.downloader;

import android.net.Uri;
import android.util.Pair;

import com.branovex.utils.IOUtils;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.upstream.DataSource;
import com.google.android.exoplayer2.upstream.DataSpec;
import com.google.android.exoplayer2.upstream.TransferListener;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * A {@link DataSource} for reading entries of local zip files. Works in a similar way as
 * the {@link com.google.android.exoplayer2.upstream.FileDataSource} but reads from
 * a {@link java.util.zip.ZipFile} instead of the file system.
 */
public class ZipDataSource implements DataSource {

  private final TransferListener<? super DataSource> listener;

  /**
   * Shared by all instances and threads and guarded by synchronizing on itself. Each openCount is
   * the number of instances currently holding that path's ZipFile.
   */
  private static final Map<String, OpenZipFile> ZIP_ENTRY_CACHE = new HashMap<>();

  private Uri uri;
  private String zipFilePath;
  private InputStream fileInputStream;
  private long bytesRemaining;
  private boolean opened;

  /**
   * Constructs a new instance without a {@link TransferListener}.
   */
  public ZipDataSource() {
    this(null);
  }

  /**
   * Constructs a new instance.
   * @param listener An optional listener.
   */
  public ZipDataSource(TransferListener<? super DataSource> listener) {
    this.listener = listener;
  }

  @Override
  public long open(DataSpec dataSpec) throws ZipDataSourceException {
    try {
      uri = dataSpec.uri;
      Pair<String, String> zipParts = ContainerUtils.splitEntryPath(uri);
      if (zipParts == null) {
        throw new FileNotFoundException("Zip file " + uri + " not found!");
      }
      zipFilePath = zipParts.first;
      ZipFile file = openZipFile(zipParts.first); //Keep track of potentially opened zips!
      ZipEntry entry = file.getEntry(zipParts.second);

      if (entry == null) {
        throw new FileNotFoundException("Entry " + zipParts.second + " not found in " + uri.getPath());
      }

      fileInputStream = file.getInputStream(entry);
      seekTo(dataSpec);

      // With an unset length, an entry of 1000 bytes opened at position 200 gives 800. A position
      // past the end, or an unknown size (getSize returns -1), goes negative and leads to
      // EOFException.
      bytesRemaining = dataSpec.length == C.LENGTH_UNSET ? (entry.getSize() - dataSpec.position)
              : dataSpec.length;
      if (bytesRemaining < 0) {
        throw new EOFException();
      }
    } catch (IOException e) {
      // On failure the stream and any cache reference are released, so the count stays balanced.
      // If the cache has no entry for the path, closeZipFile does nothing.
      IOUtils.closeQuietly(fileInputStream);
      fileInputStream = null;
      closeZipFile(zipFilePath); //Not really closed but decremented possibly
      zipFilePath = null;
      throw new ZipDataSourceException(e);
    }

    opened = true;
    if (listener != null) {
      listener.onTransferStart(this, dataSpec);
    }

    return bytesRemaining;
  }

  /**
   * Each read is capped at bytesRemaining, so it never goes past the requested length, and
   * END_OF_INPUT is returned once that reaches zero.
   */
  @Override
  public int read(byte[] buffer, int offset, int readLength) throws ZipDataSourceException {
    if (bytesRemaining == 0) {
      return C.RESULT_END_OF_INPUT;
    } else {
      int bytesRead = 0;
      try {
        bytesRead = fileInputStream.read(buffer, offset, (int) Math.min(bytesRemaining, readLength));
      } catch (IOException e) {
        throw new ZipDataSourceException(e);
      }

      if (bytesRead > 0) {
        bytesRemaining -= bytesRead;
        if (listener != null) {
          listener.onBytesTransferred(this, bytesRead);
        }
      }

      return bytesRead;
    }
  }

  @Override
  public Uri getUri() {
    return uri;
  }

  /**
   * This can follow a failed open(): the fields are null by then, and onTransferEnd fires only if
   * open() had succeeded.
   */
  @Override
  public void close() throws ZipDataSourceException {
    uri = null;
    try {
      if (fileInputStream != null) {
        fileInputStream.close();
      }
      closeZipFile(zipFilePath);
    } catch (IOException e) {
      throw new ZipDataSourceException(e);
    } finally {
      zipFilePath = null;
      fileInputStream = null;
      if (opened) {
        opened = false;
        if (listener != null) {
          listener.onTransferEnd(this);
        }
      }
    }
  }

  /**
   * Position 0 skips nothing. A skip that returns 0 with bytes still left means the entry ends
   * before the requested position.
   */
  private void seekTo(DataSpec dataSpec) throws IOException {
    // InputStream#skip may skip fewer bytes than requested, so loop until successful.
    long leftToSkip = dataSpec.position;
    while (leftToSkip > 0) {
      long skipped = fileInputStream.skip(leftToSkip);
      leftToSkip -= skipped;
      if (skipped == 0 && leftToSkip > 0) {
        throw new IOException("Unable to seek to position in " + uri);
      }
    }
  }

  /**
   * The first open of a path creates the entry with count 1, and each later open of the same path
   * adds 1 and reuses the same ZipFile.
   */
  private static ZipFile openZipFile(String zipFilePath) throws IOException {
    synchronized (ZIP_ENTRY_CACHE) {
      OpenZipFile openZipFile = ZIP_ENTRY_CACHE.get(zipFilePath);
      if (openZipFile != null) {
        openZipFile.openCount++;
        return openZipFile.file;
      } else {
        openZipFile = new OpenZipFile(new ZipFile(zipFilePath));
        ZIP_ENTRY_CACHE.put(zipFilePath, openZipFile);
        return openZipFile.file;
      }
    }
  }

  /**
   * An unknown path is ignored. When the count reaches zero, the ZipFile is closed and the entry
   * is removed, even if close throws.
   */
  private static void closeZipFile(String zipFilePath) {
    synchronized (ZIP_ENTRY_CACHE) {
      OpenZipFile openZipFile = ZIP_ENTRY_CACHE.get(zipFilePath);
      if (openZipFile == null) {
        return;
      }
      openZipFile.openCount--;
      if (openZipFile.openCount <= 0) {
        try {
          openZipFile.file.close();
        } catch (IOException e) {
          //Nah, we will clean up the map eitherway!
        }
        ZIP_ENTRY_CACHE.remove(zipFilePath);
      }
    }
  }

  private static class OpenZipFile {
    ZipFile file;
    int openCount;

    public OpenZipFile(ZipFile file) {
      this.file = file;
      openCount = 1;
    }
  }

  /**
   * Thrown when an error is encountered when trying to read from a {@link ZipDataSource}.
   */
  public static class ZipDataSourceException extends IOException {

    public ZipDataSourceException(IOException cause) {
      super(cause);
    }

  }

}
