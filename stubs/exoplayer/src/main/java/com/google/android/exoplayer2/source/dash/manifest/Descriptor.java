// Stand-in for the modified ExoPlayer 2 engine (not served by any registry): plain, written from the SDK's callers.
package com.google.android.exoplayer2.source.dash.manifest;

import androidx.annotation.Nullable;

/** A DASH descriptor element (Role, EssentialProperty, Accessibility ...). */
public final class Descriptor {

    public final String schemeIdUri;
    @Nullable public final String value;
    @Nullable public final String id;

    public Descriptor(String schemeIdUri, @Nullable String value, @Nullable String id) {
        this.schemeIdUri = schemeIdUri;
        this.value = value;
        this.id = id;
    }

    @Override
    public boolean equals(@Nullable Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null || getClass() != obj.getClass()) {
            return false;
        }
        Descriptor other = (Descriptor) obj;
        return same(schemeIdUri, other.schemeIdUri) && same(value, other.value)
                && same(id, other.id);
    }

    @Override
    public int hashCode() {
        int result = schemeIdUri != null ? schemeIdUri.hashCode() : 0;
        result = 31 * result + (value != null ? value.hashCode() : 0);
        result = 31 * result + (id != null ? id.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        return "Descriptor(" + schemeIdUri + ", " + value + ", " + id + ")";
    }

    private static boolean same(@Nullable Object a, @Nullable Object b) {
        return a == null ? b == null : a.equals(b);
    }
}
