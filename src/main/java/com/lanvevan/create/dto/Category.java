package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

/**
 * Category kept on the device and carried inside a RecordingMeta. It is the server's category
 * (same fields, same JSON) made Parcelable, so a list of these also serves where a list of
 * entity.Category is expected. Every field may be null when parcelled.
 */
public class Category extends com.lanvevan.create.entity.Category implements Parcelable {

    public Category() {
    }

    public Category(Long id, String name, String slug, Boolean removed) {
        setId(id);
        setName(name);
        setSlug(slug);
        setRemoved(removed);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // The write order must match the Parcel constructor.
        dest.writeValue(getId());
        dest.writeString(getName());
        dest.writeString(getSlug());
        dest.writeValue(getRemoved());
        dest.writeValue(getCreateTime() == null ? null : getCreateTime().getTime());
        dest.writeValue(getModificationTime() == null ? null : getModificationTime().getTime());
        dest.writeValue(getVersion());
    }

    public static final Parcelable.Creator<Category> CREATOR = new Parcelable.Creator<Category>() {
        @Override
        public Category createFromParcel(Parcel source) {
            return new Category(source);
        }

        @Override
        public Category[] newArray(int size) {
            return new Category[size];
        }
    };

    public Category(Parcel read) {
        setId((Long) read.readValue(Long.class.getClassLoader()));
        setName(read.readString());
        setSlug(read.readString());
        setRemoved((Boolean) read.readValue(Boolean.class.getClassLoader()));
        Long createTime = (Long) read.readValue(Long.class.getClassLoader());
        setCreateTime(createTime == null ? null : new Date(createTime));
        Long modificationTime = (Long) read.readValue(Long.class.getClassLoader());
        setModificationTime(modificationTime == null ? null : new Date(modificationTime));
        setVersion((Integer) read.readValue(Integer.class.getClassLoader()));
    }
}
