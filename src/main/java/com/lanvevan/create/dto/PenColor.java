package com.lanvevan.create.dto;

/**
 * A pen colour offered in the colour menus: the name shown and the ARGB value drawn with.
 */
public class PenColor {

    private String colorName;
    private int colorValue;

    public PenColor(String colorName, int colorValue) {
        this.colorName = colorName;
        this.colorValue = colorValue;
    }

    public String getColorName() {
        return colorName;
    }

    public int getColorValue() {
        return colorValue;
    }
}
