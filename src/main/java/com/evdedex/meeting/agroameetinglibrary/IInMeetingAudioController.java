/*
 * Declares the microphone and audio-route controls of a meeting. They open or mute the local
 * microphone or another user's, switch between speaker and receiver, tune AI noise suppression,
 * and set the RTC audio profile and scenario. openMicrophone returns 0 on success and an error
 * code otherwise. The two-boolean openMicrophone takes isMute first, while the three-argument form
 * takes isOpen first, so each call site must follow its overload's order. Route changes reach the
 * InMeetingAudioListener objects registered with addListener.
 */
package com.evdedex.meeting.agroameetinglibrary;

import listener.BaseListener;

public interface IInMeetingAudioController {
    /**
     * These route constants start at 1, while the switchOpenMicrophone doc numbers its device
     * types from 0, so the two sets of values must not be mixed.
     */
    int AM_AUDIO_DEVICE_RECEIVER = 1;  // 听筒
    int AM_AUDIO_DEVICE_SPEAKER = 2;   // 扬声器
    int AM_AUDIO_DEVICE_BLUETOOTH = 3;  // 蓝牙
    int AM_AUDIO_DEVICE_HEADSET = 4;   // 有线耳机


    /**
     * 添加事件监听
     *
     * @param listener
     */
    void addListener(InMeetingAudioListener listener);


    /**
     * 删除事件监听
     *
     * @param listener
     */
    void removeListener(InMeetingAudioListener listener);


    /**
     * 音频是否已经打开
     *
     * @return true: 已打开, false: 未打开
     */
    boolean isOpenMicrophone();

    /**
     * 打开音频
     *
     * @param isOpen true:启用音频功能false:关闭音频功能
     * @return 成功返回0,失败返回错误
     */
    int openMicrophone(boolean isOpen);


    /**
     * 对其他人静音
     */
    int openMicrophone(boolean isOpen, boolean isMute, String userid);

    /**
     * 对自己静音
     * @param isMute   true:启用mute,false:取消mute
     * @return 成功返回0,失败返回错误
     */
    int openMicrophone(boolean isMute, boolean isOpen);
    /**
     * 切换音频
     * AM_AUDIO_DEVICE_RECEIVER 1 耳机，NONE_CONNECT 0 没有链接耳机, LOCAL_MICROPHONE 1 本地麦克风 BULETOOTH_HEADSET 2 蓝牙耳机  WIREED_HEADSET 3 有线耳机
     *
     * @return mDeviceType（0，1，2，3，）
     */
    int switchOpenMicrophone();

    /**
     * Returns the current audio output route as an int; the AM_AUDIO_DEVICE constants above are
     * the route values this interface names.
     */
    int getAudioOutputRouting();

    /**
     * 切换到扬声器
     */
    void changeToSpeaker();

    /**
     * 切换到听筒
     */
    void changeToReceiver();


    /**
     * 获取AI Noise Suppress的等级
     *
     * @return int 最低级(0): 禁止AI Noise Suppress, 低级(1): 启用 AI Noise Suppress, 中等级(2): 启用尽可能多的AI Noise Suppress, 高等级(3): 启用尽可能多的AI Noise Suppress并禁用VAD
     */
    int getAiNsLevel();

    /**
     * 设置AI Noise Suppress的等级
     *
     * @param level 取值范围: 禁止AI Noise Suppress, 默认值是 1
     *              最低级(0): 禁止AI Noise Suppress
     *              低级(1): 启用 AI Noise Suppress
     *              中等级(2): 启用尽可能多的AI Noise Suppress
     *              高等级(3): 启用尽可能多的AI Noise Suppress并禁用VAD
     */
    void setAiNsLevel(int level);


    /**
     * 音质
     *
     * @param profile DEFAULT 默认
     *                SPEECH_STANDARD        单声道，语音编码，采样率 = 32 kHz，音频编码码率约 18 Kb/s。
     *                STANDARD_STEREO        双声道，音乐编码，采样率 = 48 kHz，音频编码码率约 48 Kb/s。
     *                MUSIC_STANDARD 单声道，音乐编码，采样率 = 48 kHz，音频编码码率约 48 Kb/s。
     *                MUSIC_STANDARD_STEREO  双声道，音乐编码，采样率 = 48 kHz，音频编码码率约 56 Kb/s。
     *                MUSIC_HIGH_QUALITY     单声道，音乐编码，采样率 = 48 kHz，音频编码码率约 128 Kb/s。
     *                MUSIC_HIGH_QUALITY_STEREO 双声道，音乐编码，采样率 = 48 kHz，音频编码码率约 192 Kb/s。
     *                IO.AGORA.RTC2.Constants.AudioProfile
     */
    int setAudioProfile(int profile);

    /**
     * 音频场景
     *
     * @param scenario：取值：EDUCATION 教育场景、标清 GAME_STREAMING 娱乐直播场景，画质更清晰、DEFAULT 默认场景
     *              清晰度 GAME_STREAMING > DEFAULT > EDUCATION
     *              如果用户是一个主讲人，并且对音质要求较高，则选择 GAME_STREAMING 场景。例如，直播带货、在线卡拉OK、线上个人演唱会等。
     *              如果用户是一个听众，并且对音质要求较高，则选择 GAME_STREAMING 场景。例如，看直播、听直播、游戏信息、游戏语音沟通等场景。
     *              如果用户想连麦且音质要求较高，也建议选择 GAME_STREAMING 场景，例如，上麦看直播、线上K歌、游戏开黑等。
     *              在其他情况下，使用 DEFAULT 场景。
     *              io.agora.rtc2.Constants.AudioScenario;
     */
    int setAudioScenario(int scenario);

    /**
     * 麦克风事件返回监听
     */
    interface InMeetingAudioListener extends BaseListener {
        /**
         * Receives the new route as an int.
         */
        void onAudioRouteChanged(int routing);

    }
}
