/*
 * Links a local recording UUID to a server-side recording id and title, together with a sync
 * status, and supports parcelling. The Parcel constructor reads the fields in the same order that
 * writeToParcel writes them: int id, string UUID, long server id, string title, int status.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class ReplayFromServerExternalRec implements Parcelable {

    private Integer id;

    private String recUuid;

    private Long recServerId;

    private String recServerTitle;

    private Integer syncStatus;

    public ReplayFromServerExternalRec() {
    }

    /**
     * Does not set id, which stays null; writeToParcel unboxes id, so setId must be called before
     * the object is parcelled.
     */
    public ReplayFromServerExternalRec(String recUuid, Long recServerId, String recServerTitle, Integer syncStatus) {
        this.recUuid = recUuid;
        this.recServerId = recServerId;
        this.recServerTitle = recServerTitle;
        this.syncStatus = syncStatus;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getRecUuid() {
        return recUuid;
    }

    public void setRecUuid(String recUuid) {
        this.recUuid = recUuid;
    }

    public Long getRecServerId() {
        return recServerId;
    }

    public void setRecServerId(Long recServerId) {
        this.recServerId = recServerId;
    }

    public String getRecServerTitle() {
        return recServerTitle;
    }

    public void setRecServerTitle(String recServerTitle) {
        this.recServerTitle = recServerTitle;
    }

    public Integer getSyncStatus() {
        return syncStatus;
    }

    public void setSyncStatus(Integer syncStatus) {
        this.syncStatus = syncStatus;
    }


    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, recServerId and syncStatus are unboxed to primitives, so each must be non-null;
        // recUuid and recServerTitle may be null.
        dest.writeInt(id);
        dest.writeString(recUuid);
        dest.writeLong(recServerId);
        dest.writeString(recServerTitle);
        dest.writeInt(syncStatus);
    }

    public static final Parcelable.Creator<ReplayFromServerExternalRec> CREATOR = new Parcelable.Creator<ReplayFromServerExternalRec>() {
        @Override
        public ReplayFromServerExternalRec createFromParcel(Parcel source) {
            return new ReplayFromServerExternalRec(source);
        }

        @Override
        public ReplayFromServerExternalRec[] newArray(int size) {
            return new ReplayFromServerExternalRec[size];
        }
    };

    /**
     * The numeric fields always come back non-null, because the primitives read here are boxed
     * into Integer and Long.
     */
    public ReplayFromServerExternalRec(Parcel read) {
        id = read.readInt();
        recUuid = read.readString();
        recServerId = read.readLong();
        recServerTitle = read.readString();
        syncStatus = read.readInt();

    }
}
