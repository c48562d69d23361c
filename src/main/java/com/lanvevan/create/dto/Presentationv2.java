package com.lanvevan.create.dto;

import com.google.gson.annotations.JsonAdapter;
import com.lanvevan.create.entity.Category;
import com.lanvevan.create.entity.PresentationVisibility;
import com.lanvevan.create.utils.DateAdapter;

import java.util.Date;
import java.util.List;

/**
 * A recording as the server sends and takes it (JSON keys are the field names). It is read both
 * with the Gson that treats dates as long and with a plain Gson, so its date field carries its
 * own adapter.
 */
public class Presentationv2 {

    private Long id;
    private String uuid;
    private String title;
    private String description;
    /**
     * In milliseconds.
     */
    private Long duration;
    private Integer width;
    private Integer height;
    private PresentationVisibility visibility;
    /**
     * The password of a PRIVATE recording.
     */
    private String accessToken;
    private List<Category> categories;
    private SystemAccountParcelable creator;
    /**
     * Name shown when the server sends no creator.
     */
    private String lanvevanUserName;
    private String signedEventsFile;
    @JsonAdapter(DateAdapter.class)
    private Date modificationTime;
    private Boolean removed;

    public Presentationv2() {
    }

    public Long getId() {
        return id;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getDuration() {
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

    public void setVisibility(PresentationVisibility visibility) {
        this.visibility = visibility;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public List<Category> getCategories() {
        return categories;
    }

    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }

    public SystemAccountParcelable getCreator() {
        return creator;
    }

    public String getLanvevanUserName() {
        return lanvevanUserName;
    }

    public String getSignedEventsFile() {
        return signedEventsFile;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public Boolean getRemoved() {
        return removed;
    }
}
