/*
 * Holds the on-page state of one shape resource: the resource record, its parsed SVG and stroke
 * and fill colours, on top of the position, size, layering, rotation, removal flag and event-id
 * stack kept by the parent state.
 */
package com.lanvevan.create.pojo;

import com.caverock.androidsvg.SVG;
import com.lanvevan.present.dto.shared.ResourceShape;

import java.util.Stack;

public class ShapeResourceState extends ResourceState {

    ResourceShape resource;
    SVG svg;
    /**
     * Both colours are boxed Integers, so either may be null and callers that unbox them must
     * check first.
     */
    Integer strokeColor;
    Integer fillColor;

    public ShapeResourceState(ResourceShape resource, SVG svg, Integer strokeColor, Integer fillColor, Float x, Float y, Integer z, Float width, Float height, Float rotation, boolean isRemoved, Stack<Integer> latest5EventIds) {
        // The id handed to the parent comes from the shape resource; a null resource throws
        // NullPointerException before any field is set.
        super(resource.getId(), x, y, z, width, height, rotation, isRemoved, latest5EventIds);
        this.resource = resource;
        this.svg = svg;
        this.strokeColor = strokeColor;
        this.fillColor = fillColor;
    }

    public ResourceShape getResource() {
        return resource;
    }

    public void setResource(ResourceShape resource) {
        this.resource = resource;
    }

    public SVG getSvg() {
        return svg;
    }

    public void setSvg(SVG svg) {
        this.svg = svg;
    }

    public Integer getStrokeColor() {
        return strokeColor;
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
