package com.branovex.android.subtitles;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Build;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.view.accessibility.CaptioningManager;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

/**
 * Stores a set of properties, that unify styling of the {@link SubtitlesView}. The fields can be used
 * to edit the appearance of subtitles. The system settings can be automatically
 * retrieved using {@link Builder#create(Context, boolean)} on Android KitKat and up.
 * Subtitles' size and position can be edited with {@link #DEFAULT_TOP_MARGIN}, {@link #DEFAULT_BOTTOM_MARGIN},
 * {@link #DEFAULT_LEFT_MARGIN} and {@link #DEFAULT_RIGHT_MARGIN}.
 * The boolean fields in this class indicate whether or not the corresponding fields were set and
 * should be used in rendering. They're not supposed to be used externally.
 *
 * <p>
 * In addition this class defines defaults for options passed to the MKSubtitlesView.
 */
public class SubtitlesStyle {

    /**
     * Draw the image vector with the same size as video view. In case the dimension of your video
     * is not in the same ratio as screen/video view there might be distortion but will keep your
     * aspect ratio for the image vectors.
     */
    public static final int IMAGE_SCALE_FILL = 0;
    /**
     * Draw image linked to the subtitle for that line. With this option drawn image is
     * responsive to subtitle width. The real height of an image could be three times bigger than
     * subtitle line height.
     */
    public static final int IMAGE_SCALE_WIDTH_BOTTOM = 1;
    /**
     * Similar to {@link #IMAGE_SCALE_WIDTH_BOTTOM} this draws the image over the whole video view
     * taking into account the subtitle width which will be preserved for the image draw. If the
     * vertical offset is considered the draw height could be different from the actual subtitle
     * image. This option is more suitable for a small resolution.
     */
    public static final int IMAGE_SCALE_WIDTH_TOP = 2;
    /**
     * Draws the image keeping the original aspect ratio of the image and not modifying the size
     */
    public static final int IMAGE_SCALE_FIT = 3;

    /**
     * The none option is for no edges needed by TTML subtitles.
     */
    public static final int EDGE_TYPE_NONE = 0;
    /**
     * The Outline option is for a surrounding edge color styling for SubRip and other subtitles
     * formats.
     */
    public static final int EDGE_TYPE_OUTLINE = 1;
    /**
     * The drop shadow option is for the shadow offset styling for SubRip and other subtitles
     * formats.
     */
    public static final int EDGE_TYPE_DROP_SHADOW = 2;
    /**
     * The raised edge option is for the TTML's raise edge option that draws the surrounding edges
     * (top, left) light color and (bottom, right) dark color.
     */
    public static final int EDGE_TYPE_RAISED = 3;
    /**
     * The depressed option is the opposite of raised edge option.
     */
    public static final int EDGE_TYPE_DEPRESSED = 4;


    /**
     * The default value of the subtitles' text foreground color, which is white.
     * This can be overridden for now, but that's not encouraged.
     */
    public static int DEFAULT_FOREGROUND_COLOR = 0xFFFFFFFF;

    /**
     * The default value of the subtitles' text background color, which is transparent.
     * This can be overridden for now, but that's not encouraged.
     */
    public static int DEFAULT_BACKGROUND_COLOR = Color.TRANSPARENT;

    /**
     * The default value of the subtitles' text background window color, which is transparent.
     * This can be overridden for now, but that's not encouraged.
     */
    public static int DEFAULT_WINDOW_COLOR = Color.TRANSPARENT;

    /**
     * The default value of the subtitles' text edge color, which is transparent.
     * This can be overridden for now, but that's not encouraged.
     */
    public static int DEFAULT_EDGE_COLOR = Color.TRANSPARENT;

    /**
     * The default value of the subtitles' color for region, which is transparent. By default for
     * TTML region color is not specified.
     */
    public static int DEFAULT_REGION_COLOR = Color.TRANSPARENT;

    /**
     * The default value of the subtitles' type of edging, which is TTML's none.
     * This can be overridden for now, but that's not encouraged.
     */
    public static int DEFAULT_EDGE_TYPE = EDGE_TYPE_NONE;

    /**
     * The default value of the subtitles' font scaling factor to 1.
     */
    public static float DEFAULT_FONT_SCALE = 1f;

    /**
     * The default value of the subtitles' bottom margin. By default, the subtitles are rendered at
     * the bottom of {@code MKSubtitlesView} and clipped to its content frame. The bottom margin moves
     * the subtitles above the bottom edge.
     */
    public static int DEFAULT_BOTTOM_MARGIN = 0;

    /**
     * The default value of the subtitles' top margin. By default, the subtitles are rendered at
     * the bottom of {@code MKSubtitlesView} and clipped to its content frame. The top margin moves
     * the subtitles below the top edge.
     */
    public static int DEFAULT_TOP_MARGIN = 0;

    /**
     * The default value of the subtitles' left margin. By default, the subtitles are rendered at
     * the bottom of {@code MKSubtitlesView} and clipped to its content frame. The left margin moves
     * the left part of the subtitles to the right. If they're too long to fit, they're clipped.
     */
    public static int DEFAULT_LEFT_MARGIN = 0;

    /**
     * The default value of the subtitles' right margin. By default, the subtitles are rendered at
     * the bottom of {@code MKSubtitlesView} and clipped to its content frame. The right margin moves
     * the right part of the subtitles to the left. If they're too long to fit, they're clipped.
     */
    public static int DEFAULT_RIGHT_MARGIN = 0;

    /**
     * If subtitles are rendered outside of the video drawing area this is set to true. (like
     * Picture in Picture mode). If a custom margin is specified that moves the subtitles
     * outside of the video area, in order to avoid clipping it is recommended to set this option
     * to true. Only subtitles with top and bottom aligning will be drawn (outside video area). This
     * option is false by default.
     */
    public static boolean DEFAULT_DRAW_BEYOND_VIDEO_AREA = false;

    /**
     * The mode that draws the image vectors in subtitles on the {@code MKSubtitlesView} by default.
     * See all possible values and descriptions in {@link #IMAGE_SCALE_FILL}, {@link #IMAGE_SCALE_WIDTH_BOTTOM},
     * {@link #IMAGE_SCALE_WIDTH_TOP} and {@link #IMAGE_SCALE_FIT}. By default
     * the mode is {@link #IMAGE_SCALE_FILL}.
     */
    public static final int DEFAULT_IMAGE_SCALING_MODE = IMAGE_SCALE_FILL;

    /**
     * The default {@link Typeface} for the text, patterned by typefaces provided by the
     * {@link Typeface}. This can be overridden for now, but that's not encouraged.
     */
    @NonNull
    public static Typeface DEFAULT_TYPEFACE = Typeface.DEFAULT;

    /**
     * The subtitles text foreground color.
     */
    public final int foregroundColor;

    /**
     * The subtitles text background color.
     */
    public final int backgroundColor;

    /**
     * The subtitles text window color.
     */
    public final int windowColor;

    /**
     * The subtitles text edge color.
     */
    public final int edgeColor;

    /**
     * The color of the region, which holds subtitle cue and can have background color.
     */
    public final int regionColor;

    /**
     * The subtitles text edging type. This can be:
     * <ul>
     * <li>{@link #EDGE_TYPE_NONE}, which indicates a TTML's subtitle style</li>
     * <li>{@link #EDGE_TYPE_OUTLINE}, which indicates the text has an edged border in the edge color</li>
     * <li>{@link #EDGE_TYPE_DROP_SHADOW}, which indicates the text has a shadow, taking the edge
     * color as the color of the shadow</li>
     * <li>{@link #EDGE_TYPE_RAISED}, which indicates the text has a raised edge where light sides
     * (top, left) of edges are drawn lighter than the dark sides (bottom, right)</li>
     * <li>{@link #EDGE_TYPE_DEPRESSED}, which indicates the text has a depressed edge, the
     * opposite of {@link #EDGE_TYPE_RAISED}</li>
     * </ul>
     */
    public final int edgeType;

    /**
     * The {@link Typeface} for the text, patterned by typefaces provided by the {@link Typeface}.
     * The default typeface can be specified by this class.
     */
    @NonNull
    public final Typeface typeface;

    /**
     * The scaling factor for the subtitles text size.
     */
    public final float fontScale;

    /**
     * The font size for the subtitles text rendering. This has different behavior than the
     * {@link #fontScale} option, that size is retrieved in sp(px). The {@link #fontScale} re-evaluate
     * the initial font of {@code MKSubtitlesView} making it bigger or smaller but the {@link #fontSize}
     * will override the font size. The range of minimum and maximum supported sizes is between
     * {@link SubtitleUtils#DEFAULT_MIN_FONT_SIZE} and {@link SubtitleUtils#DEFAULT_MAX_FONT_SIZE}.
     */
    public final int fontSize;

    /**
     * If set, the {@link #fontSize} property is used in rendering.
     */
    public final boolean hasFontSize;

    /**
     * If set, the {@link #foregroundColor} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasForegroundColor;

    /**
     * If set, the {@link #backgroundColor} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasBackgroundColor;

    /**
     * If set, the {@link #windowColor} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasWindowColor;

    /**
     * If set, the {@link #edgeColor} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasEdgeColor;

    /**
     * If set, the {@link #edgeType} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasEdgeType;

    /**
     * If set, the {@link #typeface} property is used in rendering, otherwise default or
     * system settings will be taken on kitkat.
     */
    public final boolean hasTypeface;

    /**
     * If set, the {@link #regionColor} property is used in rendering. It is not taken from the
     * system settings.
     */
    public final boolean hasRegionColor;

    /**
     * The bottom padding in pixels for the subtitles in the {@code MKSubtitlesView}. See
     * {@link #DEFAULT_BOTTOM_MARGIN} for details of usage.
     */
    public final int bottomMargin;

    /**
     * The top padding in pixels for the subtitles in the {@code MKSubtitlesView}. See
     * {@link #DEFAULT_TOP_MARGIN} for details of usage.
     */
    public final int topMargin;

    /**
     * The left padding in pixels for the subtitles in the {@code MKSubtitlesView}. See
     * {@link #DEFAULT_LEFT_MARGIN} for details of usage.
     */
    public final int leftMargin;

    /**
     * The right padding in pixels for the subtitles in the {@code MKSubtitlesView}. See
     * {@link #DEFAULT_RIGHT_MARGIN} for details of usage.
     */
    public final int rightMargin;

    /**
     * The mode that draws the image vectors in subtitles on the {@code MKSubtitlesView}. See all
     * possible values and descriptions in {@link #IMAGE_SCALE_FILL}, {@link #IMAGE_SCALE_WIDTH_BOTTOM},
     * {@link #IMAGE_SCALE_WIDTH_TOP} and {@link #IMAGE_SCALE_FIT}. By default
     * the mode is {@link #IMAGE_SCALE_FILL}.
     */
    public final int imageScalingMode;

    /**
     * Subtitles are by default rendered within the video area of {@code MKSubtitlesView}. If you
     * specifically change bottom/top margin and that is causing clipping of subtitles e.g.
     * Picture In Picture mode, that option can be used to alter this behavior. By default this
     * is set to false and subtitles will be forced to draw within video area limits.
     * <n>There are only top/bottom margins that can move subtitles outside of the video view area.
     * Subtitles aligned with left/right Alignment can't be drawn outside the container (dimmed
     * area that includes black bands and video drawing area).
     */
    public final boolean drawBeyondVideoArea;

    /**
     * Only Builder.get() calls this, so every instance comes from a builder. Each value is stored
     * whether or not its has* flag is set; per the field docs, the flag decides whether rendering
     * uses the value or falls back to defaults or system settings.
     */
    private SubtitlesStyle(int foregroundColor, int backgroundColor, int windowColor, int edgeColor,
                           int regionColor, int edgeType, @NonNull Typeface typeface, float fontScale,
                           int fontSize, boolean hasFontSize, boolean hasForegroundColor,
                           boolean hasBackgroundColor, boolean hasWindowColor, boolean hasEdgeColor,
                           boolean hasEdgeType, boolean hasTypeface, boolean hasRegionColor,
                           int bottomMargin, int topMargin, int leftMargin, int rightMargin,
                           boolean drawBeyondVideoArea, int imageScalingMode) {

        this.foregroundColor = foregroundColor;
        this.backgroundColor = backgroundColor;
        this.windowColor = windowColor;
        this.edgeColor = edgeColor;
        this.regionColor = regionColor;
        this.edgeType = edgeType;
        this.typeface = typeface;
        this.fontScale = fontScale;
        this.fontSize = fontSize;
        this.hasFontSize = hasFontSize;
        this.hasForegroundColor = hasForegroundColor;
        this.hasBackgroundColor = hasBackgroundColor;
        this.hasWindowColor = hasWindowColor;
        this.hasEdgeColor = hasEdgeColor;
        this.hasEdgeType = hasEdgeType;
        this.hasTypeface = hasTypeface;
        this.hasRegionColor = hasRegionColor;
        this.bottomMargin = bottomMargin;
        this.topMargin = topMargin;
        this.leftMargin = leftMargin;
        this.rightMargin = rightMargin;
        this.drawBeyondVideoArea = drawBeyondVideoArea;
        this.imageScalingMode = imageScalingMode;
    }

    /**
     * Source retention means lint checks arguments against these values at compile time. Nothing
     * checks them at runtime, so imageScalingMode(int) stores any int it is given.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({IMAGE_SCALE_FILL, IMAGE_SCALE_WIDTH_TOP, IMAGE_SCALE_WIDTH_BOTTOM, IMAGE_SCALE_FIT})
    public @interface ImageScalingMode {
    }

    /**
     * Source-retained like ImageScalingMode. edgeType(int, boolean) rejects only negative values;
     * positive values outside this set are stored as given.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({EDGE_TYPE_NONE, EDGE_TYPE_OUTLINE, EDGE_TYPE_DROP_SHADOW, EDGE_TYPE_RAISED, EDGE_TYPE_DEPRESSED})
    public @interface EdgeType {
    }

    /**
     * Builder for instances of {@link SubtitlesStyle}.
     */
    public static class Builder {

        private int foregroundColor;
        private int backgroundColor;
        private int windowColor;
        private int edgeColor;
        private int regionColor;
        private int edgeType;
        private float fontScale;
        /**
         * Nullable only in its type. The constructor and typeface(Typeface) both assign
         * DEFAULT_TYPEFACE wherever null would otherwise be stored.
         */
        private @Nullable
        Typeface typeface;
        /**
         * Not set in the constructor, so it starts at 0 with hasFontSize false.
         */
        private int fontSize;

        /**
         * All flags start false, so a builder that only holds defaults marks nothing as set.
         */
        private boolean hasFontSize;
        private boolean hasForegroundColor;
        private boolean hasBackgroundColor;
        private boolean hasWindowColor;
        private boolean hasTypeface;
        private boolean hasEdgeColor;
        private boolean hasEdgeType;
        private boolean hasRegionColor;
        private int bottomMarginPx;
        private int topMarginPx;
        private int leftMarginPx;
        private int rightMarginPx;
        private boolean drawBeyondVideoArea;
        private int imageScalingMode;

        /**
         * Default constructor. Initializes the properties with the defaults defined in
         * {@link SubtitlesStyle}, but does not read the system settings that are only available
         * on Android KitKat and up.
         */
        private Builder() {
            // The DEFAULT_* fields are mutable statics and are read here only once. Changing a
            // default later affects only builders created afterwards, never an existing builder or
            // a built SubtitlesStyle.
            foregroundColor = DEFAULT_FOREGROUND_COLOR;
            backgroundColor = DEFAULT_BACKGROUND_COLOR;
            windowColor = DEFAULT_WINDOW_COLOR;
            edgeColor = DEFAULT_EDGE_COLOR;
            // The region color gets a value here, but hasRegionColor stays false until
            // regionColor(int) is called.
            regionColor = DEFAULT_REGION_COLOR;
            edgeType = DEFAULT_EDGE_TYPE;
            fontScale = DEFAULT_FONT_SCALE;
            typeface = DEFAULT_TYPEFACE;
            bottomMarginPx = DEFAULT_BOTTOM_MARGIN;
            topMarginPx = DEFAULT_TOP_MARGIN;
            leftMarginPx = DEFAULT_LEFT_MARGIN;
            rightMarginPx = DEFAULT_RIGHT_MARGIN;
            drawBeyondVideoArea = DEFAULT_DRAW_BEYOND_VIDEO_AREA;
            imageScalingMode = DEFAULT_IMAGE_SCALING_MODE;
        }

        /**
         * Sets the foreground color to be used in the rendering.
         *
         * @param foregroundColor the text's foreground color
         * @param overwrite       indicates whether or not the foreground color should be used in rendering.
         * @return this builder
         */
        public Builder foregroundColor(int foregroundColor, boolean overwrite) {
            // The color is stored even when overwrite is false; the flag then marks it as unused.
            // Any alpha set earlier by foregroundOpacity is replaced by this color's own alpha.
            this.foregroundColor = foregroundColor;
            hasForegroundColor = overwrite;
            return this;
        }

        /**
         * Sets the foreground color to be used in the rendering while retaining the previous opacity setting.
         *
         * @param foregroundColor the text's foreground color
         * @param overwrite       indicates whether or not the foreground color should be used in rendering.
         * @return this builder
         */
        public Builder foregroundColorRGB(int foregroundColor, boolean overwrite) {
            // Alpha comes from the color already in the builder and RGB from the argument; the
            // argument's alpha is dropped. Example: the builder holds 0x80FFFFFF and the argument
            // is 0xFF0000FF, giving 0x800000FF. Calling foregroundOpacity before or after this
            // keeps the chosen opacity either way.
            return foregroundColor(Color.argb(Color.alpha(this.foregroundColor), Color.red(foregroundColor), Color.green(foregroundColor), Color.blue(foregroundColor)), overwrite);
        }

        /**
         * Sets the background color to be used in the rendering.
         *
         * @param backgroundColor the background color
         * @param overwrite       indicates whether or not the background color should be used in rendering.
         * @return this builder
         */
        public Builder backgroundColor(int backgroundColor, boolean overwrite) {
            // Like foregroundColor, the value is kept when overwrite is false, and this call
            // replaces any alpha set by backgroundOpacity.
            this.backgroundColor = backgroundColor;
            hasBackgroundColor = overwrite;
            return this;
        }

        /**
         * Sets the background color to be used in the rendering while retaining the previous opacity setting.
         *
         * @param backgroundColor the background color
         * @param overwrite       indicates whether or not the background color should be used in rendering.
         * @return this builder
         */
        public Builder backgroundColorRGB(int backgroundColor, boolean overwrite) {
            // Same alpha-preserving merge as foregroundColorRGB, applied to the stored background
            // color.
            return backgroundColor(Color.argb(Color.alpha(this.backgroundColor), Color.red(backgroundColor), Color.green(backgroundColor), Color.blue(backgroundColor)), overwrite);
        }

        /**
         * Sets the window color to be used in the rendering.
         *
         * @param windowColor the window's color
         * @param overwrite   indicates whether or not the window color should be used in rendering.
         * @return this builder
         */
        public Builder windowColor(int windowColor, boolean overwrite) {
            // Replaces any alpha set by windowOpacity; the value is stored even when overwrite is
            // false.
            this.windowColor = windowColor;
            hasWindowColor = overwrite;
            return this;
        }

        /**
         * Sets the window color to be used in the rendering while retaining the previous opacity setting.
         *
         * @param windowColor the window's color
         * @param overwrite   indicates whether or not the window color should be used in rendering.
         * @return this builder
         */
        public Builder windowColorRGB(int windowColor, boolean overwrite) {
            // Same alpha-preserving merge as foregroundColorRGB, applied to the stored window
            // color.
            return windowColor(Color.argb(Color.alpha(this.windowColor), Color.red(windowColor), Color.green(windowColor), Color.blue(windowColor)), overwrite);
        }

        /**
         * Sets the edge color to be used in the rendering.
         *
         * @param edgeColor the text's edge color
         * @param overwrite indicates whether or not the edge color should be used in rendering.
         * @return this builder
         */
        public Builder edgeColor(int edgeColor, boolean overwrite) {
            this.edgeColor = edgeColor;
            hasEdgeColor = overwrite;
            return this;
        }

        /**
         * Sets the region's color to be used in the rendering.
         *
         * @param regionColor the region's color
         * @return this builder
         */
        public Builder regionColor(int regionColor) {
            this.regionColor = regionColor;
            // There is no flag parameter. Once this is called, the region color is always marked
            // as set, and the builder offers no way to clear it again.
            hasRegionColor = true;
            return this;
        }

        /**
         * Sets the bottom padding for subtitles inside the {@code MKSubtitlesView}. By default subtitles
         * are always drawn at the bottom of screen. To trigger a move up of subtitles up or in the other
         * case down one can use {@link #topMargin(int)}.
         *
         * @param bottomMarginPx the bottom padding
         * @return this builder
         */
        public Builder bottomMargin(int bottomMarginPx) {
            // Margins are stored in pixels without checks; negative values are not rejected here.
            // They carry no has* flag, so they always go into the built style.
            this.bottomMarginPx = bottomMarginPx;
            return this;
        }

        /**
         * Sets the top padding for subtitles inside the {@code MKSubtitlesView}. By default subtitles
         * are always drawn at the bottom of screen. To trigger a move up of subtitles one can use
         * {@link #bottomMargin(int)}.
         *
         * @param topMarginPx the top padding
         * @return this builder
         */
        public Builder topMargin(int topMarginPx) {
            this.topMarginPx = topMarginPx;
            return this;
        }

        /**
         * Sets the left padding for subtitles inside the {@code MKSubtitlesView}. By default subtitles
         * are always drawn in the middle horizontally. The left padding moves the left part of
         * the subtitles to the right.
         *
         * @param leftMarginPx the left-side padding
         * @return this builder
         */
        public Builder leftMargin(int leftMarginPx) {
            this.leftMarginPx = leftMarginPx;
            return this;
        }

        /**
         * Sets the right padding for subtitles inside the {@code MKSubtitlesView}. By default subtitles
         * are always drawn in the middle horizontally. The right padding moves the right part of
         * the subtitles to the left.
         *
         * @param rightMarginPx the right-side padding
         * @return this builder
         */
        public Builder rightMargin(int rightMarginPx) {
            this.rightMarginPx = rightMarginPx;
            return this;
        }

        /**
         * Subtitles are by default rendered within the video area of {@code MKSubtitlesView}. If you
         * specifically change bottom/top margin and that is causing clipping of subtitles e.g.
         * Picture In Picture mode, that option can be used to alter this behavior. By default this
         * is set to false and subtitles will be forced to draw within video area limits.
         * <n>There are only top/bottom margins that can move subtitles outside of the video view area.
         * Subtitles aligned with left/right Alignment can't be drawn outside the container (dimmed
         * area that includes black bands and video drawing area).
         *
         * @param drawBeyondVideoArea indicates that subtitles should be moved vertically even if
         *                            the reach above/below video drawing area.
         * @return this builder
         */
        public Builder drawBeyondVideoArea(boolean drawBeyondVideoArea) {
            this.drawBeyondVideoArea = drawBeyondVideoArea;
            return this;
        }

        /**
         * Sets the edge color to be used in the rendering while retaining the previous opacity setting.
         *
         * @param edgeColor the text's edge color
         * @param overwrite indicates whether or not the edge color should be used in rendering.
         * @return this builder
         */
        public Builder edgeColorRGB(int edgeColor, boolean overwrite) {
            // There is no edge opacity setter, so the kept alpha comes from the last edgeColor
            // call or from DEFAULT_EDGE_COLOR.
            return edgeColor(Color.argb(Color.alpha(this.edgeColor), Color.red(edgeColor), Color.green(edgeColor), Color.blue(edgeColor)), overwrite);
        }

        /**
         * Sets the edge type to be used in the rendering. Negative values reset it to the default.
         *
         * @param edgeType  the type of the edging, more details of supported values in
         *                  {@link SubtitlesStyle#edgeType}
         * @param overwrite indicates whether or not the edge type should be used in rendering.
         * @return this builder
         */
        public Builder edgeType(@EdgeType int edgeType, boolean overwrite) {
            // A negative edge type, such as an unspecified type coming from the system caption
            // style, is treated as no value. It resets to DEFAULT_EDGE_TYPE and clears the flag
            // even when overwrite is true.
            if (edgeType >= 0) {
                this.edgeType = edgeType;
                hasEdgeType = overwrite;
            } else {
                this.edgeType = DEFAULT_EDGE_TYPE;
                hasEdgeType = false;
            }
            return this;
        }

        /**
         * Sets the scaling factor for the subtitle text. The increase of size could be limited by
         * the height and width of the {@link SubtitlesView}.
         *
         * @param fontScale the scaling factor for the subtitle text.
         * @return this builder
         */
        public Builder fontScale(float fontScale) {
            // Zero and negative scales fall back to DEFAULT_FONT_SCALE; with that default at 1,
            // fontScale(0) stores 1.0. There is no has* flag for the scale, so it is always passed
            // on.
            this.fontScale = (fontScale <= 0) ? DEFAULT_FONT_SCALE : fontScale;
            return this;
        }

        /**
         * Sets the scaling factor for the subtitle text.
         * The size is limited by {@link SubtitleUtils#DEFAULT_MIN_FONT_SIZE} and
         * {@link SubtitleUtils#DEFAULT_MAX_FONT_SIZE}
         * values and the rendered text might not reach this value depending on the other constraints.
         *
         * @param fontSize  the size of subtitles in sp(px).
         * @param overwrite indicates that rendered text is trying to reach that {@code fontSize}
         * @return this builder
         */
        public Builder fontSize(int fontSize, boolean overwrite) {
            // Stored as given: this method does not apply the minimum and maximum font sizes. When
            // overwrite is false, the size is kept but marked unused.
            this.fontSize = fontSize;
            hasFontSize = overwrite;
            return this;
        }

        /**
         * Sets the styling of the text.
         *
         * @param typeface the styling of the text.
         * @return this builder
         */
        public Builder typeface(@Nullable Typeface typeface) {
            // Null resets to the default typeface and marks it as unset.
            if (typeface == null) {
                this.typeface = DEFAULT_TYPEFACE;
                hasTypeface = false;
            } else {
                this.typeface = typeface;
                // Passing the default typeface also counts as unset, so an explicit default is
                // treated like no choice at all. The comparison uses DEFAULT_TYPEFACE as it is at
                // call time.
                hasTypeface = !typeface.equals(DEFAULT_TYPEFACE);
            }
            return this;
        }

        /**
         * Modifies the alpha channel value of the foreground color.
         *
         * @param opacity A value between zero (fully transparent) and one (fully opaque).
         * @return this builder
         */
        public Builder foregroundOpacity(float opacity) {
            // Only the alpha changes; RGB is kept. The has* flag is not touched, and a later
            // foregroundColor call overwrites this alpha.
            foregroundColor = applyOpacity(opacity, foregroundColor);
            return this;
        }

        /**
         * Modifies the alpha channel value of the background color.
         *
         * @param opacity A value between zero (fully transparent) and one (fully opaque).
         * @return this builder
         */
        public Builder backgroundOpacity(float opacity) {
            // Only the alpha changes; a later backgroundColor call overwrites it, while
            // backgroundColorRGB keeps it.
            backgroundColor = applyOpacity(opacity, backgroundColor);
            return this;
        }

        /**
         * Modifies the alpha channel value of the window color.
         *
         * @param opacity A value between zero (fully transparent) and one (fully opaque).
         * @return this builder
         */
        public Builder windowOpacity(float opacity) {
            // Only the alpha changes; a later windowColor call overwrites it, while windowColorRGB
            // keeps it.
            windowColor = applyOpacity(opacity, windowColor);
            return this;
        }

        /**
         * Sets the mode that draws the image vectors in subtitles on the {@code MKSubtitlesView}. See all
         * possible values and descriptions in {@link #IMAGE_SCALE_FILL}, {@link #IMAGE_SCALE_WIDTH_BOTTOM},
         * {@link #IMAGE_SCALE_WIDTH_TOP} and {@link #IMAGE_SCALE_FIT}. By default
         * the mode is {@link #IMAGE_SCALE_FILL}.
         *
         * @param imageScalingMode the image draw scaling mode used by {@code MKSubtitlesView}
         * @return this builder
         */
        public Builder imageScalingMode(@ImageScalingMode int imageScalingMode) {
            this.imageScalingMode = imageScalingMode;
            return this;
        }

        private int applyOpacity(float opacity, int color) {
            // Values outside [0, 1] throw. NaN fails both comparisons, gets past this check and
            // casts to an alpha of 0.
            if (opacity < 0 || opacity > 1) {
                throw new IllegalArgumentException("Opacity value needs to be 0 <= value <= 1. A value of " + opacity + " is not supported");
            }

            // The cast truncates instead of rounding: 1 gives 255, 0.5 gives 127 (127.5 cut down),
            // and 0 gives 0.
            int alpha = (int) ((255 * opacity));
            return Color.argb(alpha, Color.red(color), Color.green(color), Color.blue(color));
        }

        /**
         * Gets the built {@link SubtitlesStyle}.
         */
        public SubtitlesStyle get() {
            // Builds from the current state without resetting it, so the builder can be changed
            // again and get() called again for another instance.
            return new SubtitlesStyle(
                    foregroundColor,
                    backgroundColor,
                    windowColor,
                    edgeColor,
                    regionColor,
                    edgeType,
                    typeface,
                    fontScale,
                    fontSize,
                    hasFontSize,
                    hasForegroundColor,
                    hasBackgroundColor,
                    hasWindowColor,
                    hasEdgeColor,
                    hasEdgeType,
                    hasTypeface,
                    hasRegionColor,
                    bottomMarginPx,
                    topMarginPx,
                    leftMarginPx,
                    rightMarginPx,
                    drawBeyondVideoArea,
                    imageScalingMode);
        }

        /**
         * Creates a new builder initialized with the current system settings.
         * This is only available for Android KitKat and up. On every platform that is not KitKat or up
         * the user settings will be the default ones.
         */
        @NonNull
        public static Builder create(Context context, boolean useSystemSettings) {
            // The Lollipop branch must come first. Only API 21 offers the per-property has*
            // methods on CaptionStyle, and the KitKat path would mark every property as set. When
            // useSystemSettings is false, context is not used.
            if (useSystemSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                return createFromSystemSettingsV21(context);
            } else if (useSystemSettings && Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                return createFromSystemSettingsV19(context);
            } else {
                return new Builder();
            }
        }

        /**
         * Creates a new builder initialized with the current subtitle styling.
         */
        @NonNull
        public static Builder create(@NonNull SubtitlesStyle subtitlesStyle) {
            // Copying goes through the setters, so their rules apply again. hasTypeface is
            // recomputed against the current DEFAULT_TYPEFACE instead of being taken from the
            // source style. Any default changed since the source was built also applies to fields
            // the source never set.
            Builder builder = new Builder()
                    .foregroundColor(subtitlesStyle.foregroundColor, subtitlesStyle.hasForegroundColor)
                    .backgroundColor(subtitlesStyle.backgroundColor, subtitlesStyle.hasBackgroundColor)
                    .windowColor(subtitlesStyle.windowColor, subtitlesStyle.hasWindowColor)
                    .edgeColor(subtitlesStyle.edgeColor, subtitlesStyle.hasEdgeColor)
                    .regionColor(subtitlesStyle.regionColor)
                    .edgeType(subtitlesStyle.edgeType, subtitlesStyle.hasEdgeType)
                    .fontScale(subtitlesStyle.fontScale)
                    .fontSize(subtitlesStyle.fontSize, subtitlesStyle.hasFontSize)
                    .typeface(subtitlesStyle.typeface)
                    .bottomMargin(subtitlesStyle.bottomMargin)
                    .topMargin(subtitlesStyle.topMargin)
                    .leftMargin(subtitlesStyle.leftMargin)
                    .rightMargin(subtitlesStyle.rightMargin)
                    .drawBeyondVideoArea(subtitlesStyle.drawBeyondVideoArea)
                    .imageScalingMode(subtitlesStyle.imageScalingMode);
            builder.hasRegionColor = subtitlesStyle.hasRegionColor;
            return builder;
        }

        @TargetApi(Build.VERSION_CODES.KITKAT)
        @NonNull
        private static Builder createFromSystemSettingsV19(Context context) {
            // On API 19 and 20 every property read here is marked as set, because overwrite is
            // passed as true. The window color is not read, so DEFAULT_WINDOW_COLOR stays in place
            // unflagged. The font scale comes from the manager, not from the user style.
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            CaptioningManager.CaptionStyle systemStyle = captioningManager.getUserStyle();
            return new Builder()
                    .fontScale(captioningManager.getFontScale())
                    .typeface(systemStyle.getTypeface())
                    .edgeType(systemStyle.edgeType, true)
                    .edgeColor(systemStyle.edgeColor, true)
                    .backgroundColor(systemStyle.backgroundColor, true)
                    .foregroundColor(systemStyle.foregroundColor, true);
        }

        /**
         * Reached only from create(Context, boolean) on API 21 and up; the annotation does not
         * check anything at runtime.
         */
        @TargetApi(Build.VERSION_CODES.LOLLIPOP)
        @NonNull
        private static Builder createFromSystemSettingsV21(Context context) {
            CaptioningManager captioningManager = (CaptioningManager) context.getSystemService(Context.CAPTIONING_SERVICE);
            CaptioningManager.CaptionStyle systemStyle = captioningManager.getUserStyle();
            // Each value is copied even when the user left it unset. The system style's own has*
            // result becomes the flag, so unset properties are kept but marked unused. Only this
            // path reads the window color.
            return new Builder()
                    .fontScale(captioningManager.getFontScale())
                    .typeface(systemStyle.getTypeface())
                    .edgeType(systemStyle.edgeType, systemStyle.hasEdgeType())
                    .edgeColor(systemStyle.edgeColor, systemStyle.hasEdgeColor())
                    .backgroundColor(systemStyle.backgroundColor, systemStyle.hasBackgroundColor())
                    .foregroundColor(systemStyle.foregroundColor, systemStyle.hasForegroundColor())
                    .windowColor(systemStyle.windowColor, systemStyle.hasWindowColor());
        }
    }
}
