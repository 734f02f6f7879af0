/*
 * Holds one account read from another app's provider. It has only setters, so Gson reads the
 * private fields directly when it writes the account to JSON. With no @SerializedName on any
 * field, each JSON key is the field's own name.
 */
package com.solvevia.vietidsdk.entities;

/**
 * An account shared by another app's provider; Gson writes a list of them to the login page.
 */
public class UserSync {
    private int id;
    private String uuid;
    private String name;
    private String avatar;
    private String phone;
    private String email;
    /**
     * Gson writes this under the key createAt, not under the provider column's name.
     */
    private String createAt;
    private String updateAt;

    public void setId(int id) {
        this.id = id;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    public void setName(String name) {
        this.name = name;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }

    public void setEmail(String email) {
        this.email = email;
    }

    public void setCreateAt(String createAt) {
        this.createAt = createAt;
    }

    public void setUpdateAt(String updateAt) {
        this.updateAt = updateAt;
    }
}
