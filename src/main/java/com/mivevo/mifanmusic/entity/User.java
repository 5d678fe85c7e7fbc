/*
 * Holds a user's profile as Gson-mapped fields; each @SerializedName fixes the exact JSON key, so
 * the Java field names can change without changing the wire format.
 */
package com.mivevo.mifanmusic.entity;

import com.google.gson.annotations.SerializedName;

public class User {
    /**
     * Id and ShopId are primitive ints, so JSON lacking either key leaves the field at 0, which
     * cannot be told apart from a real 0.
     */
    @SerializedName("Id")
    private int id;
    /**
     * The String fields stay null when their key is absent from the JSON, so callers should check
     * them before use.
     */
    @SerializedName("Login_Name")
    private String login_Name;
    @SerializedName("Nick_Name")
    private String nick_Name;
    @SerializedName("Phone_Number")
    private String phone_Number;
    @SerializedName("Head_Image_Url")
    private String head_Image_Url;
    @SerializedName("Real_Name")
    private String real_Name;
    @SerializedName("ShopId")
    private int shopId;

    public int getId() {
        return id;
    }

    public void setId(int id) {
        this.id = id;
    }

    public String getLogin_Name() {
        return login_Name;
    }

    public void setLogin_Name(String login_Name) {
        this.login_Name = login_Name;
    }

    public String getNick_Name() {
        return nick_Name;
    }

    public void setNick_Name(String nick_Name) {
        this.nick_Name = nick_Name;
    }

    public String getPhone_Number() {
        return phone_Number;
    }

    public void setPhone_Number(String phone_Number) {
        this.phone_Number = phone_Number;
    }

    public String getHead_Image_Url() {
        return head_Image_Url;
    }

    public void setHead_Image_Url(String head_Image_Url) {
        this.head_Image_Url = head_Image_Url;
    }

    public String getReal_Name() {
        return real_Name;
    }

    public void setReal_Name(String real_Name) {
        this.real_Name = real_Name;
    }

    public int getShopId() {
        return shopId;
    }

    public void setShopId(int shopId) {
        this.shopId = shopId;
    }
}
