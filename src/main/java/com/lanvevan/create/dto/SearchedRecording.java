package com.lanvevan.create.dto;

import com.lanvevan.create.entity.PresentationVisibility;

/**
 * One hit of a search of public recordings, as the server sends it (JSON keys are the field
 * names). createTime is in epoch milliseconds, duration in milliseconds.
 */
public class SearchedRecording {

    private String id;
    private String uuid;
    private String title;
    private String description;
    private long duration;
    private Integer width;
    private Integer height;
    private PresentationVisibility visibility;
    private String ownerName;
    private long createTime;

    public String getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public String getTitle() {
        return title;
    }

    public String getDescription() {
        return description;
    }

    public long getDuration() {
        return duration;
    }

    public Integer getWidth() {
        return width;
    }

    public Integer getHeight() {
        return height;
    }

    public PresentationVisibility getVisibility() {
        return visibility;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public long getCreateTime() {
        return createTime;
    }
}
