/*
 * Enumerates the account providers and makes each constant Parcelable by writing its ordinal.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

public enum SystemAccountTypeParcelable implements Parcelable {

    LANVEVAN,
    GOOGLE,
    FACEBOOK,
    TWITTER,
    LINKEDIN
    ;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Because only the ordinal is sent, the reader's constant order must match the writer's;
        // reading an index outside 0 to 4 throws ArrayIndexOutOfBoundsException.
        dest.writeInt(ordinal());
    }

    public static final Parcelable.Creator<SystemAccountTypeParcelable> CREATOR = new Parcelable.Creator<SystemAccountTypeParcelable>() {
        @Override
        public SystemAccountTypeParcelable createFromParcel(Parcel in) {
            return SystemAccountTypeParcelable.values()[in.readInt()];
        }

        @Override
        public SystemAccountTypeParcelable[] newArray(int size) {
            return new SystemAccountTypeParcelable[size];
        }
    };
}
