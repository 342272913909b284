/*
 * Declares the scheduling operations that run outside a live session: create, update, delete,
 * cancel, fetch one meeting, list meetings and search users. Every call returns void and delivers
 * its outcome to a listener whose first two arguments are always a result code and an info string
 * explaining that code. The listener types differ only in their extra payload: the new room id and
 * name, a single AMMeetingInfo, a List of them, or the Gson JsonObject of a user search. Delete,
 * cancel and info identify the meeting by roomUuid, while the other calls take parameter objects.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingInfo;
import com.google.gson.JsonObject;

import java.util.List;

/**
 * Delete and cancel share the same signature and listener type, so the compiler cannot catch a
 * call to the wrong one, and nothing here states how they differ. Search results come back as an
 * unparsed JsonObject, so callers must read the fields they need out of it themselves.
 */
public interface IPreMeetingService {
    /**
     * 会议操作完成时的回调
     */
    interface IPreMeetingServiceListener {
        /**
         * 完成时的回调
         * @param code 结果码
         * @param info 请参考code的说明
         */
        void onReceive(int code, String info);
    }
    /**
     * 创建会议完成时的回调
     */
    interface IPreMeetingServiceCreateMeetingListener {
        /**
         * 完成时的回调
         * @param code 结果码
         * @param info 请参考code的解释
         * @param paasRoomId 会议号,
         * @param roomName 会议主题
         */
        void onReceive(int code, String info, String paasRoomId, String roomName);
    }
    /**
     * 多会议信息拉取完成回调
     */
    interface IPreMeetingServiceListMeetingListener {
        /**
         * 完成时的回调
         * @param code 结果码
         * @param info 请参考code的解释
         * @param meetings 会议信息
         */
        void onReceive(int code, String info, List<AMMeetingInfo> meetings);
    }
    /**
     * 会议信息拉取完成回调
     */
    interface IPreMeetingServiceInfoMeetingListener {
        /**
         * 完成时的回调
         * @param code 结果码
         * @param info 请参考code的解释
         * @param meetingInfo 会议信息
         */
        void onReceive(int code, String info, AMMeetingInfo meetingInfo);
    }
    /**
     * 搜索用户信息回调
     */
    interface IPreMeetingServiceUserSearchListener {
        /**
         * 完成时的回调
         * @param code 结果码
         * @param info 请参考code的解释
         * @param searchInfo 搜索结果
         */
        void onReceive(int code, String info, JsonObject searchInfo);
    }

    /**
     * 创建会议接口
     * @param params AgoraMeetingCreateMeetingParams:创建会议时的参数集合
     * @param listener IPreMeetingServiceCreateMeetingListener:创建后的完成回调
     */
    void createMeeting(AgoraMeetingCreateMeetingParams params, IPreMeetingServiceCreateMeetingListener listener);

    /**
     * 修改会议接口
     * @param params AgoraMeetingUpdateMeetingParams
     * @param listener IPreMeetingServiceListener
     */
    void updateMeeting(AgoraMeetingUpdateMeetingParams params, IPreMeetingServiceListener listener);

    /**
     * 删除会议接口
     * @param roomUuid 会议ID
     * @param listener IPreMeetingServiceListener
     */
    void deleteMeeting(String roomUuid, IPreMeetingServiceListener listener);

    /**
     * 取消会议接口
     * @param roomUuid 会议ID
     * @param listener IPreMeetingServiceListener
     */
    void cancelMeeting(String roomUuid, IPreMeetingServiceListener listener);

    /**
     * 会议信息获取接口
     * @param roomUuid 会议ID
     * @param listener IPreMeetingServiceInfoMeetingListener
     */
    void infoMeeting(String roomUuid, IPreMeetingServiceInfoMeetingListener listener);

    /**
     * 会议列表获取接口
     * @param params AgoraMeetingListMeetingParams
     * @param listener IPreMeetingServiceListMeetingListener
     */
    void listMeeting(AgoraMeetingListMeetingParams params, IPreMeetingServiceListMeetingListener listener);

    /**
     * 用户搜索接口
     * @param params AgoraUserSearchParams
     * @param listener IPreMeetingServiceUserSearchListener
     */
    void userSearch(AgoraUserSearchParams params, IPreMeetingServiceUserSearchListener listener);

}
