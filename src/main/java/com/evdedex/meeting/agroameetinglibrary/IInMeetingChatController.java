/*
 * Declares chat for the current meeting. sendTextMessage sends text, delete and resend address a
 * stored message by its ID, and getAllChatMessage returns the messages as AMChatMessageInfo.
 * Registered InMeetingChatListener objects receive add, update and delete events, each carrying
 * the affected AMChatMessageInfo.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.evdedex.meeting.agroameetinglibrary.info.AMChatMessageInfo;

import listener.BaseListener;

import java.util.List;

public interface IInMeetingChatController {
    /**
     * 添加事件监听
     *
     * @param listener
     */
    void addListener(InMeetingChatListener listener);

    /**
     * 删除事件监听
     *
     * @param listener
     */
    void removeListener(InMeetingChatListener listener);


    /**
     * 发送聊天
     *
     * @param message
     */
    void sendTextMessage(String message);

    /**
     * Takes a message ID, not the text that was passed to sendTextMessage; resendMessage below
     * does the same.
     */
    void deleteMessage(String messageID);

    void resendMessage(String messageID);

    List<AMChatMessageInfo> getAllChatMessage();
    /**
     * 聊天信的事件监听
     */
    interface InMeetingChatListener extends BaseListener {
        void onAddChatMessage(AMChatMessageInfo amChatMessageInfo);

        void onUpdateChatMessage(AMChatMessageInfo amChatMessageInfo);
        void onDeleteChatMessage(AMChatMessageInfo amChatMessageInfo);
    }
}
