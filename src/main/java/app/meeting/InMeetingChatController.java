/*
 * Keeps the meeting's chat. A sent message gets a local id, is listed and reported at once, and
 * goes out over the socket; when the server echoes it, the in-meeting service replaces it by the
 * echo (EVENT_CHAT_UPDATE). Messages of other members arrive as EVENT_CHAT_ADD. Listeners are
 * told on the main thread.
 */
package app.meeting;

import android.os.Handler;
import android.os.Looper;

import com.evdedex.meeting.agroameetinglibrary.IInMeetingChatController;
import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import config.AppConfig;
import listener.BaseListener;
import logging.FileLogger;
import meeting.session.MeetingClient;
import util.ListenerList;

/**
 * The message list and the listener list are public because the in-meeting service reaches into
 * them. It calls dispatchEvent for echoed and incoming messages.
 */
public final class InMeetingChatController implements IInMeetingChatController {
    private static final String TAG = "IInMeetingChatController";

    public Handler handler = new Handler(Looper.getMainLooper());
    /**
     * A CopyOnWriteArrayList, so find and getAllChatMessage can iterate while another thread adds
     * a message without a ConcurrentModificationException.
     */
    public List<AMChatMessageInfo> messages = new CopyOnWriteArrayList<>();
    public ListenerList listeners = new ListenerList();

    @Override
    public void addListener(InMeetingChatListener listener) {
        listeners.add(listener);
    }

    @Override
    public void removeListener(InMeetingChatListener listener) {
        listeners.remove(listener);
    }

    @Override
    public void sendTextMessage(String message) {
        FileLogger.getInstance().logEvent(TAG, "sendTextMessage", "");
        AMChatMessageInfo info = new AMChatMessageInfo();
        // The random local id is the key that find, deleteMessage and resendMessage match on.
        info.setLocalId(UUID.randomUUID().toString());
        info.setUserid(AppConfig.getInstance().userId);
        info.setNickname(AppConfig.getInstance().nickname);
        info.setAvatar(AppConfig.getInstance().avatar);
        info.setDatavalue(message);
        // The message is listed and reported before it is sent, so it stays in the list and
        // resendMessage can still find it if sending fails.
        dispatchEvent("EVENT_CHAT_ADD", info);
        send(info);
    }

    @Override
    public void deleteMessage(String messageID) {
        FileLogger.getInstance().logEvent(TAG, "deleteMessage", "id=" + messageID);
        AMChatMessageInfo info = find(messageID);
        if (info != null) {
            // Removed here because dispatchEvent only skips adding for EVENT_CHAT_DELETE; it does
            // not remove anything.
            messages.remove(info);
            dispatchEvent("EVENT_CHAT_DELETE", info);
        }
    }

    @Override
    public void resendMessage(String messageID) {
        FileLogger.getInstance().logEvent(TAG, "resendMessage", "id=" + messageID);
        AMChatMessageInfo info = find(messageID);
        // An unknown id does nothing and reports no error.
        if (info != null) {
            send(info);
        }
    }

    @Override
    public List<AMChatMessageInfo> getAllChatMessage() {
        // A copy, so callers can't change the controller's own list.
        return new ArrayList<>(messages);
    }

    private AMChatMessageInfo find(String localId) {
        for (AMChatMessageInfo info : messages) {
            // The comparison ignores case, so an id given as "AB12…" matches a stored "ab12…".
            if (info.getLocalId().equalsIgnoreCase(localId)) {
                return info;
            }
        }
        return null;
    }

    private void send(AMChatMessageInfo info) {
        MeetingClient.getInstance().sendChatMessage(info.getUserid(), info.getLocalId(), info.getDatavalue(),
                info.getNickname(), info.getAvatar());
    }

    /**
     * An added or updated message joins the list (the caller drops the one it updates); then the
     * listeners are told.
     */
    public void dispatchEvent(String tag, AMChatMessageInfo info) {
        if (!tag.equals("EVENT_CHAT_DELETE")) {
            // The message is always added, so an update leaves two copies unless the caller
            // removed the old one first.
            messages.add(info);
        }
        // Posting to the main looper makes the listener calls run on the main thread whatever
        // thread called dispatchEvent. The message itself is added before that, on the caller's
        // thread.
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (BaseListener item : listeners.toArray()) {
                    InMeetingChatListener listener = (InMeetingChatListener) item;
                    // Any other tag still adds the message to the list but calls no listener.
                    switch (tag) {
                        case "EVENT_CHAT_ADD":
                            listener.onAddChatMessage(info);
                            break;
                        case "EVENT_CHAT_UPDATE":
                            listener.onUpdateChatMessage(info);
                            break;
                        case "EVENT_CHAT_DELETE":
                            listener.onDeleteChatMessage(info);
                            break;
                    }
                }
            }
        });
    }
}
