/*
 * The meeting's current share: who shares, what ("screen" or "whiteboard"), and its size.
 */
package com.evdedex.meeting.agroameetinglibrary.info;

/**
 * Mutable holder filled through its setters; nothing checks the values, so width and height stay 0
 * until they are set.
 */
public class AMShareInfo {
    private String userid;
    private String type;
    private String name;
    private int width;
    private int height;
    private String windowid;

    /**
     * Only userid and type turn an unset value into an empty string, while name and windowid
     * return null when unset; RtcEngineHolder.removeVideo looks up the sharer by this id.
     */
    public String getUserid() {
        return userid == null ? "" : userid;
    }

    public void setUserid(String userid) {
        this.userid = userid;
    }

    public String getType() {
        return type == null ? "" : type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public int getWidth() {
        return width;
    }

    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public String getWindowid() {
        return windowid;
    }

    public void setWindowid(String windowid) {
        this.windowid = windowid;
    }
}
