package com.lanvevan.create.dto;

import com.lanvevan.create.converter.ConversionStatus;
import com.lanvevan.create.converter.VideoQuality;

/**
 * State of one video conversion of a recording, as the converter reports it (JSON keys are the
 * field names, enums by name). title is not sent: the app sets it before sharing.
 */
public class RecordingConversionDTO {

    private String uuid;
    private VideoQuality videoQuality;
    private ConversionStatus status;
    private String signedUrl;
    private ConversionStatus youtubeStatus;
    private String youtubeId;
    private String title;

    public RecordingConversionDTO() {
    }

    public String getUuid() {
        return uuid;
    }

    public VideoQuality getVideoQuality() {
        return videoQuality;
    }

    public void setVideoQuality(VideoQuality videoQuality) {
        this.videoQuality = videoQuality;
    }

    public ConversionStatus getStatus() {
        return status;
    }

    public void setStatus(ConversionStatus status) {
        this.status = status;
    }

    public String getSignedUrl() {
        return signedUrl;
    }

    public ConversionStatus getYoutubeStatus() {
        return youtubeStatus;
    }

    public String getYoutubeId() {
        return youtubeId;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }
}
