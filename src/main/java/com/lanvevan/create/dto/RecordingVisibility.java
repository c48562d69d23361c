/*
 * Lists three visibility levels for a recording, with a lookup by name and Parcelable support that
 * sends each constant as its ordinal.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

public enum RecordingVisibility implements Parcelable {
    PRIVATE,
    UNLISTED,
    PUBLIC;

    /**
     * Compares while ignoring case, so both "public" and "PUBLIC" give PUBLIC; an unknown string
     * or null falls through and returns null.
     */
    public static RecordingVisibility getByName(String visibilityString) {
        RecordingVisibility[] values = RecordingVisibility.values();
        for (RecordingVisibility value : values) {
            if (value.name().equalsIgnoreCase(visibilityString)) {
                return value;
            }
        }
        return null;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Only the ordinal is written, so reordering or inserting constants changes what an
        // existing parcel decodes to.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<RecordingVisibility> CREATOR = new Parcelable.Creator<RecordingVisibility>() {
        @Override
        public RecordingVisibility createFromParcel(Parcel in) {
            return RecordingVisibility.values()[in.readInt()];
        }

        @Override
        public RecordingVisibility[] newArray(int size) {
            return new RecordingVisibility[size];
        }
    };
}
