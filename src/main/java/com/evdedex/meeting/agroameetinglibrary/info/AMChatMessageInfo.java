/*
 * One chat message: the sender's id, nickname and avatar, the text, and the local id its sender
 * gave it, which finds it again when the server echoes it. The getters never return null: an
 * unset value reads as an empty string.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMChatMessageInfo {
    private String localId;
    private String userid;
    private String nickname;
    private String avatar;
    private String datavalue;

    public String getLocalId() {
        return localId == null ? "" : localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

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

    public String getDatavalue() {
        return datavalue == null ? "" : datavalue;
    }

    public void setDatavalue(String datavalue) {
        this.datavalue = datavalue;
    }
}
