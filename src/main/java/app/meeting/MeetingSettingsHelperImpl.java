/*
 * Stores three join-time preferences (microphone, camera and speaker) in a private
 * SharedPreferences file per user, named MeetingSettingsHelper-<userId>, so each user keeps
 * separate choices. Values are saved as the strings on or off and read back case-insensitively.
 */
package app.meeting;

import android.content.Context;

import com.evdedex.meeting.agroameetinglibrary.IMeetingSettingsHelper;

import config.AppConfig;

public final class MeetingSettingsHelperImpl implements IMeetingSettingsHelper {

    @Override
    public boolean isOpenMicrophoneWhenJoinMeeting() {
        // An unset key defaults to on, so a new user joins with everything enabled; any stored
        // value other than on (ignoring case) reads as false.
        String status = AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE).getString("isOpenMicrophoneWhenJoinMeeting", "on");
        return status.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenMicrophoneWhenJoinMeeting(boolean flag) {
        // apply() updates the in-memory preferences at once and writes to disk in the background,
        // so a read made right after sees the new value.
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE)
                .edit()
                .putString("isOpenMicrophoneWhenJoinMeeting", flag ? "on" : "off")
                .apply();
    }

    @Override
    public boolean isOpenCameraWhenJoinMeeting() {
        String status = AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE).getString("isOpenCameraWhenJoinMeeting", "on");
        return status.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenCameraWhenJoinMeeting(boolean flag) {
        // Uses the same file and string format as the microphone setting; only the key differs.
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE)
                .edit()
                .putString("isOpenCameraWhenJoinMeeting", flag ? "on" : "off")
                .apply();
    }

    @Override
    public boolean isOpenSpeakerWhenJoinMeeting() {
        String status = AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE).getString("isOpenSpeakerWhenJoinMeeting", "on");
        return status.equalsIgnoreCase("on");
    }

    @Override
    public void setOpenSpeakerWhenJoinMeeting(boolean flag) {
        AppConfig.getInstance().context.getSharedPreferences("MeetingSettingsHelper" + "-" + AppConfig.getInstance().userId, Context.MODE_PRIVATE)
                .edit()
                .putString("isOpenSpeakerWhenJoinMeeting", flag ? "on" : "off")
                .apply();
    }

}
