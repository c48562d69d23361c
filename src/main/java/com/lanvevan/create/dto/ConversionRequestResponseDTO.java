package com.lanvevan.create.dto;

/**
 * The converter's answer to a conversion request: status is "Accepted" when taken, and entity the
 * conversion it started.
 */
public class ConversionRequestResponseDTO {

    private String status;
    private RecordingConversionDTO entity;

    public String getStatus() {
        return status;
    }

    public RecordingConversionDTO getEntity() {
        return entity;
    }
}
