/*
 * Maps subtitle font constants and font family names to Android Typeface objects. The FONTS array,
 * indexed by the int constants, starts with platform typefaces in slots 0 to 3 and empty slots 4
 * to 7. get(int) fills an empty slot on first use by loading a bundled asset, falls back to
 * Typeface.DEFAULT and caches the result. get(String) normalizes a family name against generic
 * aliases, then checks fonts registered with addCustomFont. Style variants registered through
 * setVariant are looked up by getVariant before it falls back to Typeface.create.
 */
package com.branovex.android.subtitles;

import android.content.Context;
import android.graphics.Typeface;
import android.support.annotation.IntDef;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.util.Log;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

public final class SubtitleFonts {

    @Retention(RetentionPolicy.SOURCE)
    @IntDef({FONT_DEFAULT, FONT_SANS_SERIF, FONT_SANS_SERIF_MONOSPACE, FONT_SERIF, FONT_SERIF_MONOSPACE, FONT_CASUAL, FONT_CURSIVE, FONT_SMALL_CAPITALS})
    public @interface SubtitleFont {
    }

    @SubtitleFont
    public static final int FONT_DEFAULT = 0;

    @SubtitleFont
    public static final int FONT_SANS_SERIF = 1;

    @SubtitleFont
    public static final int FONT_SANS_SERIF_MONOSPACE = 2;

    @SubtitleFont
    public static final int FONT_SERIF = 3;

    @SubtitleFont
    public static final int FONT_SERIF_MONOSPACE = 4;

    @SubtitleFont
    public static final int FONT_CASUAL = 5;

    @SubtitleFont
    public static final int FONT_CURSIVE = 6;

    @SubtitleFont
    public static final int FONT_SMALL_CAPITALS = 7;

    private static final String TAG = "SubtitleFonts";

    /**
     * Index equals the font constant, so the array length of 8 defines the valid range 0 to 7. The
     * null entries are filled lazily by get, and set can overwrite any slot.
     */
    private static final Typeface[] FONTS = {Typeface.DEFAULT, Typeface.SANS_SERIF, Typeface.MONOSPACE, Typeface.SERIF, null, null, null, null};

    private static String DEFAULT_ASSET_FONT_SERIF_MONOSPACE = "fonts/texgyrecursor/texgyrecursor-regular.otf";

    private static String DEFAULT_ASSET_FONT_CASUAL = "fonts/MarckScript/MarckScript-Regular.ttf";

    private static String DEFAULT_ASSET_FONT_CURSIV = "fonts/LobsterTwo/LobsterTwo-Regular.ttf";

    private static String DEFAULT_ASSET_FONT_SMALL_CAPITALS = "fonts/Uberlin/Uberlin.ttf";

    /**
     * Outer key is the base typeface. Inner key is a Typeface style int such as Typeface.BOLD, and
     * its value is the typeface to use for that style.
     */
    private static Map<Typeface, Map<Integer, Typeface>> VARIANTS = new HashMap<>();

    private SubtitleFonts() {
        // Hide constructor
    }

    /**
     * Returns the cached typeface for the slot. An empty slot is resolved, defaulted and stored,
     * so the asset loading in the switch runs at most once per slot until set clears it again.
     */
    @NonNull
    public static Typeface get(@SubtitleFont int fontType, @NonNull Context context) {
        // For example, fontType 8 fails here with a message stating the range 0 to 7.
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }
        Typeface font = FONTS[fontType];
        // Slots 0 to 3 reach the switch only after set stored null in them, so their cases restore
        // the platform typeface.
        if (font == null) {
            switch (fontType) {
                case FONT_DEFAULT:
                    font = Typeface.DEFAULT;
                    break;
                case FONT_SANS_SERIF:
                    font = Typeface.SANS_SERIF;
                    break;
                case FONT_SANS_SERIF_MONOSPACE:
                    font = Typeface.MONOSPACE;
                    break;
                case FONT_SERIF:
                    font = Typeface.SERIF;
                    break;
                case FONT_SERIF_MONOSPACE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SERIF_MONOSPACE);
                    break;
                case FONT_CASUAL:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CASUAL);
                    break;
                case FONT_CURSIVE:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_CURSIV);
                    break;
                case FONT_SMALL_CAPITALS:
                    font = maybeLoadFont(context, DEFAULT_ASSET_FONT_SMALL_CAPITALS);
                    break;
            }
            // A failed asset load leaves null. Storing DEFAULT here means the failing load is not
            // retried on later calls.
            if (font == null) {
                // Return sane default
                font = Typeface.DEFAULT;
            }
            FONTS[fontType] = font;
        }
        return font;
    }

    /**
     * Keys are lowercase and contain no whitespace, matching the normalization in get(String).
     */
    private final static Map<String, Integer> GENERIC_FONT_FAMILIES = new HashMap<>();

    static {
        GENERIC_FONT_FAMILIES.put("default", FONT_DEFAULT);
        GENERIC_FONT_FAMILIES.put("monospace", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("sansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("serif", FONT_SERIF);

        GENERIC_FONT_FAMILIES.put("monospacesansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedsansserif", FONT_SANS_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospaceserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("monospacedserif", FONT_SERIF_MONOSPACE);
        GENERIC_FONT_FAMILIES.put("proportionalsansserif", FONT_SANS_SERIF);
        GENERIC_FONT_FAMILIES.put("proportionalserif", FONT_SERIF);
        GENERIC_FONT_FAMILIES.put("cursive", FONT_CURSIVE);
        GENERIC_FONT_FAMILIES.put("casual", FONT_CASUAL);
        GENERIC_FONT_FAMILIES.put("smallcapitals", FONT_SMALL_CAPITALS);
    }

    private static final Map<String, Typeface> CUSTOM_NORMAL_FONTS = new HashMap<>();

    public static Typeface get(@NonNull String familyName, @NonNull Context context) {
        // For example, "Monospaced Serif" becomes "monospacedserif", which resolves to
        // FONT_SERIF_MONOSPACE (4).
        String trimmedQuery = familyName.toLowerCase(Locale.getDefault()).replaceAll("\\s+", "");
        Integer genericFontType = GENERIC_FONT_FAMILIES.get(trimmedQuery);
        if (genericFontType != null) {
            return get(genericFontType, context);
        } else {
            // Custom fonts are looked up with the unmodified name, so case and spacing must match
            // exactly what was passed to addCustomFont.
            Typeface typeface = CUSTOM_NORMAL_FONTS.get(familyName);
            if (typeface != null) {
                return typeface;
            }
            Log.w(TAG, "Unable to resolve font for family: " + familyName);
            return get(FONT_DEFAULT, context);
        }
    }

    /**
     * A source already in the requested style is returned unchanged. A null source skips both
     * lookups and goes straight to Typeface.create.
     */
    public static Typeface getVariant(Typeface source, int style) {
        if (source != null) {
            if (source.getStyle() == style) {
                return source;
            }
            Map<Integer, Typeface> variants = VARIANTS.get(source);
            if (variants != null) {
                Typeface variant = variants.get(style);
                if (variant != null) {
                    return variant;
                }
            }
        }
        return Typeface.create(source, style);
    }

    /**
     * Resolves the constant with get first, which may trigger an asset load. The variant is keyed
     * on whatever typeface that slot holds at this moment, so a later set on the slot leaves this
     * variant attached to the old typeface.
     */
    public static void setVariant(@NonNull Context context, @SubtitleFont int source, @NonNull Typeface variant, int variantStyle) {
        setVariant(get(source, context), variant, variantStyle);
    }

    /**
     * Creates the inner map on the first registration for a source. Registering the same style
     * again replaces the earlier variant.
     */
    public static void setVariant(@NonNull Typeface source, @NonNull Typeface variant, int variantStyle) {
        Map<Integer, Typeface> variants = VARIANTS.get(source);
        if (variants == null) {
            variants = new HashMap<>();
            VARIANTS.put(source, variants);
        }
        variants.put(variantStyle, variant);
    }

    /**
     * Uses the same range check as get(int). Storing null makes the next get re-resolve the slot
     * through its switch.
     */
    public static void set(@SubtitleFont int fontType, Typeface typeface) {
        if (fontType < 0 || fontType >= FONTS.length) {
            throw new IllegalArgumentException("Unknown font type: " + fontType + ". The font type needs to be 0 <= fontType <= " + (FONTS.length - 1));
        }
        FONTS[fontType] = typeface;
    }

    /**
     * Allows you to add a custom font, which can be used by names in the subtitle manifest/format.
     *
     * @param familyName The font family name. This is the string that will be used to resolve the custom font.
     *                   This only works for fonts without a specific style (i.e. normal/regular)
     * @param typeface   The font family.
     */
    public static void addCustomFont(@NonNull String familyName, @NonNull Typeface typeface) {
        // The name is stored as given, and get(String) checks these fonts only after the generic
        // aliases, so a name that normalizes to an alias never reaches this map.
        CUSTOM_NORMAL_FONTS.put(familyName, typeface);
    }

    /**
     * Catches any exception from reading the asset, logs it and returns null, which get replaces
     * with Typeface.DEFAULT.
     */
    @Nullable
    private static Typeface maybeLoadFont(@NonNull Context context, String path) {
        try {
            return Typeface.createFromAsset(context.getAssets(), path);
        } catch (Exception e) {
            Log.e(TAG, "Unable to load subtitle font from " + path + ": " + e.getMessage(), e);
        }
        return null;
    }

}
