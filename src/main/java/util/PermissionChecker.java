/*
 * Checks a runtime permission of the app: 0 when granted, -7 (AGORA_MEETING_ERROR_StatusDenied)
 * when denied.
 */
package util;

import android.content.Context;
import android.content.pm.PackageManager;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;

public final class PermissionChecker {
    public static int checkPermission(Context context, String permission) {
        if (context != null && context.checkSelfPermission(permission) == PackageManager.PERMISSION_GRANTED) {
            return AgoraMeetingError.AGORA_MEETING_ERROR_SUCCESS;
        }
        return AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied;
    }
}
