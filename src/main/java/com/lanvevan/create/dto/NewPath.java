/*
 * Represents one stroke as a list of PathPoint values plus a color and a width, and makes it
 * Parcelable. The point list is written as a typed list and rebuilt through PathPoint.CREATOR, so
 * the two methods depend on that creator.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.ArrayList;

public class NewPath implements Parcelable
{
    private ArrayList<PathPoint>  pathPoints;
    public ArrayList<PathPoint> getPathPoints() {
        return pathPoints;
    }
    public void setPathPoints(ArrayList<PathPoint> pathPoints) {
        this.pathPoints = pathPoints;
    }

    private int   colorValue;
    public int getColorValue() {
        return colorValue;
    }
    public void setColorValue(int colorValue) {
        this.colorValue = colorValue;
    }

    private float width;
    public float getWidth() {
        return width;
    }
    public void setWidth(float width) {
        this.width = width;
    }

    /**
     * Creates the list before readTypedList fills it; the order list, color, width mirrors
     * writeToParcel.
     */
    public NewPath(Parcel read) {
        pathPoints = new ArrayList<>();
        read.readTypedList(pathPoints, PathPoint.CREATOR);
        colorValue = read.readInt();
        width = read.readFloat();
    }

    /**
     * Keeps the caller's list itself rather than a copy, so later changes to that list show up in
     * this path.
     */
    public NewPath(ArrayList<PathPoint> pathPoints, int colorValue, float width) {
        setPathPoints(pathPoints);
        setColorValue(colorValue);
        setWidth(width);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeTypedList(pathPoints);
        dest.writeInt(colorValue);
        dest.writeFloat(width);
    }

    public static final Parcelable.Creator<NewPath> CREATOR = new Parcelable.Creator<NewPath>() {
        @Override
        public NewPath createFromParcel(Parcel source) {
            return new NewPath(source);
        }

        @Override
        public NewPath[] newArray(int size) {
            return new NewPath[size];
        }
    };
}
