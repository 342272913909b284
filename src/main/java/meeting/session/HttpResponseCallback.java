/*
 * Receives a meeting server reply: its code, its message and the whole reply object.
 */
package meeting.session;

import com.google.gson.JsonObject;

public interface HttpResponseCallback {
    void onReceive(int code, String message, JsonObject data);
}
