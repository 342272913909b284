/*
 * Declares local media controls over the underlying Agora RtcEngine: camera preview binding and
 * render mode, camera switching, virtual background, beauty effect and audio processing dumps.
 * Feature toggles come as overloads sharing one name. The boolean-argument form switches the
 * feature and the no-argument form reports whether it is on.
 */
package com.evdedex.meeting.agroameetinglibrary;

import android.view.SurfaceView;

import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VirtualBackgroundSource;

public interface IRTCService {

    /**
     * 功能名称：获取底层rtc对象实例
     * @return rtc对象实例
     */
    RtcEngine getRtcEngine();

    /**
     * 功能名称：打开摄像头预览
     * @return 错误码
     */
    int startPreview();

    /**
     * 功能名称：绑定摄像头画布
     * @param localView 将要绑定的画布
     * @return true-成功，false-失败
     */
    boolean bindPreview(SurfaceView localView);

    /**
     * 功能名称：绑定摄像头画布，可指定uid
     * @param localView 将要绑定的画布
     * @param uid 当前参会人的agora-uid
     * @return true-成功，false-失败
     */
    boolean bindPreview(SurfaceView localView, int uid, int mode);

    /**
     * 功能名称：设定本地视频渲染模式
     */
    int setLocalRenderMode(int uid, int mode);

    /**
     * 功能名称：移除用户摄像头画布
     * @param view 被移除的画布
     */
    void removePreview(SurfaceView view);

    /**
     * 功能名称：摄像头预览结束
     */
    void stopPreview();

    /**
     * 功能名称：切换前后置摄像头
     * @return 错误码
     */
    int switchCamera();

    /**
     * 功能名称：开启/关闭虚拟背景
     * @param isOpen true-打开虚拟背景 false-关闭虚拟背景
     */
    void enableVirtualBackground(boolean isOpen);

    /**
     * 功能名称：返回当前是否开启虚拟背景
     * @return true-打开虚拟背景，false-关闭虚拟背景
     */
    boolean enableVirtualBackground();


    /**
     * This overload also takes a VirtualBackgroundSource; getVirtualBackgroundSource is its
     * read-side counterpart.
     */
    void enableVirtualBackground(boolean isOpen, VirtualBackgroundSource virtualBackgroundSource);

    VirtualBackgroundSource getVirtualBackgroundSource();

    /**
     * Uses the same setter and getter overloading as the virtual background pair above.
     */
    void enableBeautyEffect(boolean isOpen);
    boolean enableBeautyEffect();

    /**
     * 功能名称：开启/关闭美颜
     * @param isOpen true-打开美颜 false-关闭美颜
     */
    void setBeautyEffectOptions(boolean  isOpen, BeautyOptions options);
    /**
     * Read-side counterpart of setBeautyEffectOptions.
     */
    BeautyOptions getBeautyEffectOptions();

    /**
     * 功能名称：启用或停用音频状态转储
     * @param enabled true-启用音频状态转储, false-停用音频状态转储
     * @return 错误码
     */
    int setAudioApmDump(boolean enabled);
}
