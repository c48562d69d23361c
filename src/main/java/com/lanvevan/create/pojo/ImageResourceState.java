/*
 * Holds the on-page state of one image resource: the resource record and its decoded bitmap, on
 * top of the position, size, layering, rotation, removal flag and event-id stack kept by the
 * parent state.
 */
package com.lanvevan.create.pojo;

import android.graphics.Bitmap;

import com.lanvevan.present.dto.shared.ResourceImage;

import java.util.Stack;

public class ImageResourceState extends ResourceState {

    ResourceImage resource;
    Bitmap bitmap;

    public ImageResourceState(ResourceImage resource, Bitmap bitmap, Float x, Float y, Integer z, Float width, Float height, Float rotation, boolean isRemoved, Stack<Integer> latest5EventIds) {
        // The parent's id is read from the resource, so a null resource throws
        // NullPointerException before any field is set.
        super(resource.getId(), x, y, z, width, height, rotation, isRemoved, latest5EventIds);
        this.resource = resource;
        this.bitmap = bitmap;
    }

    public ResourceImage getResource() {
        return resource;
    }

    public void setResource(ResourceImage resource) {
        this.resource = resource;
    }

    public Bitmap getBitmap() {
        return bitmap;
    }

    public void setBitmap(Bitmap bitmap) {
        this.bitmap = bitmap;
    }
}
