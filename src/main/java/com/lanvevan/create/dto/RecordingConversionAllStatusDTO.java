/*
 * Groups a list of recording conversion entries with the owning account's id, email and name, plus
 * a flag saying whether the refresh token is valid. The fields are package-private, and only
 * refreshTokenValid has a default, so the other fields stay null until they are set.
 */
package com.lanvevan.create.dto;

import java.util.List;

public class RecordingConversionAllStatusDTO {
    List<RecordingConversionDTO> conversions;
    Long ownerSystemAccountId;
    String email;
    String ownerName;
    /**
     * Starts as false, so the getter returns null only if null is set explicitly.
     */
    Boolean refreshTokenValid = false;

    public List<RecordingConversionDTO> getConversions() {
        return conversions;
    }

    public void setConversions(List<RecordingConversionDTO> conversions) {
        this.conversions = conversions;
    }

    public Long getOwnerSystemAccountId() {
        return ownerSystemAccountId;
    }

    public void setOwnerSystemAccountId(Long ownerSystemAccountId) {
        this.ownerSystemAccountId = ownerSystemAccountId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public Boolean getRefreshTokenValid() {
        return refreshTokenValid;
    }

    public void setRefreshTokenValid(Boolean refreshTokenValid) {
        this.refreshTokenValid = refreshTokenValid;
    }

    public String getOwnerName() {
        return ownerName;
    }

    public void setOwnerName(String ownerName) {
        this.ownerName = ownerName;
    }
}
