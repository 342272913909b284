/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk), whose engine is Android-native code
 * that talks to Agora's cloud and cannot load here. Only the members this library calls, with
 * the SDK's own signatures.
 */
package io.agora.rtc2.video;

import android.view.View;

public class VideoCanvas {
    public View view;
    public int renderMode;
    public int uid;
    public int mirrorMode;
    public int setupMode;

    public VideoCanvas(View view, int renderMode, int uid) {
        this.view = view;
        this.renderMode = renderMode;
        this.uid = uid;
    }
}
