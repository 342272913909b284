/*
 * Stand-in for the Agora RTC SDK (io.agora.rtc:full-sdk), whose engine is Android-native code
 * that talks to Agora's cloud and cannot load here. Only the members this library calls, with
 * the SDK's own signatures.
 */
package io.agora.rtc2;

import android.content.Context;

public class RtcEngineConfig {
    public Context mContext;
    public String mAppId;
    public IRtcEngineEventHandler mEventHandler;
}
