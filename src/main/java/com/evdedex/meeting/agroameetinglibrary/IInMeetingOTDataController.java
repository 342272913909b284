/*
 * Declares a keyed data store grouped under parent keys: put writes a message under a parent and
 * key, del removes that entry, and getGroup returns one whole group as a JsonObject. Incoming data
 * reaches registered listeners as JsonObject messages.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

import listener.BaseListener;

public interface IInMeetingOTDataController {

    /**
     * 添加事件监听
     *
     * @param iInMeetingOTDataControllerListener
     */
    void addListener(IInMeetingOTDataControllerListener iInMeetingOTDataControllerListener);

    /**
     * 删除事件监听
     *
     * @param iInMeetingOTDataControllerListener
     */
    void removeListener(IInMeetingOTDataControllerListener iInMeetingOTDataControllerListener);

    /**
     * 写入数据
     * @param parent  group的key
     * @param key
     * @param message
     */
    void put(String parent, String key, String message);

    /**
     * 删除group绑定的数据
     * @param parent
     * @param key
     */
    void del(String parent, String key);

    /**
     * 获取group的数据
     * @param key
     */
    JsonObject getGroup(String key);

    /**
     * 数据消息的事件监听
     */
    interface IInMeetingOTDataControllerListener extends BaseListener {

        /**
         * Receives each incoming data message as an unparsed JsonObject.
         */
        void onReceiveMessage(JsonObject msg);
    }
}
