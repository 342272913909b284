/*
 * The base record of a meeting member: user id, nickname and avatar. The getters never return
 * null: an unset value reads as an empty string.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMMeetingUserInfo {
    private String userid;
    private String nickname;
    private String avatar;

    public String getUserid() {
        return userid == null ? "" : userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getNickname() {
        return nickname == null ? "" : nickname;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    public String getAvatar() {
        return avatar == null ? "" : avatar;
    }

    public void setAvatar(String avatar) {
        this.avatar = avatar;
    }
}
