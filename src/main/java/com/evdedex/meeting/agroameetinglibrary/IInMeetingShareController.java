/*
 * Declares the contract for content sharing inside a meeting, covering both screen capture and the
 * whiteboard, plus queries on who is sharing and what. Callers register an InMeetingShareListener
 * to receive start, join, failure, end, owner-change and per-frame events. They bind a SurfaceView
 * through one of the prepare methods, then start, update and finally stop the share. Start and
 * stop methods return an int error code, while prepare and update report success as a boolean.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.content.Context;
import android.view.SurfaceView;

import listener.BaseListener;

import io.agora.base.VideoFrame;
import io.agora.rtc2.ChannelMediaOptions;
import io.agora.rtc2.ScreenCaptureParameters;

public interface IInMeetingShareController {

    /**
     * 屏幕共享事件监听器接口
     */
    interface InMeetingShareListener extends BaseListener {
        /**
         * 本人发起共享屏幕成功
         */
        void onShareScreenStartByMySelf();
        /**
         * 参会成员加入共享屏幕
         */
        void onShareScreenJoinByUser();
        /**
         * 共享屏幕失败
         * @param code 错误码
         */
        void onShareScreenFailure(int code);
        /**
         * Called when a share ends; userId identifies the user the end event concerns.
         */
        void onShareScreenEnd(String userId);
        /**
         * Delivers individual VideoFrame objects, the Agora SDK's per-frame type, to the listener.
         */
        void onVideoFrame(VideoFrame videoFrame);

        /**
         * Signals that sharing moved from one user to another, carrying both user ids.
         */
        void onShareScreenChange(String fromUserId, String toUserId);
    }

    /**
     * Listeners are held until removeListener is called with the same instance, so each add should
     * be paired with a remove when its owner goes away.
     */
    void addListener(InMeetingShareListener listener);
    void removeListener(InMeetingShareListener listener);

    /**
     * 准备屏幕共享流和参数
     * @param screenSurfaceView 要展示屏幕共享的画布
     * @return true-成功，false-失败
     */
    boolean prepareShareScreenVideo(SurfaceView screenSurfaceView);

    /**
     * 移除屏幕共享
     * @param screenSurface 要移除的画布
     */
    void removeShareScreenVideo(SurfaceView screenSurface);

    /**
     * 准备屏幕共享流和参数
     * @return true-成功，false-失败
     */
    boolean prepareShareScreenVideo(SurfaceView shareScreenVideoView, int streamUid, int streamType);

    /**
     * 启动分享屏幕内容
     * @return 错误码
     */
    int startShareScreenContent(Context context, ScreenCaptureParameters screenCaptureParameters, ChannelMediaOptions mediaOptions);

    /**
     * 更新分享屏幕内容参数
     * @return true-成功，false-失败
     */
    boolean updateShareScreenContent(ScreenCaptureParameters screenCaptureParameters);

    /**
     * 更新分享数据采集流和数据发布策略
     * @return true-成功，false-失败
     */
    boolean updateChannelMediaOptions(ChannelMediaOptions mediaOptions);

    /**
     * 启动白板内容
     * @param context 上下文
     */
    int startShareWhiteBoardContent(Context context);

    /**
     * @return true-是放的人，false-不是放的人
     */
    boolean isShareMaster();

    /**
     * @return true-放的是白板，false-放的不是白板
     */
    boolean isShareWhiteBoard();

    /**
     * @return true-放的是屏幕，false-放的不是屏幕
     */
    boolean isShareScreen();

    /**
     * @return 获取分享人的userId
     */
    String shareScreenUserId();

    /**
     * @return true-有人放东西，false-没有人放东西
     */
    boolean isSharing();

    /**
     * Like the start methods, the stop methods report an int error code rather than a boolean.
     */
    int stopShareScreen();
    int stopShareWhiteBoard();
}
