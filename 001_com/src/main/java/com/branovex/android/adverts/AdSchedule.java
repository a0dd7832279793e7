/*
 * Describes how ads are scheduled as a single int schedule type, created through Builder and
 * passed between components as a Parcelable. Builder starts at DEFAULT_SCHEDULE_TYPE (manual),
 * scheduleType() overwrites that value, and get() copies it into a new instance whose field is
 * final. Equality and hash rest on scheduleType alone, and the parcel form writes and reads just
 * that one int.
 */
package com.branovex.android.adverts;

import android.os.Parcel;
import android.os.Parcelable;

import androidx.annotation.IntDef;

import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;

@SuppressWarnings("unused")
public final class AdSchedule implements Parcelable {

    /**
     * Everything is done based on the requests issued by the client.
     * This is also the default.
     */
    public static final int SCHEDULE_MANUAL = 0;
    /**
     * The default schedule type to be used.
     */
    public static final int DEFAULT_SCHEDULE_TYPE = SCHEDULE_MANUAL;

    /**
     * Copies the builder's value once, so changing the builder afterwards does not affect
     * instances it already built.
     */
    private AdSchedule(final Builder builder) {
        scheduleType = builder.scheduleType;
    }

    /**
     * Currently supported schedule types
     */
    @Retention(RetentionPolicy.SOURCE)
    @IntDef({
            // Only SCHEDULE_MANUAL is listed, so lint flags other ints passed as ScheduleType;
            // with source retention, nothing checks the value at run time.
            SCHEDULE_MANUAL
    })
    public @interface ScheduleType {
    }

    /**
     * The type of schedule
     */
    @ScheduleType
    public final int scheduleType;

    public static final class Builder {
        private
        @ScheduleType
        int scheduleType = DEFAULT_SCHEDULE_TYPE;

        /**
         * Set the schedule type to use.
         *
         * @param scheduleType The schedule type
         * @return The builder
         */
        public Builder scheduleType(@ScheduleType int scheduleType) {
            this.scheduleType = scheduleType;
            return this;
        }

        public AdSchedule get() {
            return new AdSchedule(this);
        }
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        final AdSchedule that = (AdSchedule) o;

        return scheduleType == that.scheduleType;
    }

    @Override
    public int hashCode() {
        // The int itself serves as the hash, e.g. SCHEDULE_MANUAL gives 0, which stays consistent
        // with equals.
        return scheduleType;
    }

    /**
     * Reads the single int that writeToParcel writes; both must change together if fields are
     * added.
     */
    protected AdSchedule(Parcel in) {
        scheduleType = in.readInt();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeInt(scheduleType);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Parcelable.Creator<AdSchedule> CREATOR = new Parcelable.Creator<AdSchedule>() {
        @Override
        public AdSchedule createFromParcel(Parcel in) {
            return new AdSchedule(in);
        }

        @Override
        public AdSchedule[] newArray(int size) {
            return new AdSchedule[size];
        }
    };
}
