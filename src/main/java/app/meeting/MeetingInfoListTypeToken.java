/*
 * Captures the generic type List<AMMeetingInfo> at runtime so that Gson can deserialize the list's
 * elements.
 */
package app.meeting;

import com.evdedex.meeting.agroameetinglibrary.info.AMMeetingInfo;
import com.google.gson.reflect.TypeToken;

import java.util.List;

public final class MeetingInfoListTypeToken extends TypeToken<List<AMMeetingInfo>> {
}
