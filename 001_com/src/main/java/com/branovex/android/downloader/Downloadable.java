package com.branovex.android.downloader;

import android.os.Bundle;
import android.support.annotation.Nullable;

import java.io.File;

/**
 * Turns one download url into the set of files that must be fetched into the given folder.
 */
public interface Downloadable {

  /**
   * Provides a list of files to be downloaded. This call shall not operate on the UI thread!
   *
   * @param url the url of the file to be downloaded
   * @param folder the folder where the downloaded file should be put
   * @param extras potentially additional parameters
   * @return an array of resources or null if there are none or if the download shall be canceled.
   */
  @Nullable
  DownloadableResource[] getResources(String url, File folder, Bundle extras);
}
