package com.lanvevan.create.dto;

import java.util.Date;

/**
 * A row of the sync table: when the recordings of a user were last fetched from the server, and
 * with what status.
 */
public class SyncWithServer {

    private Integer id;
    private Integer userId;
    private Integer syncStatus;
    private Date lastSyncedOn;

    public SyncWithServer() {
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }

    public Date getLastSyncedOn() {
        return lastSyncedOn;
    }

    public void setLastSyncedOn(Date lastSyncedOn) {
        this.lastSyncedOn = lastSyncedOn;
    }
}
