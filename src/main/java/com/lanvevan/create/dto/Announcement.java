package com.lanvevan.create.dto;

/**
 * The current announcement: its HTML text and a version that tells a new one from the stored one.
 */
public class Announcement {

    private Integer id;
    private String announcementText;
    private Float version;

    public Announcement() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getAnnouncementText() {
        return announcementText;
    }

    public void setAnnouncementText(String announcementText) {
        this.announcementText = announcementText;
    }

    public Float getVersion() {
        return version;
    }

    public void setVersion(Float version) {
        this.version = version;
    }
}
