package com.lanvevan.create.pojo;

import java.util.Stack;

/**
 * State of one resource on the board: position, size, rotation and whether it is removed. The
 * initial values are the position and size the resource was first drawn with; drawing scales by
 * the current size over the initial size.
 */
public class ResourceState {

    private int id;
    private Float x;
    private Float y;
    private Float width;
    private Float height;
    private Float rotation;
    private boolean isRemoved;
    private float initialX;
    private float initialY;
    private float initialWidth;
    private float initialHeight;

    /**
     * The id is the resource's id in the recording; it is kept as an int, so getId() compares by
     * value with ==.
     */
    public ResourceState(Integer id, Float x, Float y, Integer z, Float width, Float height, Float rotation, boolean isRemoved, Stack<Integer> latest5EventIds) {
        this.id = id;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        this.rotation = rotation;
        this.isRemoved = isRemoved;
    }

    public int getId() {
        return id;
    }

    public Float getX() {
        return x;
    }

    public void setX(float x) {
        this.x = x;
    }

    public Float getY() {
        return y;
    }

    public void setY(float y) {
        this.y = y;
    }

    public Float getWidth() {
        return width;
    }

    public void setWidth(float width) {
        this.width = width;
    }

    public Float getHeight() {
        return height;
    }

    public void setHeight(float height) {
        this.height = height;
    }

    public Float getRotation() {
        return rotation;
    }

    public void setRotation(float rotation) {
        this.rotation = rotation;
    }

    public boolean isRemoved() {
        return isRemoved;
    }

    public void setRemoved(boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    public float getInitialX() {
        return initialX;
    }

    public void setInitialX(float initialX) {
        this.initialX = initialX;
    }

    public float getInitialY() {
        return initialY;
    }

    public void setInitialY(float initialY) {
        this.initialY = initialY;
    }

    public float getInitialWidth() {
        return initialWidth;
    }

    public void setInitialWidth(float initialWidth) {
        this.initialWidth = initialWidth;
    }

    public float getInitialHeight() {
        return initialHeight;
    }

    public void setInitialHeight(float initialHeight) {
        this.initialHeight = initialHeight;
    }
}
