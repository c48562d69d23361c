/*
 * Holds one in-app purchase record, with its product SKU, purchase flag, user, order and token,
 * and lets it be passed between Android components as a Parcelable. writeToParcel and the Parcel
 * constructor must agree on field order: id, SKU, flag, user, order, token, which is three ints
 * and three strings interleaved. An object can be built empty and filled through setters, or built
 * with the three-argument or six-argument constructor.
 */
package com.lanvevan.create.dto;

import android.os.Parcel;
import android.os.Parcelable;

public class InAppPurchase implements Parcelable {

    private Integer id;
    private String inAppProductSKU;
    private Integer isPurchased;
    private Integer userId;
    private String orderId;
    private String token;

    public InAppPurchase() {
    }

    /**
     * Leaves userId, orderId and token null, so setUserId must be called before writeToParcel,
     * which unboxes userId to an int.
     */
    public InAppPurchase(Integer id, String inAppProductSKU, Integer isPurchased) {
        this.id = id;
        this.inAppProductSKU = inAppProductSKU;
        this.isPurchased = isPurchased;
    }

    public InAppPurchase(Integer id, String inAppProductSKU, Integer isPurchased, Integer userId, String orderId, String token) {
        this.id = id;
        this.inAppProductSKU = inAppProductSKU;
        this.isPurchased = isPurchased;
        this.userId = userId;
        this.orderId = orderId;
        this.token = token;
    }

    public Integer getId() {
        return id;
    }

    public void setId(Integer id) {
        this.id = id;
    }

    public String getInAppProductSKU() {
        return inAppProductSKU;
    }

    public void setInAppProductSKU(String inAppProductSKU) {
        this.inAppProductSKU = inAppProductSKU;
    }

    public Integer getIsPurchased() {
        return isPurchased;
    }

    public void setIsPurchased(Integer isPurchased) {
        this.isPurchased = isPurchased;
    }

    public Integer getUserId() {
        return userId;
    }

    public void setUserId(Integer userId) {
        this.userId = userId;
    }

    public String getOrderId() {
        return orderId;
    }

    public void setOrderId(String orderId) {
        this.orderId = orderId;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // id, isPurchased and userId are unboxed to ints here, so each must be non-null; the three
        // strings may be null and read back as null.
        dest.writeInt(id);
        dest.writeString(inAppProductSKU);
        dest.writeInt(isPurchased);
        dest.writeInt(userId);
        dest.writeString(orderId);
        dest.writeString(token);
    }

    public static final Parcelable.Creator<InAppPurchase> CREATOR = new Parcelable.Creator<InAppPurchase>() {
        @Override
        public InAppPurchase createFromParcel(Parcel source) {
            return new InAppPurchase(source);
        }

        @Override
        public InAppPurchase[] newArray(int size) {
            return new InAppPurchase[size];
        }
    };

    /**
     * Reads in exactly the order writeToParcel wrote, so changing only one side shifts every later
     * field; the boxed fields always come back non-null.
     */
    public InAppPurchase(Parcel read) {
        id = read.readInt();
        inAppProductSKU = read.readString();
        isPurchased = read.readInt();
        userId = read.readInt();
        orderId = read.readString();
        token = read.readString();
    }
}
