/*
 * Holds the values a Sequence carries for one shape transform: size, rotation, opacity, a resource
 * number and stroke and fill colours, each boxed and passed through plain accessors with no
 * checks.
 */
package com.lanvevan.present.dto.shared;

public class SequenceTransformShape extends Sequence {

    /**
     * Fields are package-private and boxed, so unset values stay null and same-package code can
     * change them without going through the setters.
     */
    Double alpha;
    Double height;
    Integer resourceID;
    Double rotation;
    Double width;
    Integer strokeColor;
    Integer fillColor;

    public Double getAlpha() {
        return alpha;
    }

    public void setAlpha(Double alpha) {
        this.alpha = alpha;
    }

    public Double getHeight() {
        return height;
    }

    public void setHeight(Double height) {
        this.height = height;
    }

    public Integer getResourceID() {
        return resourceID;
    }

    public void setResourceID(Integer resourceID) {
        this.resourceID = resourceID;
    }

    public Double getRotation() {
        return rotation;
    }

    public void setRotation(Double rotation) {
        this.rotation = rotation;
    }

    public Double getWidth() {
        return width;
    }

    public void setWidth(Double width) {
        this.width = width;
    }

    public Integer getStrokeColor() {
        return strokeColor;
    }

    /**
     * Writes the same field as setStrokeColor below, so whichever of the two runs last wins.
     */
    public void setStrokColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public void setStrokeColor(Integer strokeColor) {
        this.strokeColor = strokeColor;
    }

    public Integer getFillColor() {
        return fillColor;
    }

    public void setFillColor(Integer fillColor) {
        this.fillColor = fillColor;
    }
}
