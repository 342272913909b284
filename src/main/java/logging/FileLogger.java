/*
 * Writes structured log lines to daily files in an AMLogs folder under the app's external cache
 * directory. The public helpers shape a JsonObject and drop noisy events. log() stamps the entry
 * on the caller's thread and hands the finished line to a single-thread executor. The constructor
 * queues cleanOldLogs first, so cleanup runs before any writeLine, and writes then follow in
 * submission order. AppConfig must hold a context before the logger is first created.
 */
package logging;

import android.content.Context;
import android.provider.Settings;

import config.AppConfig;

import com.evdedex.meeting.agroameetinglibrary.LogEntryFactory;

import com.google.gson.JsonObject;

import java.io.File;
import java.io.FileWriter;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

public final class FileLogger {
    public static synchronized FileLogger getInstance() {
        if (instance == null) {
            instance = new FileLogger();
        }
        return instance;
    }

    public FileLogger() {
        this.deviceId = getAndroidId(AppConfig.getInstance().context);
        // One core thread over an unbounded queue means tasks run strictly one at a time in order,
        // and log never blocks waiting on the disk.
        this.executor = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>());
        this.executor.execute(new Runnable(){
            @Override
            public void run() { cleanOldLogs(); }
        });
    }

    public void logWsMessage(JsonObject json, boolean isSend) {
        if (json == null) { return; }
        if (!json.has("Channel")) { return; }
        String channel = json.get("Channel").getAsString();
        // Heartbeat ping and pong messages are skipped so they do not flood the file.
        if (channel.equalsIgnoreCase("sys/pong")) { return; }
        if (channel.equalsIgnoreCase("sys/ping")) { return; }
        JsonObject js = new JsonObject();
        js.addProperty("entry", isSend ? "ws::send" : "ws::recv");
        js.add("data", json);
        this.log(js, "info");
    }

    public void logHttpRequest(String url, String param, String resp, String traceId) {
        JsonObject js = LogEntryFactory.create("entry", "http::post", "url", url);
        js.addProperty("param", param);
        js.addProperty("resp", resp);
        js.addProperty("traceId", traceId);
        this.log(js, "info");
    }

    public void logException(String entry, String log) {
        JsonObject js =LogEntryFactory.create("entry", "exception", "content",entry);
        js.addProperty("tag", log);
        this.log(js, "error");
    }

    public void logEvent(String subEntry, String entry, String params) {
        // Frequent network-quality and speaking events are dropped when their names appear
        // anywhere in params.
        if (params.contains("EVENT_MEETING_NETWORK_QUALITY")) { return; }
        if (params.contains("EVENT_MEETING_OTHER_SPEAK")) { return; }
        if (params.contains("EVENT_MEETING_MYSELF_SPEAK")) { return; }
        JsonObject js = new JsonObject();
        js.addProperty("entry", subEntry + "::" + entry);
        js.addProperty("param", params);
        this.log(js, "info");
    }

    /**
     * Static switch checked first in log; when it is false, entries are dropped before any
     * formatting or queuing.
     */
    public static boolean enabled = true;
    public File logDir;
    public SimpleDateFormat timeFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss.SSS");
    public SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd");
    public String deviceId;
    public ThreadPoolExecutor executor;
    public FileWriter writer;
    public File currentLogFile;

    public void log(JsonObject json, String level) {
        if (!enabled) { return; }
        String appVersion = AppConfig.getInstance().appVersion;
        String userId = AppConfig.getInstance().userId;
        String deviceModel = AppConfig.getInstance().deviceModel;
        String channel = "android-sdk";
        String entry = null;
        try {
            entry = json.toString();
        } catch (Exception e) { e.printStackTrace(); }
        String time;
        synchronized (this.timeFormat) {
            time = this.timeFormat.format(new Date());
        }
        // Fields are separated by spaces: time, [android-sdk], level, deviceId, appVersion,
        // userId, deviceModel, then the JSON. A null config field prints as "-" to keep the column
        // count fixed, and a failed toString leaves the JSON part empty.
        entry = time + " [" + channel + "] " + level + " " +
                deviceId + " " + (appVersion == null ? "-" : appVersion) + " " +
                (userId == null ? "-" : userId) + " " + (deviceModel == null ? "-" : deviceModel) + " " +
                (entry == null ? "" : entry);
        // Formatting happens before queuing, so the timestamp records when log was called rather
        // than when the write runs.
        final String finalEntry = entry;
        this.executor.execute(new Runnable(){
            @Override
            public void run() { writeLine(finalEntry); }
        });
    }

    public String getAndroidId(Context context) {
        return Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
    }

    // Appends a line to the current day's log file, rolling over to a new file when the date changes
    public void writeLine(String line) {
        try {
            if (logDir == null) {
                File cacheDir = AppConfig.getInstance().context.getExternalCacheDir();
                logDir = new File(cacheDir, "AMLogs");
            }
            if (!logDir.exists()) { logDir.mkdirs(); }

            String timestamp = dateFormat.format(new Date());
            // Rotation goes by file name. When today's date no longer appears in the current name,
            // the old writer is closed and am_<yyyy-MM-dd>.log is opened in append mode, so a
            // restart on the same day continues the same file. The name is kept only once the file
            // is open, so a failed open is tried again on the next line.
            if (currentLogFile == null || !currentLogFile.getName().contains(timestamp)) {
                if (writer != null) { writer.close(); }
                File logFile = new File(logDir, "am_" + timestamp + ".log");
                writer = new FileWriter(logFile, true);
                currentLogFile = logFile;
            }

            writer.append(line + "\n");
            writer.flush();
        } catch (Exception e) {
        }
    }


    private static FileLogger instance;

    // Remove log files older than 30 days
    public void cleanOldLogs() {
        File cacheDir = AppConfig.getInstance().context.getExternalCacheDir();
        File logDir = new File(cacheDir, "AMLogs");
        if (!logDir.exists()) { return; }
        File[] files = logDir.listFiles();

        List<String> recent = new ArrayList<>();
        // t runs from 0 to 30, building names for today and the previous 30 days, 31 in all;
        // because t is long, the millisecond product is computed without int overflow.
        for (long t = 0; t < 31; t++) {
            Date date = new Date(System.currentTimeMillis() - t * 24 * 3600 * 1000);
            String timestamp = dateFormat.format(date);
            recent.add("am_" + timestamp + ".log");
        }
        for (File logFile: files) {
            // Any file whose name contains am_ but is not one of those 31 exact names is deleted,
            // including am_ files not named by date; other files are left alone.
            if (logFile.getName().contains("am_")) {
                if (!recent.contains(logFile.getName())) {
                    logFile.delete();
                }
            }
        }
    }
}
