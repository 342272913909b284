/*
 * Declares the in-meeting API that the engine's getInMeetingService hands out after login. It
 * exposes sub-controllers for audio, video, data, sharing, chat and recording, renders RTC video
 * into SurfaceViews, and reads or changes meeting settings, roles and user states. Setters and
 * host actions return int codes, while reads return the current value. Events reach
 * IInMeetingServiceListener objects registered with addListener, and the engine calls cleanMeeting
 * on logout before it drops the instance.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.view.SurfaceView;

import java.util.List;

public interface IInMeetingService {
    /**
     * 添加事件监听
     *
     * @param listener
     */
    void addListener(IInMeetingServiceListener listener);

    void removeListener(IInMeetingServiceListener listener);

    /**
     * 音频功能实现类
     *
     * @return
     */
    IInMeetingAudioController getInMeetingAudioController();

    /**
     * 视频功能实现类
     *
     * @return
     */
    IInMeetingVideoController getInMeetingVideoController();


    /**
     * 会议信息存储实现类
     *
     * @return
     */
    IInMeetingOTDataController getInMeetingOTDataController();

    /**
     * 分享功能实现类
     *
     * @return
     */
    IInMeetingShareController getInMeetingShareController();

    /**
     * 聊天功能实现类
     *
     * @return
     */
    IInMeetingChatController getInMeetingChatController();

    /**
     * 会议录制类
     *
     * @return
     */
    IInMeetingRecordingController getInMeetingRecordingController();

    // 准备RTC视频流
    boolean prepareRtcVideo(SurfaceView view, String userid);
    /**
     * Same as the two-argument form but also passes a width and height; removeRtcVideo takes the
     * same view and userid pair.
     */
    boolean prepareRtcVideo(SurfaceView view, String userid, int width, int height);

    void removeRtcVideo(SurfaceView view, String userid);

    /**
     * 连接会议
     */
    void connect();

    /**
     * muteAll and unMuteAll act on the whole meeting; the matching listener events are
     * onMeetingMuteAll and onMeetingUnMuteAll.
     */
    int muteAll();

    int unMuteAll();

    /**
     * userId获取用户信息
     *
     * @return
     */
    com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo getUserInfoById(String userId);

    /**
     * agoraUserId获取用户信息
     *
     * @param agoraUserId
     * @return
     */
    com.evdedex.meeting.agroameetinglibrary.InMeetingUserInfo getUserInfoByAgoraUserId(long agoraUserId);

    /**
     * 获取会议用户数量
     *
     * @return
     */
    long getInMeetingUserCount();

    /**
     * 获取会议用户Id数据
     *
     * @return
     */
    List<String> getInMeetingUserList();

    /**
     * 主持人让成功退会或者踢出会议
     *
     * @return
     */
    int forceLeaveUser(String userId, boolean isKick);

    /**
     * 获取会议id, 包含short id和long id, 用于辨别是否在会议中
     *
     * @return 会议ID
     */
    String getCurrentMeetingID();

    /**
     * 获取共享会议channelID
     *
     * @return
     */
    String getCurrentChannelID();

    /**
     * @return myUserId
     */
    String getMyUserID();

    /**
     * 会议设置
     *
     * @return
     */

    boolean allowChangeName();

    /**
     * @param allowChangeName
     */
    int setAllowChangeName(boolean allowChangeName);

    /**
     * @return 获取锁定会议的状态
     */
    boolean isLockMeeting();

    /**
     * @param isLockMeeting
     * @return 动态设置isLockMeeting, true:设置会议 主持人及联合主持人可进出的房间, false:设置会议 参会人员可进出的房间
     */
    int setLockMeeting(boolean isLockMeeting);

    /**
     * Each allow or is read below is paired with a setter that returns an int code, for raise
     * hand, camera, mute on entry and microphone.
     */
    boolean allowRaiseHand();

    int setAllowRaiseHand(boolean allowRaiseHand);

    boolean allowCamera();

    boolean isMuteAttendeesUponEntry();

    int setMuteAttendeesUponEntry(boolean muteAttendeesUponEntry);

    int setAllowCamera(boolean allowCamera);

    boolean allowMicrophone();

    int setAllowMicrophone(boolean open);

    String getMeetingTitle();

    /**
     * 会议角色
     */

    /**
     * 获取联合主持人
     *
     * @return
     */
    List<String> getInMeetingCoHostList();

    /**
     * Apply and recall send or withdraw the local user's request to open the camera or microphone;
     * isApplyOpenCamera and isApplyOpenMicrophone report whether such a request is outstanding.
     */
    void applyOpenCamera();

    void applyOpenMicrophone();

    /**
     * 收回请求操作权限,
     */
    void recallOpenCamera();

    void recallOpenMicrophone();

    boolean isApplyOpenCamera();

    boolean isApplyOpenMicrophone();

    /**
     * 获取申请麦克风权限的列表
     * @return
     */
    List<String> getApplyOpenMicrophoneList();

    /**
     * 获取申请摄像机权限的列表
     * @return
     */
    List<String> getApplyOpenCameraList();

    /**
     * Host answers to the requests listed by getApplyOpenCameraList and
     * getApplyOpenMicrophoneList, each addressed by user ID.
     */
    int agreeApplyOpenCamera(String userId);

    int agreeApplyOpenMicrophone(String userId);

    int refuseApplyOpenMicrophone(String userId);

    int refuseApplyOpenCamera(String userId);

    /**
     * 我的个人信息
     *
     * @return
     */
    InMeetingUserInfo getCurrentUserInfo();

    int raiseHand(boolean isRaiseHand);

    /**
     * 设置自己的reserved字段，并发送通知给其他用户。
     *
     * @param reservedInfo
     */
    void changeReserved(String reservedInfo);

    /**
     * 设置自己的nickname，并发送通知给其他用户。
     *
     * @param nickName
     * @return
     */
    int changeNickName(String nickName);

    int changeAvatar(String avatar);

    /**
     * The ByHost methods act on another user by user ID, while changeNickName and changeAvatar act
     * on the local user.
     */
    int changeNickNameByHost(String userId, String nickName);

    int offRaiseHandByHost(String userId);

    int setOpenMicrophoneByHost(boolean open, String userId);

    int setOpenCameraByHost(boolean open, String userId);

    int setActingHostByHost(String userId);

    int unActingHostByHost(String userId);

    int setCoHostByHost(String userId);

    int unCoHostByHost(String userId);

    /**
     * isHost, isActingHost, isCoHost and isOriginHost are separate checks; acting-host and co-host
     * roles are assigned through the ByHost methods above.
     */
    boolean isHost();

    boolean isActingHost();

    boolean isCoHost();

    boolean isOriginHost();

    /**
     * Called by the engine's logout after RTC is stopped and MeetingClient's session is cleared,
     * just before the instance is dropped.
     */
    void cleanMeeting();

    /**
       获取会议开关是否被打开, @(see setMeetingExtattrInfo:) 这个方法设置的first-level Key
     */
    boolean getValueFromMeetingExtattrInfoTag(String tag);

    /**
     * zoom 会议回调
     * String ExtattrInfoTagRecord = @"record";
     * String ExtattrInfoTagChat = @"chat";
     * <p>
     * 修改会议 扩展属性的接口， zoom 默认参数，互动能力(打开录制、打开聊天)
     */
    int setMeetingExtattrInfoValue(String key, boolean value);
}
