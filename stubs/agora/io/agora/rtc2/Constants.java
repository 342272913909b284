/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk), whose engine is Android-native code
 * that talks to Agora's cloud and cannot load here. Only the members this library calls, with
 * the SDK's own signatures.
 */
package io.agora.rtc2;

public class Constants {
    public static final int RENDER_MODE_HIDDEN = 1;
    public static final int VIDEO_MIRROR_MODE_AUTO = 0;

    public static final int AUDIO_ROUTE_HEADSET = 0;
    public static final int AUDIO_ROUTE_EARPIECE = 1;
    public static final int AUDIO_ROUTE_HEADSETNOMIC = 2;
    public static final int AUDIO_ROUTE_SPEAKERPHONE = 3;
    public static final int AUDIO_ROUTE_BLUETOOTH = 5;

    public enum VideoSourceType {
        VIDEO_SOURCE_CAMERA_PRIMARY,
        VIDEO_SOURCE_SCREEN_PRIMARY
    }
}
