/*
 * Declares the local camera and remote video controls of a meeting. The openCamera forms return 0
 * on success and an AgoraMeetingError code otherwise.
 */
package com.evdedex.meeting.agroameetinglibrary;

import io.agora.rtc2.video.VideoEncoderConfiguration;

public interface IInMeetingVideoController {
    int switchOpenCamera();

    int openCamera(boolean open);

    int openCamera(boolean open, boolean fromHost);

    int openCamera(boolean open, boolean bForce, String reason);

    boolean isOpenCamera();

    int switchCamera();

    boolean isFrontCamera();

    void setVideoEncoderConfiguration(VideoEncoderConfiguration.VideoDimensions videoDimension, VideoEncoderConfiguration.FRAME_RATE frameRate);

    void muteRemoteVideoStream(String userId, boolean mute);

    void setRemoteVideoStreamType(String userId, int streamType);
}
