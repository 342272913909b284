/*
 * Extends the base meeting user record with live in-meeting state. It holds the user's Agora uid
 * and share uid, microphone, camera and raise-hand flags stored as "on"/"off" strings, and a
 * lazily created reason object. Role and request checks are not stored here; each call computes
 * them from the MeetingClient singleton against this user's id. Stream state is read from
 * RemoteStreamManager keyed by agoraUserId, so both singletons must be populated before those
 * methods are used.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingUserInfo;

import config.AppConfig;

import stream.RemoteStreamManager;

import meeting.session.MeetingClient;

import java.util.List;

/**
* 与会议相关的用户信息类，包含麦克风、摄像头、主持人身份等相关功能
*/
public class InMeetingUserInfo extends AMMeetingUserInfo {
    /**
     * Field initializers run before this body, so these assignments replace the nulls the
     * declarations leave; the getters still fall back to "off" if a setter later stores null.
     */
    public InMeetingUserInfo() {
        microphone = "off";
        raisehand = "off";
        camera = "off";
    }

    /**
     * Stays 0 until setAgoraUserId is called, and every stream lookup below uses it as the key.
     */
    private int agoraUserId = 0;
    private int agoraShareUserId = 0;
    private String reserved;
    private String microphone; //on麦克风已开启，off麦克风已关闭
    private String raisehand; //on已举手，off为未举手
    private String camera; //on-摄像头已打开, off-摄像头未打开

    // 保存用户未举手｜静音 操作的原因
    private InMeetingUserInfoReason reason = null;

    /**
     * Never returns null; an unset reserved value reads as an empty string.
     */
    public String getReserved() {
        if (this.reserved == null) {
            return "";
        } else {
            return this.reserved;
        }
    }

    public void setReserved(String reserved) {
        this.reserved = reserved;
    }

    public int getAgoraUserId() {
        return agoraUserId;
    }

    public void setAgoraUserId(int uid) {
        this.agoraUserId = uid;
    }

    public int getAgoraShareUserId() {
        return agoraShareUserId;
    }

    public void setAgoraShareUserId(int uid) {
        this.agoraShareUserId = uid;
    }

    public String getMicrophone() {
        if (this.microphone == null) {
            return "off";
        } else {
            return this.microphone;
        }
    }

    public void setMicrophone(String onOrOff) {
        this.microphone = onOrOff;
    }

    public String getRaisehand() {
        if (this.raisehand == null) {
            return "off";
        } else {
            return this.raisehand;
        }
    }

    public void setRaisehand(String onOrOff) {
        this.raisehand = onOrOff;
    }

    public String getCamera() {
        if (this.camera == null) {
            return "off";
        } else {
            return this.camera;
        }
    }

    public void setCamera(String onOff) {
        this.camera = onOff;
    }

    /**
     * 功能名称：是否为操作人
     * @return true：参会人是代理主持人或联席主持人，否则为false
     */
    public boolean isHost() {
        // An origin host counts here only if also acting host or co-host; isOriginHost is a
        // separate check.
        return isActingHost() || isCoHost();
    }

    /**
     * 功能名称：参会人是否正在申请打开摄像头
     * @return true-正在申请打开摄像头，false-没有申请打开摄像头
     */
    public boolean isApplyOpenCamera() {
        // Tests whether this user's id is among the keys MeetingClient holds under camera_request;
        // the microphone check below works the same way.
        List<String> requestKeys = MeetingClient.getInstance().getDataKeys("camera_request");
        String userId = this.getUserid();
        return requestKeys.contains(userId);
    }

    /**
     * 功能名称：参会人是否正在申请打开麦克风
     * @return true-正在申请打开麦克风，false-没有申请打开麦克风
     */
    public boolean isApplyOpenMicrophone() {
        List<String> requestKeys = MeetingClient.getInstance().getDataKeys("microphone_request");
        String userId = this.getUserid();
        return requestKeys.contains(userId);
    }

    /**
     * 功能名称：参会人是否为代理主持人
     * @return true-是代理主持人, false-不是代理主持人
     */
    public boolean isActingHost() {
        // The comparison ignores case; if MeetingClient reports no acting host,
        // equalsIgnoreCase(null) yields false.
        return this.getUserid().equalsIgnoreCase(MeetingClient.getInstance().getActingHost());
    }

    /**
     * 功能名称：参会人是否为联席主持人
     * @return true-是联席主持人, false-不是联席主持人
     */
    public boolean isCoHost() {
        return MeetingClient.getInstance().isCoHost(this.getUserid());
    }

    /**
     * 功能名称：参会人是否为原始主持人
     * @return true-是原始主持人, false-不是原始主持人
     */
    public boolean isOriginHost() {
        return this.getUserid().equalsIgnoreCase(MeetingClient.getInstance().getOriginHost());
    }

    /**
     * 功能名称：参会人是否为本人
     * @return true-是本人, false-不是本人
     */
    public boolean isMyself() {
        return this.getUserid().equalsIgnoreCase(AppConfig.getInstance().userId);
    }

    /**
     * 功能名称：获取用户未举手｜静音操作的原因，不存在时创建
     * @return 原因信息
     */
    public InMeetingUserInfoReason getReason() {
        // Lazy creation means callers never receive null; setReason(null) just makes the next call
        // build a fresh reason.
        if (reason == null) {
            reason = new InMeetingUserInfoReason();
        }
        return reason;
    }

    /**
     * 功能名称：设置用户未举手｜静音操作的原因
     * @param reason 原因信息
     */
    public void setReason(InMeetingUserInfoReason reason) {
        this.reason = reason;
    }

    /**
     * 功能名称：返回远端视频的订阅状态
     */
    public int getVideoSubscribeState() {
        // Looks the stream up on every call, so a user whose agoraUserId is still 0 is queried
        // under uid 0.
        return RemoteStreamManager.getInstance().getState(this.agoraUserId).subscribeState;
    }

    /**
     * 功能名称：返回远端视频流类型
     */
    public int getStreamType() {
        return RemoteStreamManager.getInstance().getState(this.agoraUserId).streamType;
    }

    /**
     * 功能名称：用户是否在RTC频道内
     */
    public boolean isInRtcChannel() {
        return RemoteStreamManager.getInstance().getState(this.agoraUserId).inRtcChannel;
    }
}
