/*
 * Pairs a raw resource id with an icon resource id so the two travel together as one shape entry.
 */
package com.lanvevan.create.dto;

public class Shape {

    private int rawResourceId;
    private int iconResourceId;

    public Shape(int rawResourceId, int iconResourceId) {
        this.rawResourceId = rawResourceId;
        this.iconResourceId = iconResourceId;
    }


    public int getRawResourceId() {
        return rawResourceId;
    }

    public void setRawResourceId(int rawResourceId) {
        this.rawResourceId = rawResourceId;
    }

    public int getIconResourceId() {
        return iconResourceId;
    }

    public void setIconResourceId(int iconResourceId) {
        this.iconResourceId = iconResourceId;
    }
}
