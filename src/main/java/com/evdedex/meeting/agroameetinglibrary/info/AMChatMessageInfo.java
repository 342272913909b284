/*
 * One chat message: its sender's record (user id, nickname, avatar), the text, and the local id
 * its sender gave it, which finds it again when the server echoes it. The getters never return
 * null: an unset value reads as an empty string.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

public class AMChatMessageInfo extends AMMeetingUserInfo {
    private String localId;
    private String datavalue;

    public String getLocalId() {
        return localId == null ? "" : localId;
    }

    public void setLocalId(String localId) {
        this.localId = localId;
    }

    public String getDatavalue() {
        return datavalue == null ? "" : datavalue;
    }

    public void setDatavalue(String datavalue) {
        this.datavalue = datavalue;
    }
}
