package com.branovex.android.downloader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;

import com.branovex.utils.FileHelper;
import com.branovex.utils.UriUtils;

import java.io.File;

public class DownloadableResource {
  public Uri uri;
  public int type;
  public String target;
  public long length;

  @SuppressWarnings({"WeakerAccess", "unused"})
  @NonNull
  public static File createTarget(@NonNull Uri resource, @NonNull File basePath, @Nullable String remoteManifestUrl, boolean relativeToManifest) {
    String lca = null;
    if (remoteManifestUrl != null && relativeToManifest) {
      lca = getLca(remoteManifestUrl, resource);
    }

    if (lca == null) {
      String path = resource.getHost() != null ? ("/" + resource.getHost() + resource.getPath()) : resource.getPath();
      return resolveInBase(basePath, path);
    } else {
      // With a common ancestor, that prefix is cut off when the local path starts with it, so
      // files keep their layout relative to the manifest folder.
      String path = FileHelper.convertToLocalFilePath(resource);
      if (!lca.isEmpty() && path.startsWith(lca)) {
        path = path.substring(lca.length());
      }
      return resolveInBase(basePath, path);
    }
  }

  @NonNull
  private static File resolveInBase(@NonNull File basePath, String path) {
    if (path != null) {
      for (String segment : path.split("/")) {
        if ("..".equals(segment)) {
          throw new IllegalArgumentException("Resource path leaves the download folder: " + path);
        }
      }
    }
    return new File(basePath, path);
  }

  /**
   * Get the lca (lowest common ancestor) of our remote manifest and the resource to download.
   *
   * @param remoteManifestUrl the remote Manifest Url
   * @param resource the resource to download
   * @return lca if the remote and the resource overlap. null if they don't.
   */
  @Nullable
  private static String getLca(@NonNull String remoteManifestUrl, @NonNull Uri resource) {
    // Compares the containing folders, not the files themselves. Returns null when they share no
    // ancestor. Otherwise it returns the ancestor path, prefixed with "/host" when the ancestor
    // has a host.
    Uri curMan = Uri.parse(remoteManifestUrl);

    Uri manBase = UriUtils.parent(curMan);

    Uri from = UriUtils.parent(resource);

    Uri resourceLca = UriUtils.getLca(manBase, from);
    //TODO scheme, user, port etc are currently ignored!
    String lca = null;
    if (resourceLca != null) {
      lca = resourceLca.getPath();

      if (resourceLca.getHost() != null) {

        lca = "/" + resourceLca.getHost() + resourceLca.getPath();
      }
    }
    return lca;
  }

}
