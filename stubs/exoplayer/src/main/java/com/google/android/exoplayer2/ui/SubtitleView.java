// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.ui;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.util.AttributeSet;
import android.view.View;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.text.CaptionStyleCompat;
import com.google.android.exoplayer2.text.Cue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * Shows cues: each line of their text centred near the bottom of the view, on the background
 * color of the style, in its foreground color and typeface, with an outline or shadow edge.
 */
public class SubtitleView extends View {

    /** Text height as a fraction of the view height. */
    private static final float TEXT_SIZE_FRACTION = 0.0533f;
    /** Bottom padding as a fraction of the view height. */
    private static final float BOTTOM_PADDING_FRACTION = 0.08f;

    private final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint backgroundPaint = new Paint();

    private List<Cue> cues = Collections.emptyList();
    private CaptionStyleCompat style = CaptionStyleCompat.DEFAULT;

    public SubtitleView(Context context) {
        this(context, null);
    }

    public SubtitleView(Context context, @Nullable AttributeSet attrs) {
        super(context, attrs);
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    /** Shows {@code cues} instead of the current ones; null shows none. */
    public void setCues(@Nullable List<Cue> cues) {
        List<Cue> newCues = cues == null ? Collections.emptyList() : new ArrayList<>(cues);
        if (this.cues.isEmpty() && newCues.isEmpty()) {
            return;
        }
        this.cues = newCues;
        invalidate();
    }

    public void setStyle(CaptionStyleCompat style) {
        this.style = style;
        invalidate();
    }

    public CaptionStyleCompat getStyle() {
        return style;
    }

    public List<Cue> getCues() {
        return Collections.unmodifiableList(cues);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (cues.isEmpty() || getWidth() == 0 || getHeight() == 0) {
            return;
        }
        List<String> lines = new ArrayList<>();
        // Only cue text is used, and every line is centred near the bottom; the cue's line,
        // position, size and bitmap fields are ignored, whereas ExoPlayer's SubtitleView lays each
        // cue out from them and also draws bitmap cues.
        for (Cue cue : cues) {
            if (cue.text != null) {
                Collections.addAll(lines, cue.text.toString().split("\n"));
            }
        }
        if (lines.isEmpty()) {
            return;
        }
        float textSize = getHeight() * TEXT_SIZE_FRACTION;
        textPaint.setTextSize(textSize);
        textPaint.setTypeface(style.typeface != null ? style.typeface : Typeface.DEFAULT);
        float lineHeight = textSize * 1.25f;
        float centerX = getWidth() / 2f;
        float baseline = getHeight() * (1 - BOTTOM_PADDING_FRACTION) - (lines.size() - 1) * lineHeight;
        for (String line : lines) {
            float halfWidth = textPaint.measureText(line) / 2f;
            backgroundPaint.setColor(style.backgroundColor);
            canvas.drawRect(centerX - halfWidth - textSize / 4, baseline - textSize,
                    centerX + halfWidth + textSize / 4, baseline + textSize / 4, backgroundPaint);
            drawEdge(canvas, line, centerX, baseline, textSize);
            textPaint.setStyle(Paint.Style.FILL);
            textPaint.setColor(style.foregroundColor);
            textPaint.clearShadowLayer();
            canvas.drawText(line, centerX, baseline, textPaint);
            baseline += lineHeight;
        }
    }

    private void drawEdge(Canvas canvas, String line, float x, float y, float textSize) {
        switch (style.edgeType) {
            case CaptionStyleCompat.EDGE_TYPE_OUTLINE:
                textPaint.setStyle(Paint.Style.STROKE);
                textPaint.setStrokeWidth(textSize / 8);
                textPaint.setColor(style.edgeColor);
                canvas.drawText(line, x, y, textPaint);
                break;
            // Drop-shadow, raised and depressed edges are drawn here as one offset copy of the
            // text in the edge color, whereas ExoPlayer draws them with paint shadow layers.
            case CaptionStyleCompat.EDGE_TYPE_DROP_SHADOW:
            case CaptionStyleCompat.EDGE_TYPE_RAISED:
            case CaptionStyleCompat.EDGE_TYPE_DEPRESSED:
                float offset = style.edgeType == CaptionStyleCompat.EDGE_TYPE_DEPRESSED
                        ? -textSize / 16 : textSize / 16;
                textPaint.setStyle(Paint.Style.FILL);
                textPaint.setColor(style.edgeColor);
                canvas.drawText(line, x + offset, y + offset, textPaint);
                break;
            default:
                break;
        }
    }
}
