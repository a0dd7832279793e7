/*
 * Keeps a download's track choices in a JSON file named download.info, stored in the manifest's
 * directory. write() stores video indexes as plain ints, audio and text tracks as composite
 * indexes built by TrackIndexConverter, and sideloaded subtitle tracks as typed objects. load()
 * reads that file back. Each of the four sections is parsed on its own, so a bad section leaves
 * only its own field null. The getters turn the stored composite indexes back into
 * TrackIndexOverride lists.
 */
package com.branovex.android.downloader;

import android.net.Uri;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import com.branovex.android.player.TrackIndexOverride;
import com.branovex.android.player.models.SubtitleTrack;
import com.branovex.android.player.models.Track;
import com.branovex.utils.IOUtils;
import com.google.android.exoplayer2.util.Util;

import java.io.BufferedInputStream;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Represents the selected tracks of a download
 */
public class DownloadInfo {

  /**
   * load() and write() both resolve this name against the manifest file's parent, so both must be
   * given the manifest path and not the folder.
   */
  static final String FILE_NAME = "download.info";

  private static final String TAG = "ContentValues";

  private static final String TEXT_TRACKS_KEY = "textTracks";
  private static final String VIDEO_TRACKS_KEY = "videoTracks";
  private static final String AUDIO_TRACKS_KEY = "audioTracks";
  private static final String SIDELOADED_TRACKS_KEY = "sideloadedTracks";

  //Sideloaded keys

  private static final String KEY_SUBTITLE_URL = "SUBTITLE_URL";
  private static final String KEY_SUBTITLE_MIME = "SUBTITLE_MIME";
  private static final String KEY_SUBTITLE_LANGUAGE = "SUBTITLE_LANGUAGE";
  private static final String KEY_SUBTITLE_NAME = "SUBTITLE_NAME";

  /**
   * The value 2 marks a subtitle track. It is the only type that toJSONArray(Track[]) writes and
   * that readSideloadedArray accepts.
   */
  private static final String KEY_SIDELOADED_TRACK_TYPE = "type";

  /**
   * Holds the ints exactly as stored, not composite indexes, so no getter decodes them.
   */
  @Nullable
  public final int[] videoTracks;

  @Nullable
  private final int[] audioTracks;

  @Nullable
  private final int[] subtitleTracks;

  @Nullable
  private final List<Track> sideloadedTracks;

  private DownloadInfo(@Nullable int[] videoTracks, @Nullable int[] audioTracks, @Nullable int[] subtitleTracks, @Nullable List<Track> sideloadedTracks) {
    this.videoTracks = videoTracks;
    this.audioTracks = audioTracks;
    this.subtitleTracks = subtitleTracks;
    this.sideloadedTracks = sideloadedTracks;
  }

  @Nullable
  public List<TrackIndexOverride> getAudioTracks() {
    return fromCompositeIndexArray(audioTracks);
  }

  @Nullable
  public List<TrackIndexOverride> getSubtitleTracks() {
    return fromCompositeIndexArray(subtitleTracks);
  }

  @Nullable
  public List<Track> getSideloadedTracks() {
    return sideloadedTracks;
  }

  /**
   * Returns null for null input. Each value is split into group and track; when the magic bits are
   * missing, both come back as -1 and the raw value is passed first with 0 second. For example,
   * 0x3F002 becomes TrackIndexOverride(2, 3), while 5 becomes TrackIndexOverride(5, 0).
   */
  @Nullable
  private List<TrackIndexOverride> fromCompositeIndexArray(@Nullable int[] tracks) {
    List<TrackIndexOverride> trackOverrides = null;
    if (tracks != null) {
      trackOverrides = new ArrayList<>();
      for (int track : tracks) {
        int originalTrackIndex = TrackIndexConverter.toTrackFromCompositeIndex(track);
        int originalGroupIndex = TrackIndexConverter.toTrackGroupFromCompositeIndex(track);
        //Only true for v3 containers
        boolean isV3 = originalTrackIndex == -1 && originalGroupIndex == -1;
        if (isV3) {
          trackOverrides.add(new TrackIndexOverride(track, 0));
        } else {
          trackOverrides.add(new TrackIndexOverride(originalGroupIndex, originalTrackIndex));
        }
      }
    }
    return trackOverrides;
  }

  /**
   * Never returns null. A null or empty path, an unparsable or non-local URI, or a missing info
   * file all give an instance whose four fields are null.
   */
  @SuppressWarnings("unused")
  @NonNull
  public static DownloadInfo load(String pathToManifest) {
    if (pathToManifest == null || pathToManifest.isEmpty()) {
      return new DownloadInfo(null, null, null, null);
    }
    Uri manifestFilePath;
    try {
      manifestFilePath = Uri.parse(pathToManifest);
    } catch (Exception e) {
      return new DownloadInfo(null, null, null, null);
    }
    if (!Util.isLocalFileUri(manifestFilePath)) {
      //Nothing to do here!
      return new DownloadInfo(null, null, null, null);
    }
    File manifestFile = new File(manifestFilePath.getPath());
    // This mirrors write(): the info file sits beside the manifest, not inside a folder named by
    // the path.
    File infoFile = new File(manifestFile.getParentFile(), FILE_NAME);

    JSONObject object = null;
    int[] videoTracks = null;
    int[] audioTracks = null;
    int[] textTracks = null;
    List<Track> sideloadedTracks = null;

    if (infoFile.exists()) {
      BufferedInputStream in = null;
      try {
        in = new BufferedInputStream(new FileInputStream(infoFile));
        // On a read or parse failure the error is logged and object stays null, so every field
        // stays null.
        object = new JSONObject(IOUtils.toString(in));
      } catch (Exception e) {

        Log.e(TAG, "Unable to parse download.info: " + e.getMessage());
      } finally {
        IOUtils.closeQuietly(in);
      }

      // getJSONArray throws when a key is missing, and the separate try blocks keep that failure
      // from wiping out the other sections.
      if (object != null) {
        try {
          videoTracks = readJSONIntArray(object.getJSONArray(VIDEO_TRACKS_KEY));
        } catch (Exception e) {
          Log.w(TAG, "Unable to parse download.info video tracks: " + e.getMessage());
        }

        try {
          audioTracks = readJSONIntArray(object.getJSONArray(AUDIO_TRACKS_KEY));
        } catch (Exception e) {
          Log.w(TAG, "Unable to parse download.info audio tracks: " + e.getMessage());
        }
        try {
          textTracks = readJSONIntArray(object.getJSONArray(TEXT_TRACKS_KEY));
        } catch (Exception e) {
          Log.w(TAG, "Unable to parse download.info text tracks: " + e.getMessage());
        }
        try {
          sideloadedTracks = readSideloadedArray(object.getJSONArray(SIDELOADED_TRACKS_KEY));
        } catch (Exception e) {
          Log.w(TAG, "Unable to parse download.info sideloaded tracks: " + e.getMessage());
        }
      }
    }

    return new DownloadInfo(videoTracks, audioTracks, textTracks, sideloadedTracks);
  }

  /**
   * Null arrays are written as empty JSON arrays, so after a write and load they come back as
   * empty arrays or empty lists instead of null. Null entries inside the track arrays are dropped.
   */
  public static void write(String path, int[] videoTracks, Track[] audioTracks, Track[] textTracks, Track[] sideloadedTracks) throws IOException {
    JSONObject jsonObject = new JSONObject();
    BufferedWriter writer = null;

    try {
      jsonObject.put(VIDEO_TRACKS_KEY, toJSONArray(videoTracks));
      jsonObject.put(AUDIO_TRACKS_KEY, toJSONArray(toCompositeIndexArray(audioTracks)));
      jsonObject.put(TEXT_TRACKS_KEY, toJSONArray(toCompositeIndexArray(textTracks)));
      jsonObject.put(SIDELOADED_TRACKS_KEY, toJSONArray(sideloadedTracks));
      File infoFile = new File(new File(path).getParentFile(), FILE_NAME);
      writer = new BufferedWriter(new FileWriter(infoFile));
      writer.write(jsonObject.toString());
      // Closing inside the try lets a failed flush reach the caller as an IOException; the quiet
      // close in finally handles exits that happen before this point.
      writer.close();

    } catch (JSONException e) {
      // A JSON error is rethrown as an IOException carrying only its message, so callers handle
      // just one exception type.
      throw new IOException("Error while writing Manifest meta-data: " + e.getMessage());
    } finally {
      IOUtils.closeQuietly(writer);
    }
  }

  /**
   * Only SubtitleTrack instances are written, tagged with type 2; other Track types and nulls are
   * skipped. A JSONException ends the loop, keeping the tracks already added.
   */
  private static JSONArray toJSONArray(Track[] sideloadedTracks) {
    JSONArray jsonArray = new JSONArray();
    if (sideloadedTracks != null) {
      try {
        for (Track sideloadedTrack : sideloadedTracks) {
          if (sideloadedTrack == null) {
            continue;
          }
          JSONObject jsonObject = new JSONObject();
          if (sideloadedTrack instanceof SubtitleTrack) {
            SubtitleTrack subtitleTrack = (SubtitleTrack) sideloadedTrack;
            jsonObject.put(KEY_SUBTITLE_URL, subtitleTrack.getUrl());
            jsonObject.put(KEY_SUBTITLE_MIME, subtitleTrack.getMimeType());
            jsonObject.put(KEY_SUBTITLE_LANGUAGE, subtitleTrack.getLanguage());
            jsonObject.put(KEY_SUBTITLE_NAME, subtitleTrack.getName());
            jsonObject.put(KEY_SIDELOADED_TRACK_TYPE, 2);
            jsonArray.put(jsonObject);
          }
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return jsonArray;
  }

  /**
   * Null or empty input gives an empty array rather than null.
   */
  private static JSONArray toJSONArray(int[] videoTracks) {
    JSONArray jsonArray = new JSONArray();
    if (videoTracks != null && videoTracks.length > 0) {
      for (int videoTrack : videoTracks) {
        jsonArray.put(videoTrack);
      }
    }
    return jsonArray;
  }

  /**
   * This never returns null: null or empty input gives int[0]. A non-numeric element throws
   * JSONException, and load() catches it, leaving that field null.
   */
  private static int[] readJSONIntArray(JSONArray array) throws JSONException {
    if (array != null && array.length() != 0) {
      int[] r = new int[array.length()];
      for (int i = 0; i < r.length; i++) {
        r[i] = array.getInt(i);
      }
      return r;
    } else {
      return new int[0];
    }
  }

  /**
   * Each element is parsed in its own try, so a malformed element or an unknown type is skipped
   * and the rest are kept. Empty input returns an immutable empty list.
   */
  private static List<Track> readSideloadedArray(JSONArray array) {
    if (array != null && array.length() != 0) {
      List<Track> sideloadedTracks = new ArrayList<>(array.length());
      for (int i = 0; i < array.length(); i++) {
        Track track = null;
        try {
          JSONObject jsonObject = array.getJSONObject(i);
          int trackType = jsonObject.getInt(KEY_SIDELOADED_TRACK_TYPE);
          switch (trackType) {
            case 2: {
              SubtitleTrack subtitleTrack = new SubtitleTrack();
              subtitleTrack.setUrl(jsonObject.getString(KEY_SUBTITLE_URL));
              subtitleTrack.setLanguage(jsonObject.getString(KEY_SUBTITLE_LANGUAGE));
              subtitleTrack.setName(jsonObject.getString(KEY_SUBTITLE_NAME));
              subtitleTrack.setMimeType(jsonObject.getString(KEY_SUBTITLE_MIME));

              track = subtitleTrack;
              break;
            }
            default: {
              Log.e(TAG, "Unsupported track type: " + trackType);
            }
          }
        } catch (JSONException e) {
          Log.e(TAG, "Exception while reading sideloaded track.");
          e.printStackTrace();
        } finally {
          // track is set only after all four getString calls succeed, so a partly read subtitle is
          // never added.
          if (track != null) {
            sideloadedTracks.add(track);
          }
        }
      }
      return sideloadedTracks;
    } else {
      return Collections.emptyList();
    }
  }

  /**
   * The first pass counts the non-null tracks so the array is exactly that size, and the second
   * pass fills it, skipping nulls. Null input gives null, which toJSONArray then writes as [].
   */
  @Nullable
  private static int[] toCompositeIndexArray(@Nullable Track[] tracks) {
    int[] indexArray = null;
    if (tracks == null) {
      return indexArray;
    }
    int nonNullCount = 0;
    for (Track track : tracks) {
      if (track != null) {
        nonNullCount++;
      }
    }

    indexArray = new int[nonNullCount];

    for (int i = 0, j = 0; i < tracks.length; i++) {
      if (tracks[i] == null) {
        continue;
      }
      // For example, group 2 and track 3 give 0x3F002.
      indexArray[j] = TrackIndexConverter.toCompositeIndex(tracks[i].getOriginalGroupIndex(), tracks[i].getOriginalTrackIndex());
      j++;
    }
    return indexArray;
  }

}
