/*
 * Holds the member's profile: nickname, sex, birthday text, mobile, avatar and its file type, all
 * as strings with getters and setters. It can cross between screens in a Parcel. The Parcel
 * constructor and writeToParcel move the six strings in one fixed order and must change together.
 */
package com.ralmerex.chotel.bean;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 会员信息. Travels to the edit screens as the Parcelable extra "member".
 */
public class Member implements Parcelable {
    private String nickName;
    private String sex;
    private String birthday;//y-M-d
    private String mobile;
    private String avatar;//头像地址，上传时为Base64
    /**
     * Kept next to avatar; nothing here checks that the two match.
     */
    private String avatarFiletype;

    public Member() {
    }

    /**
     * The read order must equal the write order in writeToParcel, or each value lands in the wrong
     * field.
     */
    protected Member(Parcel in) {
        nickName = in.readString();
        sex = in.readString();
        birthday = in.readString();
        mobile = in.readString();
        avatar = in.readString();
        avatarFiletype = in.readString();
    }

    public static final Creator<Member> CREATOR = new Creator<Member>() {
        @Override
        public Member createFromParcel(Parcel in) {
            return new Member(in);
        }

        @Override
        public Member[] newArray(int size) {
            return new Member[size];
        }
    };

    @Override
    public int describeContents() {
        // Returns zero because none of the fields is a file descriptor.
        return 0;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(nickName);
        dest.writeString(sex);
        dest.writeString(birthday);
        dest.writeString(mobile);
        // The avatar may be a URL or a Base64 image, so this string can be large.
        dest.writeString(avatar);
        dest.writeString(avatarFiletype);
    }

    public String getNickName() {
        return nickName;
    }

    public void setNickName(String nickName) {
        this.nickName = nickName;
    }

    public String getSex() {
        return sex;
    }

    public void setSex(String sex) {
        this.sex = sex;
    }

    public String getBirthday() {
        return birthday;
    }

    public void setBirthday(String birthday) {
        this.birthday = birthday;
    }

    public String getMobile() {
        return mobile;
    }

    public void setMobile(String mobile) {
        this.mobile = mobile;
    }

    public String getAvatar() {
        return avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }

    public String getAvatarFiletype() {
        return avatarFiletype;
    }

    public void setAvatarFiletype(String avatarFiletype) {
        this.avatarFiletype = avatarFiletype;
    }
}
