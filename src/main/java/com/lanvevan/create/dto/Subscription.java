/*
 * Carries a user's subscription state: whether it is active, when it expires, its period, and the
 * payment processor and processor id behind it. It is Parcelable, and writeToParcel and the Parcel
 * constructor share one field order, with the Boolean sent as a byte and the Date sent as epoch
 * milliseconds.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

import java.util.Date;

public class Subscription implements Parcelable {

    Integer userId;
    Boolean active;
    Date expiresBy;
    String subscriptionPeriod;

    String paymentProcessor;
    String paymentProcessorID;

    public Subscription() {
    }

    public Subscription(Integer userId, Boolean active, Date expiresBy, String subscriptionPeriod, String paymentProcessor, String paymentProcessorID) {
        this.userId = userId;
        this.active = active;
        this.expiresBy = expiresBy;
        this.subscriptionPeriod = subscriptionPeriod;
        this.paymentProcessor = paymentProcessor;
        this.paymentProcessorID = paymentProcessorID;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public Boolean getActive() {
        return active;
    }

    public void setActive(Boolean active) {
        this.active = active;
    }

    public Date getExpiresBy() {
        return expiresBy;
    }

    public void setExpiresBy(Date expiresBy) {
        this.expiresBy = expiresBy;
    }

    public String getSubscriptionPeriod() {
        return subscriptionPeriod;
    }

    public void setSubscriptionPeriod(String subscriptionPeriod) {
        this.subscriptionPeriod = subscriptionPeriod;
    }

    public String getPaymentProcessor() {
        return paymentProcessor;
    }

    public void setPaymentProcessor(String paymentProcessor) {
        this.paymentProcessor = paymentProcessor;
    }

    public String getPaymentProcessorID() {
        return paymentProcessorID;
    }

    public void setPaymentProcessorID(String paymentProcessorID) {
        this.paymentProcessorID = paymentProcessorID;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {

        // userId is unboxed to an int, so it must be non-null.
        dest.writeInt(userId);
        // Writes true as 1 and false as 0, and the reader treats any nonzero byte as true; active
        // must be non-null because it is unboxed.
        dest.writeByte((byte) (active ? 1 : 0));
        // Stores the Date as milliseconds since the epoch, so expiresBy must be non-null; a Date
        // of 1000 ms reads back as new Date(1000).
        dest.writeLong(expiresBy.getTime());
        dest.writeString(subscriptionPeriod);

        dest.writeString(paymentProcessor);
        dest.writeString(paymentProcessorID);

    }

    @Override
    public int describeContents() {
        return 0;
    }


    public static final Parcelable.Creator<Subscription> CREATOR = new Parcelable.Creator<Subscription>() {
        @Override
        public Subscription createFromParcel(Parcel source) {
            return new Subscription(source);
        }

        @Override
        public Subscription[] newArray(int size) {
            return new Subscription[size];
        }
    };

    /**
     * userId, active and expiresBy always come back non-null, since each is rebuilt from a
     * primitive.
     */
    public Subscription(Parcel read) {
        userId = read.readInt();
        active = read.readByte() != 0;
        expiresBy = new Date(read.readLong());
        subscriptionPeriod = read.readString();

        paymentProcessor = read.readString();
        paymentProcessorID = read.readString();

    }

}
