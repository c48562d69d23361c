package com.lanvevan.create.pojo;

import com.lanvevan.present.dto.shared.ResourceText;

import java.util.Stack;

/**
 * Text element state with its text, font and background colour. fontType is the TTF file name
 * that keys the loaded typefaces, not the family name stored in the recording.
 */
public class TextResourceState extends ResourceState {

    String text;
    int fontSize;
    int fontColor;
    String fontType;
    int bgColor;

    /**
     * resource must be non-null, because its id is passed to the superclass; so must the colours,
     * which are unboxed.
     */
    public TextResourceState(ResourceText resource, String text, int fontSize, Integer fontColor, String fontType, Integer bgColor, Float x, Float y, Integer z, Float width, Float height, Float rotation, boolean isRemoved, Stack<Integer> latest5EventIds) {
        super(resource.getId(), x, y, z, width, height, rotation, isRemoved, latest5EventIds);
        this.text = text;
        this.fontSize = fontSize;
        this.fontColor = fontColor;
        this.fontType = fontType;
        this.bgColor = bgColor;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public int getFontSize() {
        return fontSize;
    }

    public void setFontSize(int fontSize) {
        this.fontSize = fontSize;
    }

    public int getFontColor() {
        return fontColor;
    }

    public void setFontColor(int fontColor) {
        this.fontColor = fontColor;
    }

    public String getFontType() {
        return fontType;
    }

    public void setFontType(String fontType) {
        this.fontType = fontType;
    }

    public int getBgColor() {
        return bgColor;
    }

    public void setBgColor(int bgColor) {
        this.bgColor = bgColor;
    }
}
