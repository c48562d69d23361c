package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * One point of a NewPath, parcelled as its two coordinates.
 */
public class PathPoint implements Parcelable {

    private float x;
    private float y;

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeFloat(x);
        dest.writeFloat(y);
    }

    public static final Parcelable.Creator<PathPoint> CREATOR = new Parcelable.Creator<PathPoint>() {
        @Override
        public PathPoint createFromParcel(Parcel source) {
            return new PathPoint(source);
        }

        @Override
        public PathPoint[] newArray(int size) {
            return new PathPoint[size];
        }
    };

    public PathPoint(Parcel read) {
        x = read.readFloat();
        y = read.readFloat();
    }
}
