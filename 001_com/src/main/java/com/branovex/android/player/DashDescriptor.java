/*
 * Immutable value holding one DASH descriptor: its scheme URI, an optional value and id, and an
 * int tag telling which kind of descriptor element it came from.
 */
package com.branovex.android.player;

import androidx.annotation.IntDef;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

public class DashDescriptor {

    /**
     * Plain int tags, tied to the annotation below so lint can flag other ints passed as a type.
     */
    public static final int ROLE = 0;
    public static final int ESSENTIAL_PROPERTY = 1;
    public static final int SUPPLEMENTAL_PROPERTY = 2;
    public static final int ACCESSIBILITY = 3;
    public static final int VIEWPOINT = 4;
    public static final int RATING = 5;
    public static final int INBAND_EVENT_STREAM = 6;
    public static final int ASSET_IDENTIFIER = 7;


    /**
     * SOURCE retention means the check exists only at compile time and leaves nothing at runtime.
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({ROLE, ESSENTIAL_PROPERTY, SUPPLEMENTAL_PROPERTY, ACCESSIBILITY, VIEWPOINT, RATING, INBAND_EVENT_STREAM, ASSET_IDENTIFIER})
    public @interface DescriptorType {

    }

    @NonNull
    private final String schemeIdUri;
    @Nullable
    private final String id;
    @Nullable
    private final String value;
    private final int type;

    /**
     * Neither the type nor the non-null scheme is checked here; the annotations only guide static
     * analysis.
     */
    public DashDescriptor(@DescriptorType int type, @NonNull String schemeIdUri, @Nullable String value, @Nullable String id) {
        this.type = type;
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @NonNull
    public String getSchemeIdUri() {
        return schemeIdUri;
    }

    @Nullable
    public String getValue() {
        return value;
    }

    @Nullable
    public String getId() {
        return id;
    }

    public int getType() {
        return type;
    }
}
