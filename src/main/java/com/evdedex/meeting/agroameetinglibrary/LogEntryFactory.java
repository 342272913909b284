/*
 * Builds a two-property Gson JsonObject that serves as the base of a log entry, a request body
 * or a channel entry.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

public final class LogEntryFactory {

    public static JsonObject create(String key1, String value1, String key2, String value2) {
        JsonObject js = new JsonObject();
        // If key2 equals key1, this value replaces the first.
        js.addProperty(key1, value1);
        js.addProperty(key2, value2);
        return js;
    }
}
