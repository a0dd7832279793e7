/*
 * Builds a single-choice dialog listing each video track followed by its qualities. newInstance
 * reads the current and available choices from the player view, turns them into labels, a selected
 * index and a per-entry flag marking quality rows, and passes these as fragment arguments.
 * onCreateDialog rebuilds the list from those arguments, drawing quality rows with a second text
 * view of the same layout. applySelection then sets the chosen track, with its quality or with
 * none, on the player controller.
 */
package com.branovex.sdk.playerui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckedTextView;

import androidx.annotation.NonNull;

import com.branovex.android.SdkConsts;
import com.branovex.android.player.IPlayerView;
import com.branovex.android.player.PlayerController;
import com.branovex.android.player.models.VideoTrack;
import com.branovex.android.player.models.VideoTrackQuality;
import com.branovex.sdk.playerui.R;
import com.branovex.utils.Converter;

import java.util.ArrayList;
import java.util.List;

public class VideoTrackSelectionDialogFragment extends AbstractSelectionDialog<VideoTrackAndQuality> {

  private boolean allowDisable;
  private List<VideoTrackAndQuality> videoTracksAndQualities;

  public static VideoTrackSelectionDialogFragment newInstance(IPlayerView playerView, String title) {
    return newInstance(playerView, title, true);
  }

  public static VideoTrackSelectionDialogFragment newInstance(IPlayerView playerView, String title, boolean allowDisable) {
    return newInstance(playerView, title, allowDisable, new ToStringConverter<VideoTrackAndQuality>());
  }

  public static VideoTrackSelectionDialogFragment newInstance(IPlayerView playerView, String title, boolean allowDisable, Converter<VideoTrackAndQuality, String> converter) {
    VideoTrackSelectionDialogFragment f = new VideoTrackSelectionDialogFragment();

    // Both calls run before the player view is set. getAll also fills videoTracksAndQualities,
    // from which the row kinds below are taken.
    final VideoTrackAndQuality current = f.getCurrent(playerView);
    final List<VideoTrackAndQuality> all = f.getAll(playerView);
    final boolean[] indented = new boolean[all.size()];
    for (int i = 0; i < indented.length; i++) {
      // A track's own entry has a null quality and stays unindented; each of its quality entries
      // is indented.
      indented[i] = all.get(i).getQuality() != null;
    }

    Items items = f.collectItems(current, all, converter, allowDisable);

    f.setPlayerView(playerView);

    // Supply the dialog parameters as arguments.
    Bundle args = new Bundle();
    // The labels, row kinds and selected index travel as arguments, while the track list itself is
    // kept only in the field.
    args.putString("title", title);
    args.putBooleanArray("indented", indented);
    args.putBoolean("allowDisable", allowDisable);
    args.putStringArray("items", items.items);
    args.putInt("selected", items.selectedItem);
    f.setArguments(args);

    return f;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    // Fallbacks apply when an argument is missing: the title becomes "Select" and a selected index
    // of -1 leaves no row checked.
    final String title = getArguments().getString("title", "Select");
    final String[] items = getArguments().getStringArray("items");
    final int selectedItem = getArguments().getInt("selected", -1);
    final boolean[] indented = getArguments().getBooleanArray("indented");
    // The field is restored from the arguments because getItemViewType below needs it for the row
    // offset.
    allowDisable = getArguments().getBoolean("allowDisable", false);

    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());

    final ArrayAdapter<String> listAdapter = new ArrayAdapter<String>(getActivity(), R.layout.cl_select_dialog_singlechoice, items) {
      // Vars for Different Row Identifier
      private int MAIN_ROW = 0;
      private int INDENTED_ROW = 1;
      private int ROW_TYPE_NUMS = 2;

      @Override
      public int getViewTypeCount() {
        // Count of different row types
        return ROW_TYPE_NUMS;
      }

      @Override
      public int getItemViewType(int position) {
        // Current Type of Row
        int offset = allowDisable && position != 0 ? 1 : 0;
        // With allowDisable set, every position after 0 is shifted back by one before indexing the
        // flags; for example position 3 reads indented[2], while position 0 reads indented[0] in
        // either case.
        if (indented[position - offset]) {
          return INDENTED_ROW;
        }
        return MAIN_ROW;
      }

      @Override
      public View getView(int position, View convertView, ViewGroup parent) {

        LayoutInflater inflater = null;
        View rowView = convertView;
        String rowItem = getItem(position);

        // A recycled row is reused as is; only a missing row is inflated from the single-choice
        // layout.
        if (rowView == null) {
          inflater = getActivity().getLayoutInflater();
          rowView = inflater.inflate(R.layout.cl_select_dialog_singlechoice, parent, false);
        }

        //set your views with the information
        CheckedTextView textView;
        int type = getItemViewType(position);
        // The layout holds two text views, and the row type decides which one carries the label.
        if (type == INDENTED_ROW) {
          textView = rowView.findViewById(R.id.presto_single_choice_item_2);
        } else {
          textView = rowView.findViewById(R.id.presto_single_choice_item_1);
        }
        //now assign the item in the row
        textView.setText(rowItem);
        return textView;
      }
    };

    // The fragment itself is passed as the click listener, so a tap on a row is delivered back to
    // it.
    builder.setTitle(title)
        .setSingleChoiceItems(
            listAdapter,
            selectedItem,
            this);

    return builder.create();
  }

  @Override
  protected VideoTrackAndQuality getCurrent(@NonNull IPlayerView playerView) {
    VideoTrackAndQuality vtaq = null;

    final PlayerController playerController = playerView.getPlayerController();
    final VideoTrack videoTrack = playerController.getVideoTrack();
    final VideoTrackQuality videoTrackQuality = playerController.getVideoQuality();
    if (videoTrack != null) {
      vtaq = new VideoTrackAndQuality(playerController.getVideoTrack(),
          playerController.getVideoQualityMode() == SdkConsts.VIDEO_QUALITY_ADAPTIVE ? null : videoTrackQuality);
    }

    // Returns null when the controller reports no video track.
    return vtaq;
  }

  @Override
  protected List<VideoTrackAndQuality> getAll(@NonNull IPlayerView playerView) {
    final List<VideoTrack> videoTracks = playerView.getPlayerController().getVideoTracks();

    videoTracksAndQualities = new ArrayList<VideoTrackAndQuality>();
    // Each track adds its own entry and then one entry per quality; for two tracks with three and
    // two qualities the list has 7 entries, with quality entries at indices 1 to 3 and 5 to 6.
    for (VideoTrack videoTrack : videoTracks) {
      videoTracksAndQualities.add(new VideoTrackAndQuality(videoTrack, null));
      for (VideoTrackQuality quality : videoTrack.getQualities()) {
        videoTracksAndQualities.add(new VideoTrackAndQuality(videoTrack, quality));
      }
    }
    // The same list is also kept in the field, replacing any list from an earlier call.
    return videoTracksAndQualities;

  }

  @Override
  protected void applySelection(@NonNull IPlayerView playerView, VideoTrackAndQuality selectedValue) {
    // A null selection clears the video track; otherwise the track is set together with its
    // quality, which is null for a track's own entry.
    if (selectedValue == null) {
      playerView.getPlayerController().setVideoTrack(null);
    } else {
      final VideoTrack track = selectedValue.getTrack();
      final VideoTrackQuality quality = selectedValue.getQuality();
      playerView.getPlayerController().setVideoTrack(track, quality);
    }
  }
}
