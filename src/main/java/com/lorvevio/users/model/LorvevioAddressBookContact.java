package com.lorvevio.users.model;

import com.google.gson.annotations.SerializedName;

/**
 * A contact of a device's address book, known by its phone number; an uploaded contact marked
 * destroy is removed from the stored book.
 */
public class LorvevioAddressBookContact {

    /**
     * Only phone and name are JSON keys. Because destroy is transient, Gson leaves it out.
     */
    @SerializedName("phone")
    private String phone;

    @SerializedName("name")
    private String name;

    private transient boolean destroy;

    public boolean getIsDestroy() {
        return destroy;
    }

    public String getName() {
        return name;
    }

    public String getPhone() {
        return phone;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
