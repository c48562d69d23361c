/*
 * Describes a user account: its id, provider type, a provider-specific unique id, email and name
 * fields, a free-form attributes string, a removal flag, two timestamps and a version number. It
 * is Parcelable, and writeToParcel and the Parcel constructor share one field order. prePersist
 * and preUpdate set the timestamps, and prePersist also sets the removal flag to false.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class SystemAccountParcelable implements Parcelable {

    private Long id;

    private SystemAccountTypeParcelable systemAccountType;

    private String systemUniqueId;

    private String email;
    private String firstName;
    private String lastName;
    private String attributes;

    private Boolean isRemoved;
    private Date createTime;
    private Date modificationTime;
    private Integer version;

    public SystemAccountParcelable() {
    }

    /**
     * Sets only the account type; id, isRemoved, both dates and version stay null, and
     * writeToParcel needs all of them set.
     */
    public SystemAccountParcelable(SystemAccountTypeParcelable systemAccountType) {
        this.setSystemAccountType(systemAccountType);
    }

    public Long getId() {
        return id;
    }

    public void setId(Long id) {
        this.id = id;
    }

    public SystemAccountTypeParcelable getSystemAccountType() {
        return systemAccountType;
    }

    public void setSystemAccountType(SystemAccountTypeParcelable systemAccountType) {
        this.systemAccountType = systemAccountType;
    }

    public String getSystemUniqueId() {
        return systemUniqueId;
    }

    public void setSystemUniqueId(String systemUniqueId) {
        this.systemUniqueId = systemUniqueId;
    }

    public String getEmail() {
        return email;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public String getFirstName() {
        return firstName;
    }

    public void setFirstName(String firstName) {
        this.firstName = firstName;
    }

    public String getLastName() {
        return lastName;
    }

    public void setLastName(String lastName) {
        this.lastName = lastName;
    }

    /**
     * First and last name joined by a space. A missing part is left out.
     */
    public String getName() {
        // Starts as an empty string so a null first name still allows appending; trim drops the
        // leading space when only the last name exists, so null and "X" give "X", and two nulls
        // give an empty string.
        String name = "";
        if (firstName != null)
            name = firstName;
        if (lastName != null)
            name += " " + lastName;
        return name.trim();
    }

    public Boolean getRemoved() {
        return isRemoved;
    }

    public void setRemoved(Boolean removed) {
        isRemoved = removed;
    }

    public String getAttributes() {
        return attributes;
    }

    public void setAttributes(String attributes) {
        this.attributes = attributes;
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

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, isRemoved, createTime, modificationTime and version are unboxed or dereferenced
        // here, so all must be non-null; prePersist fills in both dates and isRemoved.
        dest.writeLong(id);
        // writeParcelable also records the class, so readParcelable can rebuild the value with the
        // given class loader; a null type reads back as null.
        dest.writeParcelable(systemAccountType, flags);
        dest.writeString(systemUniqueId);
        dest.writeString(email);
        dest.writeString(firstName);
        dest.writeString(lastName);
        dest.writeString(attributes);

        // Encodes true as 1 and false as 0; the reader maps any nonzero byte to true.
        dest.writeByte((byte) (isRemoved ? 1 : 0));
        dest.writeLong(createTime.getTime());
        dest.writeLong(modificationTime.getTime());
        dest.writeInt(version);
    }

    public static final Creator<SystemAccountParcelable> CREATOR = new Creator<SystemAccountParcelable>() {
        @Override
        public SystemAccountParcelable createFromParcel(Parcel source) {
            return new SystemAccountParcelable(source);
        }

        @Override
        public SystemAccountParcelable[] newArray(int size) {
            return new SystemAccountParcelable[size];
        }
    };

    /**
     * Reads in the same order writeToParcel writes, and builds both dates as new Date objects from
     * their millisecond values.
     */
    public SystemAccountParcelable(Parcel read) {
        this.id = read.readLong();
        this.systemAccountType = read.readParcelable(SystemAccountTypeParcelable.class.getClassLoader());
        this.systemUniqueId = read.readString();
        this.email = read.readString();
        this.firstName = read.readString();
        this.lastName = read.readString();
        this.attributes = read.readString();

        this.isRemoved = read.readByte() != 0;
        this.createTime = new Date(read.readLong());
        this.modificationTime = new Date(read.readLong());
        this.version = read.readInt();

    }

    /**
     * Sets only the modification time to now and leaves createTime unchanged.
     */
    public void preUpdate() {
        this.setModificationTime(new Date());
    }

    public void prePersist() {
        // Uses one Date object for both timestamps, so create and modification times are equal on
        // a new record and both fields refer to the same instance.
        Date now = new Date();
        this.setCreateTime(now);
        this.setModificationTime(now);
        this.setRemoved(false);
    }


}
