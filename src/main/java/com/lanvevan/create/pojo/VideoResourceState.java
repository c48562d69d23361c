/*
 * Holds the on-page state of one video resource: the resource record plus the position, size,
 * layering, rotation, removal flag and event-id stack kept by the parent state.
 */
package com.lanvevan.create.pojo;

import com.lanvevan.present.dto.shared.ResourceVideo;

import java.util.Stack;

public class VideoResourceState extends ResourceState {

    ResourceVideo resource;

    public VideoResourceState(ResourceVideo resource, Float x, Float y, Integer z, Float width, Float height, Float rotation, boolean isRemoved, Stack<Integer> latest5EventIds) {
        // The resource's id feeds the parent, so a null resource throws here.
        super(resource.getId(), x, y, z, width, height, rotation, isRemoved, latest5EventIds);
        this.resource = resource;
    }

    public ResourceVideo getResource() {
        return resource;
    }

    public void setResource(ResourceVideo resource) {
        this.resource = resource;
    }
}
