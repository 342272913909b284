/*
 * Defines every callback the in-meeting service raises: connection state, user joins and leaves,
 * per-user device, name, avatar and hand changes, meeting permission changes, camera and
 * microphone request flows, host role changes, leaving and ending, speaking volume, video frames,
 * and RTC statistics and errors. Most state values arrive as strings, while codes, volumes and
 * qualities are numbers. Implementations must provide every method, so events they ignore need
 * empty bodies.
 */
package com.evdedex.meeting.agroameetinglibrary;

import listener.BaseListener;

import io.agora.base.VideoFrame;
import io.agora.rtc2.IRtcEngineEventHandler;

public interface IInMeetingServiceListener extends BaseListener {

    /**
     * 以下是连接相关
     */
    void onMeetingConnectSuccess();

    void onMeetingConnectFailure(int errorcode);

    /**
     * 以下是用户加入相关
     */


    // MARK: - 接收到事件监听函数

    // 收到其他未在groupID加入成员通知
    void onMeetingUserJoin(String userID);

    // 收到加入groupID成员通知
    void onMeetingMySelfJoin(String userID);

    // 收到用户走吧通知
    void onMeetingOtherUserLeave(String userID);

    // 是否需要通知其他数据更新, 如果业务上需要处理数据更新才需要用, 否则多余事件可以不监听,
    // 这样获取用户数据有两种方式, 1. AMLISTENER 做一次本地缓存, 第二种不用本地缓存, 直接调用AMMessageCenter接口获取
    void onMeetingUserLoadData(String timeStamp);

    /**
     * Paired with onMeetingUserLoadData; both pass only a timestamp string, not the changed data,
     * so listeners fetch the current data themselves.
     */
    void onMeetingUserRemoveData(String timeStamp);

    /**
     * status is a string rather than a boolean, as in the camera callback below.
     */
    void onMeetingUserMicrophoneChange(String userID, String groupID, String status);

    // 视频音频事件更改通知
    void onMeetingUserCameraChange(String userID, String groupID, String status);

    // 用户昵称更改通知
    void onMeetingUserNickNameChange(String userID, String groupID, String nickName);

    // 用户头像更改通知
    void onMeetingUserAvatarChange(String userID, String groupID, String avatar);

    // 用户reserved 通知
    void onMeetingUserReservedChange(String userID, String reserved);

    // 手举
    void onMeetingUserRaiseHandChange(String userID, String raiser);

    // 收到更改摄像机权限通知
    void onMeetingPermissionCameraChange(String allowCamera);

    // 收到更改麦克风权限通知
    void onMeetingPermissionMicrophoneChange(String allowMicrophone);

    // 收到更改手举权限通知
    void onMeetingPermissionRaiseHandChange(String allowRaiseHand);

    // 入会静音
    void onMeetingPermissionMuteAttendeesUponEntryChange(String muteAttendeesUponEntry);

    // 锁会议
    void onMeetingLockMeetingChange(String lock);

    // 名字更改权限
    void onMeetingPermissionNickNameChange(String allowChangeName);

    // 询问打开摄像机权限
    void onAskPermissionOpenCamera();

    // 询问打开麦克风权限
    void onAskPermissionOpenMicrophone();

    // 询问打开麦克风和摄像机权限
    void onAskPermissionOpenMicrophoneAndCamera();

    // 主持人打开摄像机请求
    void onAskOpenCamera();

    // 主持人打开麦克风请求
    void onAskOpenMicrophone();

    /**
     * 元数据通信
     */


    // open:true, otherUserID:@""
    // open:false, otherUserID:@"userID"
    void onMeetingAddCameraRequest(String cameraUserID);

    /**
     * Microphone counterpart of onMeetingAddCameraRequest, carrying a user ID.
     */
    void onMeetingAddMicrophoneRequest(String microphoneUserID);

    // open:true, otherUserID:@"userID"
    // open:false, otherUserID:@""
    void onMeetingDeleteMicrophoneRequest(String microphoneUserID);

    // open:true, otherUserID:@"userID"
    // open:false, otherUserID:@""
    void onMeetingDeleteCameraRequest(String cameraUserID);

    // 打开摄像机
    void onApplyOpenCameraResult(String finalCameraResult);

    // 打开麦克风
    void onApplyOpenMicrophoneResult(String finalMicrophoneResult);

    // 连接丢失
    void onLostConnect();

    // 重连成功
    void onReConnect();

    // 重新加载数据
    void onReLoadData();

    /**
     * 加入联合主持人
     *
     * @param userId
     * @param userName
     */
    void onMeetingAddCoHost(String userId, String userName);

    /**
     * Counterpart of onMeetingAddCoHost with the same user ID and name pair.
     */
    void onMeetingRemoveCoHost(String userId, String userName);

    /**
     * 切换代理人
     *
     * @param oldHostUid
     * @param newHostUid
     */
    void onMeetingActingHostChange(String oldHostUid, String newHostUid, String operator);

    /**
     * Takes no arguments, unlike onMeetingLeaveByNetwork, which also passes a code and the join
     * parameters.
     */
    void onMeetingForceLeave();

    // @param code(IO.AGORA.rtc2.Constants.CONNECTION_CHANGED_BANNED_BY_SERVER = 8, CONNECTION_CHANGED_RENEW_TOKEN = 3, CONNECTION_CHANGED_KEEP_ALIVE_TIMEOUT = 10
    // @param code(AM_NETWORK_ERROR_CHANGED_KEEP_ALIVE_TIMEOUT = 10004, AM_NETWORK_ERROR_CONNECTION_CHANGED_BY_SERVER = 10005)
    // code  CONNECTION_CHANGED_KEEP_ALIVE_TIMEOUT = 10;
    // 自定义的AmNetworkErrorChangedKeepAliveTimeout = 10004;
    void onMeetingLeaveByNetwork(int code, AgoraMeetingJoinMeetingParams param);

    void onMeetingEnd();

    // MARK: - 收到事件监听函数
    void onMeetingMyselfSpeak(long volume);

    /**
     * Passes a long and a string ID, while onMeetingMyselfSpeak passes a volume, so the long means
     * different things in the two callbacks.
     */
    void onMeetingOtherUserSpeak(long userID, String agoraUserID);

    void onMeetingMuteAll();

    void onMeetingUnMuteAll();

    /**
     * Remote frames are tagged with an agora user ID string, while local frames go to
     * onMySelfVideoFrame without one.
     */
    void onUserVideoFrame(VideoFrame frame, String agoraUserID);
    void onMySelfVideoFrame(VideoFrame frame);


    /**
     * txQuality and rxQuality are separate send and receive ratings for the user named by uid.
     */
    void onNetworkQuality(String uid, int txQuality, int rxQuality);

    /// 自己发送给rtc 的数据
    void onRtcStats(IRtcEngineEventHandler.RtcStats stats);

    /**
     * 主持人更改"record"字段的权限，录制权限更改
     * 字段 为zoom的那个字段
     * zoom extattrinfo key参照这个字段
     * String ExtattrInfoTagRecord = @record;
     * 我们这边需要修改,只要统一就行
     * @param tag
     */

    void onMeetingExtattrPermissionChange(String uid, String tag, String tag_value);

    void onRTCDidOccurError(int errorCode);

    /**
     * Webinar 需要用到的事件
     */
    void onVideoSubscribeStateChanged(String channel, int oldState, int newState);
    /**
     * Webinar events report RTC-level changes: subscribe state moves from oldState to newState on
     * a channel, a join timeout carries no arguments, and first-decoded video names the user.
     */
    void onJoinChannelTimeout();
    void onFirstVideoDecoded(String userId);
}
