/*
 * Handles the local microphone and the audio output of a meeting. Opening or closing mutes the
 * local audio stream in the engine, with the result mirrored in AppConfig and published through
 * MeetingClient. The route, noise suppression, profile and scenario go to the engine; route
 * changes reach the listeners on the main thread through AudioRouteTask.
 */
package app.meeting;

import android.Manifest;
import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IInMeetingAudioController;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;

import config.AppConfig;
import logging.FileLogger;
import meeting.session.MeetingClient;
import meeting.session.RtcEngineHolder;
import util.ListenerList;
import util.PermissionChecker;

public final class InMeetingAudioController implements IInMeetingAudioController {
    private static final String TAG = "IInMeetingAudioController";

    public Handler handler = new Handler(Looper.getMainLooper());
    public ListenerList listeners = new ListenerList();
    private int aiNsLevel = 1;

    @Override
    public void addListener(InMeetingAudioListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InMeetingAudioListener listener) {
        listeners.remove(listener);
    }

    @Override
    public boolean isOpenMicrophone() {
        return AppConfig.getInstance().microphoneOn;
    }

    @Override
    public int openMicrophone(boolean isOpen) {
        return openMicrophone(isOpen, false, "myself");
    }

    /**
     * Returns 0 when the microphone already is in the requested state, -3 when opening is not
     * allowed (neither host, forced nor allowMicrophone), -7 without the permission, -1 with no
     * engine, and otherwise the engine's result.
     */
    @Override
    public int openMicrophone(boolean open, boolean bForce, String reason) {
        FileLogger.getInstance().logEvent(TAG, "openMicrophone", "open=" + open + " fromHost=" + bForce + " reason=" + reason);
        if (open == AppConfig.getInstance().microphoneOn) {
            return 0;
        }
        if (open) {
            if (!bForce && !MeetingClient.getInstance().isHost(AppConfig.getInstance().userId)
                    && !AgoraMeetingEngine.getInstance().getInMeetingService().allowMicrophone()) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_USER_PERMISSION;
            }
            if (PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.RECORD_AUDIO) == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
                return AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied;
            }
        }
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        if (engine == null) {
            return -1;
        }
        if (open && !AppConfig.getInstance().audioPermissionGranted) {
            // connect left the local audio off while the permission was missing
            engine.enableLocalAudio(true);
            AppConfig.getInstance().audioPermissionGranted = true;
        }
        int ret = engine.muteLocalAudioStream(!open);
        if (ret == 0) {
            AppConfig.getInstance().microphoneOn = open;
            MeetingClient.getInstance().updateMicrophone(open, reason);
        }
        return ret;
    }

    @Override
    public int openMicrophone(boolean isMute, boolean isOpen) {
        return openMicrophone(!isMute, false, "myself");
    }

    @Override
    public int switchOpenMicrophone() {
        FileLogger.getInstance().logEvent(TAG, "switchOpenMicrophone", "");
        return openMicrophone(!AppConfig.getInstance().microphoneOn);
    }

    @Override
    public int getAudioOutputRouting() {
        switch (AppConfig.getInstance().audioRoute) {
            case Constants.AUDIO_ROUTE_EARPIECE:
                return AM_AUDIO_DEVICE_RECEIVER;
            case Constants.AUDIO_ROUTE_SPEAKERPHONE:
                return AM_AUDIO_DEVICE_SPEAKER;
            case Constants.AUDIO_ROUTE_BLUETOOTH:
                return AM_AUDIO_DEVICE_BLUETOOTH;
            case Constants.AUDIO_ROUTE_HEADSET:
            case Constants.AUDIO_ROUTE_HEADSETNOMIC:
                return AM_AUDIO_DEVICE_HEADSET;
            default:
                return AppConfig.getInstance().defaultSpeaker ? AM_AUDIO_DEVICE_SPEAKER : AM_AUDIO_DEVICE_RECEIVER;
        }
    }

    @Override
    public void changeToSpeaker() {
        setSpeakerphone(true);
    }

    @Override
    public void changeToReceiver() {
        setSpeakerphone(false);
    }

    private void setSpeakerphone(boolean enabled) {
        FileLogger.getInstance().logEvent(TAG, "setSpeakerphone", "enabled=" + enabled);
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        if (engine != null) {
            engine.setEnableSpeakerphone(enabled);
        }
    }

    @Override
    public int getAiNsLevel() {
        return aiNsLevel;
    }

    /**
     * Level 0 turns AI noise suppression off; levels 1 to 3 select the engine's modes 0 to 2.
     */
    @Override
    public void setAiNsLevel(int level) {
        aiNsLevel = level;
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        if (engine != null) {
            engine.setAINSMode(level > 0, Math.max(level - 1, 0));
        }
    }

    @Override
    public int setAudioProfile(int profile) {
        RtcEngine engine = RtcEngineHolder.getInstance().rtcEngine;
        return engine != null ? engine.setAudioProfile(profile) : -1;
    }

    @Override
    public int setAudioScenario(int scenario) {
        AppConfig.getInstance().audioScenario = scenario;
        return RtcEngineHolder.getInstance().setAudioScenario(scenario);
    }
}
