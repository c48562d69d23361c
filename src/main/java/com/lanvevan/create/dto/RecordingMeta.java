/*
 * Holds the metadata of one recording and lets it cross Android component boundaries as a
 * Parcelable. writeToParcel writes every field in a fixed order, and the Parcel constructor reads
 * them back in that same order. CREATOR gives the platform that constructor, and an array factory.
 * Nullable boxed fields go through writeValue/readValue, so null survives the round trip. savedOn
 * travels as epoch milliseconds and is rebuilt as a Date on the way in.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Metadata of one recording: a row of the recordings table, or a public recording built from the
 * server's data. equals and hashCode are left as identity, because lists and maps of recordings
 * find an instance by itself (a fresh instance stands in as a placeholder while one is dragged).
 */
public class RecordingMeta implements Parcelable {

    /**
     * Boxed types let a missing value stay null, both here and through writeValue/readValue in the
     * parcel.
     */
    private Integer id;
    private String title;
    private String description;
    /**
     * In milliseconds.
     */
    private Long duration;
    private Integer width;
    private Integer height;
    /**
     * 1 not published, 2 publishing, 3 published.
     */
    private Integer isPublished = 1;
    private String uuid;
    private Date savedOn;
    private RecordingVisibility visibility;
    private String password;
    private Category category;
    private Integer userId;
    private String userFirstName;
    private String userLastName;
    private String userEmail;
    /**
     * 0 or 1 not synced, 2 syncing, 3 synced.
     */
    private Integer isSyncedWithServer;
    /**
     * 1 a recording of this device, 2 a public recording of the server. Rows read from the
     * database never set it, so it starts as 1.
     */
    private Integer isExternalRecording = 1;

    /**
     * Leaves every field null except isPublished and isExternalRecording, which both start at 1.
     */
    public RecordingMeta() {
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    /**
     * Never null: a recording without a description gives "".
     */
    public String getDescription() {
        // Only the getter substitutes ""; the field itself stays null, and writeToParcel writes
        // the raw field, so a null description is still null after a parcel round trip.
        return description == null ? "" : description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public Long getDuration() {
        return duration;
    }

    public void setDuration(Long duration) {
        this.duration = duration;
    }

    public Integer getWidth() {
        return width;
    }

    public void setWidth(Integer width) {
        this.width = width;
    }

    public Integer getHeight() {
        return height;
    }

    public void setHeight(Integer height) {
        this.height = height;
    }

    public Integer getIsPublished() {
        return isPublished;
    }

    public void setIsPublished(Integer isPublished) {
        this.isPublished = isPublished;
    }

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public Date getSavedOn() {
        return savedOn;
    }

    public void setSavedOn(Date savedOn) {
        this.savedOn = savedOn;
    }

    public RecordingVisibility getVisibility() {
        return visibility;
    }

    public void setVisibility(RecordingVisibility visibility) {
        this.visibility = visibility;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public Category getCategory() {
        return category;
    }

    public void setCategory(Category category) {
        this.category = category;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getUserFirstName() {
        return userFirstName;
    }

    public void setUserFirstName(String userFirstName) {
        this.userFirstName = userFirstName;
    }

    public String getUserLastName() {
        return userLastName;
    }

    public void setUserLastName(String userLastName) {
        this.userLastName = userLastName;
    }

    public String getUserEmail() {
        return userEmail;
    }

    public void setUserEmail(String userEmail) {
        this.userEmail = userEmail;
    }

    public Integer getIsSyncedWithServer() {
        return isSyncedWithServer;
    }

    public void setIsSyncedWithServer(Integer isSyncedWithServer) {
        this.isSyncedWithServer = isSyncedWithServer;
    }

    public Integer getIsExternalRecording() {
        return isExternalRecording;
    }

    public void setIsExternalRecording(Integer isExternalRecording) {
        this.isExternalRecording = isExternalRecording;
    }

    @Override
    public int describeContents() {
        // Returning 0 declares that the parcel holds no special objects such as file descriptors.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // Any field may be null. The write order must match the Parcel constructor.
        dest.writeValue(id);
        dest.writeString(title);
        dest.writeString(description);
        dest.writeValue(duration);
        dest.writeValue(width);
        dest.writeValue(height);
        dest.writeValue(isPublished);
        dest.writeString(uuid);
        // A Date is not written directly: it goes out as its epoch milliseconds, and a null date
        // is written as null. For example, a Date of 1000 ms is written as 1000L, and the
        // constructor rebuilds it as new Date(1000).
        dest.writeValue(savedOn == null ? null : savedOn.getTime());
        // writeParcelable needs RecordingVisibility and Category to be Parcelable; each is rebuilt
        // by its own CREATOR, found through its class loader at 474 and 476.
        dest.writeParcelable(visibility, flags);
        dest.writeString(password);
        dest.writeParcelable(category, flags);
        dest.writeValue(userId);
        dest.writeString(userFirstName);
        dest.writeString(userLastName);
        dest.writeString(userEmail);
        dest.writeValue(isSyncedWithServer);
        dest.writeValue(isExternalRecording);
    }

    /**
     * The platform looks up this static field by name to recreate instances from a Parcel.
     * newArray only allocates, so every slot starts as null.
     */
    public static final Parcelable.Creator<RecordingMeta> CREATOR = new Parcelable.Creator<RecordingMeta>() {
        @Override
        public RecordingMeta createFromParcel(Parcel source) {
            return new RecordingMeta(source);
        }

        @Override
        public RecordingMeta[] newArray(int size) {
            return new RecordingMeta[size];
        }
    };

    public RecordingMeta(Parcel read) {
        // readValue returns the boxed type that writeValue stored, or null. If the reads drift out
        // of step with the writes, these casts throw ClassCastException or put values into the
        // wrong fields.
        id = (Integer) read.readValue(Integer.class.getClassLoader());
        title = read.readString();
        description = read.readString();
        duration = (Long) read.readValue(Long.class.getClassLoader());
        width = (Integer) read.readValue(Integer.class.getClassLoader());
        height = (Integer) read.readValue(Integer.class.getClassLoader());
        // A null isPublished that was written comes back as null here, not as the field's default
        // of 1.
        isPublished = (Integer) read.readValue(Integer.class.getClassLoader());
        uuid = read.readString();
        // This is the inverse of the conversion at 439: a null long leaves savedOn null instead of
        // creating a Date at epoch zero.
        Long savedOnTime = (Long) read.readValue(Long.class.getClassLoader());
        savedOn = savedOnTime == null ? null : new Date(savedOnTime);
        visibility = read.readParcelable(RecordingVisibility.class.getClassLoader());
        password = read.readString();
        category = read.readParcelable(Category.class.getClassLoader());
        userId = (Integer) read.readValue(Integer.class.getClassLoader());
        userFirstName = read.readString();
        userLastName = read.readString();
        userEmail = read.readString();
        isSyncedWithServer = (Integer) read.readValue(Integer.class.getClassLoader());
        // This is the last read, matching the last write at 448. A new field must be added at the
        // same position in both writeToParcel and this constructor.
        isExternalRecording = (Integer) read.readValue(Integer.class.getClassLoader());
    }
}
