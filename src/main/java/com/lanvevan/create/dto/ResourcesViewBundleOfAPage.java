/*
 * Bundles the view state of one page: its page number, a list of image resource states, and the
 * background image's position and size. The constructor and updateResourcesViewBundleOfAPage each
 * set all six values at once, so an existing object can be refilled in a single call instead of
 * through the individual setters.
 */
package com.lanvevan.create.dto;

import com.lanvevan.create.pojo.ResourceState;

import java.util.ArrayList;

public class ResourcesViewBundleOfAPage {
    private int activePageNumber;
    /**
     * Holds the caller's list reference, not a copy, so changes made to that list elsewhere appear
     * here.
     */
    ArrayList<ResourceState> imageResources;
    /**
     * Position is stored in ints while width and height are doubles; all four start at 0, and both
     * the constructor and the update method overwrite them.
     */
    private int bgImageX = 0;
    private int bgImageY = 0;
    private double bgImageWidth = 0;
    private double bgImageHeight = 0;

    public ResourcesViewBundleOfAPage(int activePageNumber, ArrayList<ResourceState> allBackgroundBitmaps, int bgImageX, int bgImageY, double bgWidth, double bgHeight) {
        this.activePageNumber = activePageNumber;
        this.imageResources = allBackgroundBitmaps;
        this.bgImageX = bgImageX;
        this.bgImageY = bgImageY;

        this.bgImageWidth = bgWidth;
        this.bgImageHeight = bgHeight;

    }

    /**
     * Overwrites every field, including the list reference, in the same way the constructor does.
     */
    public void updateResourcesViewBundleOfAPage(int activePageNumber, ArrayList<ResourceState> allBackgroundBitmaps, int bgImageX, int bgImageY, double bgImageWidth, double bgImageHeight) {
        this.activePageNumber = activePageNumber;
        this.imageResources = allBackgroundBitmaps;
        this.bgImageX = bgImageX;
        this.bgImageY = bgImageY;
        this.bgImageWidth = bgImageWidth;
        this.bgImageHeight = bgImageHeight;
    }

    public int getActivePageNumber() {
        return activePageNumber;
    }

    public void setActivePageNumber(int activePageNumber) {
        this.activePageNumber = activePageNumber;
    }

    public ArrayList<ResourceState> getImageResources() {
        return imageResources;
    }

    public void setImageResources(ArrayList<ResourceState> imageResources) {
        this.imageResources = imageResources;
    }

    public int getBgImageX() {
        return bgImageX;
    }

    public void setBgImageX(int bgImageX) {
        this.bgImageX = bgImageX;
    }

    public int getBgImageY() {
        return bgImageY;
    }

    public void setBgImageY(int bgImageY) {
        this.bgImageY = bgImageY;
    }

    public double getBgImageWidth() {
        return bgImageWidth;
    }

    public void setBgImageWidth(double bgImageWidth) {
        this.bgImageWidth = bgImageWidth;
    }

    public double getBgImageHeight() {
        return bgImageHeight;
    }

    public void setBgImageHeight(double bgImageHeight) {
        this.bgImageHeight = bgImageHeight;
    }
}
