package com.lanvevan.create.entity;

import com.google.gson.annotations.JsonAdapter;
import com.lanvevan.create.utils.DateAdapter;

import java.util.Date;

/**
 * Category as the server sends and takes it inside a presentation. The JSON keys are the field
 * names. The dates travel as epoch milliseconds, and the field adapter reads them so even with a
 * plain Gson.
 */
public class Category {

    private Long id;
    private String name;
    private String slug;
    private Boolean removed;
    @JsonAdapter(DateAdapter.class)
    private Date createTime;
    @JsonAdapter(DateAdapter.class)
    private Date modificationTime;
    private Integer version;

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSlug() {
        return slug;
    }

    public void setSlug(String slug) {
        this.slug = slug;
    }

    public Boolean getRemoved() {
        return removed;
    }

    public void setRemoved(Boolean removed) {
        this.removed = removed;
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

    public Integer getVersion() {
        return version;
    }

    public void setVersion(Integer version) {
        this.version = version;
    }
}
