/*
 * The local camera's encoder size and frame rate, and the low stream of the screen share.
 */
package com.evdedex.meeting.agroameetinglibrary;

import io.agora.rtc2.SimulcastStreamConfig;
import io.agora.rtc2.video.VideoEncoderConfiguration;

/**
 * Defaults to 640 by 360, a 16:9 size, at 15 fps.
 */
public class AgoraMeetingVideoParams {
    private int width = 640;
    private int height = 360;
    private VideoEncoderConfiguration.FRAME_RATE frameRate = VideoEncoderConfiguration.FRAME_RATE.FRAME_RATE_FPS_15;
    /**
     * Starts from SimulcastStreamConfig's no-argument constructor; setSimulcastStreamConfig
     * replaces it with the object given, kept by reference.
     */
    private SimulcastStreamConfig simulcastStreamConfig = new SimulcastStreamConfig();

    public int getWidth() {
        return width;
    }

    /**
     * Width and height are stored as given; zero or negative values are not rejected here.
     */
    public void setWidth(int width) {
        this.width = width;
    }

    public int getHeight() {
        return height;
    }

    public void setHeight(int height) {
        this.height = height;
    }

    public VideoEncoderConfiguration.FRAME_RATE getFrameRate() {
        return frameRate;
    }

    public void setFrameRate(VideoEncoderConfiguration.FRAME_RATE frameRate) {
        this.frameRate = frameRate;
    }

    public SimulcastStreamConfig getSimulcastStreamConfig() {
        return simulcastStreamConfig;
    }

    public void setSimulcastStreamConfig(SimulcastStreamConfig simulcastStreamConfig) {
        this.simulcastStreamConfig = simulcastStreamConfig;
    }
}
