package com.branovex.sdk.playerui.dialogs;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.DialogInterface;
import android.os.Bundle;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.player.IPlayerView;
import com.branovex.utils.Converter;

import java.util.List;

/**
 * Single-choice dialog over the values of one kind (tracks, qualities, scaling modes) of a player
 * view. Subclasses tell the current value, all values and how a chosen value is applied.
 * <p>
 * The labels, the selected index, the title and whether a "disable" entry exists travel as
 * arguments ("items", "selected", "title", "allowDisable"). With a disable entry it is the first
 * row and stands for a null value.
 *
 * @param <T> the type of the values
 */
public abstract class AbstractSelectionDialog<T> extends DialogFragment implements DialogInterface.OnClickListener {

  /**
   * The labels of the rows and the index of the selected row, or -1 if no row is selected.
   */
  protected static class Items {
    public final String[] items;
    public final int selectedItem;

    Items(String[] items, int selectedItem) {
      this.items = items;
      this.selectedItem = selectedItem;
    }
  }

  /**
   * Labels a value with its {@link Object#toString()}; the null value is "Disable".
   */
  protected static class ToStringConverter<T> implements Converter<T, String> {
    @Nullable
    @Override
    public String convert(@Nullable T item) {
      return item == null ? "Disable" : item.toString();
    }
  }

  @Nullable
  private IPlayerView playerView;
  private List<T> values;
  private boolean disableEntry;

  /**
   * The value that is selected now, or null if none is.
   */
  @Nullable
  protected abstract T getCurrent(@NonNull IPlayerView playerView);

  /**
   * All values, in the order of the rows.
   */
  @NonNull
  protected abstract List<T> getAll(@NonNull IPlayerView playerView);

  /**
   * Applies the chosen value; null is the disable entry.
   */
  protected abstract void applySelection(@NonNull IPlayerView playerView, @Nullable T selectedValue);

  protected void setPlayerView(@Nullable IPlayerView playerView) {
    this.playerView = playerView;
  }

  /**
   * Labels the values with the converter and finds the row of the current value. The values are
   * kept for the choice: row i is value i, or value i - 1 when the first row disables.
   */
  protected Items collectItems(@Nullable T current, @NonNull List<T> all, @NonNull Converter<T, String> converter, boolean allowDisable) {
    values = all;
    disableEntry = allowDisable;

    final int offset = allowDisable ? 1 : 0;
    final String[] items = new String[all.size() + offset];
    if (allowDisable) {
      items[0] = converter.convert(null);
    }
    for (int i = 0; i < all.size(); i++) {
      items[i + offset] = converter.convert(all.get(i));
    }

    int selectedItem;
    if (current == null) {
      selectedItem = allowDisable ? 0 : -1;
    } else {
      final int index = all.indexOf(current);
      selectedItem = index == -1 ? -1 : index + offset;
    }
    return new Items(items, selectedItem);
  }

  /**
   * Builds the arguments of a dialog from its title and collected items.
   */
  protected static Bundle createArguments(String title, boolean allowDisable, Items items) {
    Bundle args = new Bundle();
    args.putString("title", title);
    args.putBoolean("allowDisable", allowDisable);
    args.putStringArray("items", items.items);
    args.putInt("selected", items.selectedItem);
    return args;
  }

  @Override
  @NonNull
  public Dialog onCreateDialog(Bundle savedInstanceState) {
    final String title = getArguments().getString("title", "Select");
    final String[] items = getArguments().getStringArray("items");
    final int selectedItem = getArguments().getInt("selected", -1);

    return new AlertDialog.Builder(getActivity())
        .setTitle(title)
        .setSingleChoiceItems(items, selectedItem, this)
        .create();
  }

  /**
   * A row was chosen: applies its value and closes the dialog.
   */
  @Override
  public void onClick(DialogInterface dialog, int which) {
    if (playerView != null && values != null) {
      final T value;
      if (disableEntry) {
        value = which == 0 ? null : values.get(which - 1);
      } else {
        value = values.get(which);
      }
      applySelection(playerView, value);
    }
    dialog.dismiss();
  }
}
