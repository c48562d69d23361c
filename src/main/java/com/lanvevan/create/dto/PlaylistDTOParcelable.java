/*
 * Holds a playlist's fields in plain getter and setter pairs that check nothing, so any field may
 * be null, and the list and date setters keep the reference they are given rather than a copy.
 */
package com.lanvevan.create.dto;

import com.google.gson.annotations.SerializedName;

import java.util.Date;
import java.util.List;

/**
 * A playlist as the server sends and takes it (JSON keys are the field names, except isRemoved).
 * The app hands it between its own threads only, as a Message object, so it is not parcelled. An
 * instance with every field null is valid: the playlists list keeps one as its first row.
 */
public class PlaylistDTOParcelable {

    private Long id;
    private String uuid;
    private String title;
    private String description;
    private String language;
    /**
     * Null until set; code that walks the items must check for null first, since an empty playlist
     * row keeps none.
     */
    private List<PlaylistItemDTOParcelable> items;
    private SystemAccountParcelable creator;
    private Date createTime;
    private Date modificationTime;
    /**
     * Gson would otherwise read and write the key "isRemoved", so without this annotation the
     * server's removed flag would never reach this field.
     */
    @SerializedName("removed")
    private Boolean isRemoved;
    private Integer version;
    private RecordingVisibility visibility;
    /**
     * Category here resolves to this package's Parcelable subclass, not entity.Category, so the
     * categories can be parcelled after they are taken from a playlist.
     */
    private List<Category> categories;

    public PlaylistDTOParcelable() {
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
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

    public String getLanguage() {
        return language;
    }

    public void setLanguage(String language) {
        this.language = language;
    }

    public List<PlaylistItemDTOParcelable> getItems() {
        return items;
    }

    public void setItems(List<PlaylistItemDTOParcelable> items) {
        this.items = items;
    }

    public SystemAccountParcelable getCreator() {
        return creator;
    }

    public void setCreator(SystemAccountParcelable creator) {
        this.creator = creator;
    }

    public Date getCreateTime() {
        return createTime;
    }

    public void setCreateTime(Date createTime) {
        this.createTime = createTime;
    }

    public Date getModificationTime() {
        return modificationTime;
    }

    public void setModificationTime(Date modificationTime) {
        this.modificationTime = modificationTime;
    }

    /**
     * The result is a Boolean that can be null, and testing it directly as a boolean unboxes it
     * and throws NullPointerException, so compare with Boolean.TRUE instead.
     */
    public Boolean getIsRemoved() {
        return isRemoved;
    }

    public void setIsRemoved(Boolean isRemoved) {
        this.isRemoved = isRemoved;
    }

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }

    public RecordingVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(RecordingVisibility visibility) {
        this.visibility = visibility;
    }

    public List<Category> getCategories() {
        return categories;
    }

    /**
     * Stores the given list itself, so later changes to that list show up in this playlist.
     */
    public void setCategories(List<Category> categories) {
        this.categories = categories;
    }
}
