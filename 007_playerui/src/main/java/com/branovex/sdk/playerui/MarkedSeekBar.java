package com.branovex.sdk.playerui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.widget.SeekBar;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.List;

/**
 * A {@link SeekBar} that draws marks over its track, for example where interstitials start.
 * Each mark is a fraction of the track, from 0 to 1.
 */
public class MarkedSeekBar extends SeekBar {

  private static final int MARK_WIDTH_DP = 3;

  private final List<Float> marks = new ArrayList<>();
  private final Paint markPaint = new Paint();

  public MarkedSeekBar(Context context) {
    this(context, null);
  }

  public MarkedSeekBar(Context context, AttributeSet attrs) {
    this(context, attrs, android.R.attr.seekBarStyle);
  }

  public MarkedSeekBar(Context context, AttributeSet attrs, int defStyleAttr) {
    super(context, attrs, defStyleAttr);
    markPaint.setColor(Color.YELLOW);
  }

  /**
   * Replaces the marks. An empty list removes them.
   *
   * @param marks positions as fractions of the track, from 0 to 1
   */
  public void setMarks(@NonNull List<Float> marks) {
    this.marks.clear();
    this.marks.addAll(marks);
    invalidate();
  }

  @Override
  protected synchronized void onDraw(Canvas canvas) {
    super.onDraw(canvas);
    if (marks.isEmpty()) {
      return;
    }
    final int trackWidth = getWidth() - getPaddingLeft() - getPaddingRight();
    final float markWidth = MARK_WIDTH_DP * getResources().getDisplayMetrics().density;
    final float top = getHeight() / 2f - markWidth;
    final float bottom = getHeight() / 2f + markWidth;
    for (Float mark : marks) {
      final float x = getPaddingLeft() + trackWidth * Math.max(0f, Math.min(1f, mark));
      canvas.drawRect(x - markWidth / 2, top, x + markWidth / 2, bottom, markPaint);
    }
  }
}
