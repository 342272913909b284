/*
 * Builds a two-property Gson JsonObject that serves as the base of a log entry.
 */
package com.evdedex.meeting.agroameetinglibrary;

import com.google.gson.JsonObject;

public final class LogEntryFactory {

    public static JsonObject create(String entryKey1, String entry1, String entryKey2, String entry2) {
        JsonObject js = new JsonObject();
        // If entryKey2 equals entryKey1, this value replaces the first.
        js.addProperty(entryKey1, entry1);
        js.addProperty(entryKey2, entry2);
        return js;
    }
}
