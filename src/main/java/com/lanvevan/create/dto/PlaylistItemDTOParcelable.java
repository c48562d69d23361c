package com.lanvevan.create.dto;

/**
 * One entry of a playlist: a recording and its place in the list, counted from 0. Like the
 * playlist, it is not parcelled.
 */
public class PlaylistItemDTOParcelable {

    private Integer itemOrder;
    private Presentationv2 presentation;

    public PlaylistItemDTOParcelable() {
    }

    public Integer getItemOrder() {
        return itemOrder;
    }

    public void setItemOrder(Integer itemOrder) {
        this.itemOrder = itemOrder;
    }

    public Presentationv2 getPresentation() {
        return presentation;
    }

    public void setPresentation(Presentationv2 presentation) {
        this.presentation = presentation;
    }
}
