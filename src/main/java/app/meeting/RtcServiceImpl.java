/*
 * Exposes the meeting library's camera, preview and video-effect calls by delegating everything to
 * the shared RtcEngineHolder singleton, which owns the RtcEngine and the stored beauty and
 * virtual-background settings. startPreview and setAudioApmDump create the engine lazily, while
 * the binding and render calls do nothing or report failure until an engine exists, so
 * startPreview should come before bindPreview. Effect setters go through the holder so their state
 * persists, and startPreview reapplies it on each start. stopPreview keeps the engine while a
 * channel name is set and releases it otherwise.
 */
package app.meeting;

import android.Manifest;
import android.content.Context;
import android.view.SurfaceView;

import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingError;
import com.evdedex.meeting.agroameetinglibrary.AgoraMeetingEngine;
import com.evdedex.meeting.agroameetinglibrary.IRTCService;

import io.agora.rtc2.Constants;
import io.agora.rtc2.RtcEngine;
import io.agora.rtc2.video.BeautyOptions;
import io.agora.rtc2.video.VideoCanvas;
import io.agora.rtc2.video.VirtualBackgroundSource;

import config.AppConfig;
import logging.FileLogger;
import util.PermissionChecker;
import meeting.session.RtcEngineHolder;

public final class RtcServiceImpl implements IRTCService {
    @Override
    public final RtcEngine getRtcEngine() {
        return RtcEngineHolder.getInstance().getRtcEngine();
    }

    @Override
    public final int startPreview() {
        FileLogger.getInstance().logEvent("IRTCService", "startPreview", "");

        int status = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA);
        // A -7 from the camera permission check is passed back to the caller unchanged, before any
        // engine work.
        if (status == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied) {
            return status;
        } else if (AppConfig.getInstance().channelId != null && AppConfig.getInstance().channelId.length() > 0 && AppConfig.getInstance().fromExternalSource) {
            return 0;
        }
        RtcEngineHolder holder = RtcEngineHolder.getInstance();
        Context context = AppConfig.getInstance().context;
        // Init errors are only printed, so the engine can still be null below; the method then
        // skips the preview but still applies effects and returns -1.
        if (holder.rtcEngine == null) {
            try {
                holder.init(context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }

        }
        if (holder.rtcEngine != null) {
            holder.rtcEngine.startPreview();
        }
        // Reapplies the stored beauty and virtual-background state on every start, so settings
        // made before the engine existed or before a release take effect here.
        RtcEngineHolder.getInstance().setBeautyOptions(RtcEngineHolder.getInstance().beautyEnabled, RtcEngineHolder.getInstance().beautyOptions);
        // The background source is read through the engine's registered RTC service rather than
        // from the holder field directly.
        RtcEngineHolder.getInstance().setVirtualBackground(RtcEngineHolder.getInstance().virtualBackgroundEnabled, AgoraMeetingEngine.getInstance().getRTCService().getVirtualBackgroundSource());
        return holder.rtcEngine != null ? 0 : -1;
    }

    @Override
    public final boolean bindPreview(SurfaceView view) {
        FileLogger.getInstance().logEvent("IRTCService", "bindPreview", "");
        // Defaults to hidden render mode and automatic mirroring.
        return this.bindPreview(view, Constants.RENDER_MODE_HIDDEN, Constants.VIDEO_MIRROR_MODE_AUTO);
    }

    @Override
    public final boolean bindPreview(SurfaceView view, int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("IRTCService", "bindPreview", "renderMode=" + renderMode + " mirrorMode=" + mirrorMode);
        RtcEngineHolder holder = RtcEngineHolder.getInstance();
        if (view != null) {
            VideoCanvas canvas = new VideoCanvas(view, renderMode, 0);
            // setup mode 1: add the view
            canvas.setupMode = 1;
            canvas.mirrorMode = mirrorMode;
            if (holder.rtcEngine != null) {
                holder.rtcEngine.setupLocalVideo(canvas);
                return true;
            }
        }
        // False when the view is null or no engine exists; unlike startPreview, this never creates
        // the engine.
        return false;
    }

    @Override
    public final int setLocalRenderMode(int renderMode, int mirrorMode) {
        FileLogger.getInstance().logEvent("IRTCService", "setLocalRenderMode", "renderMode=" + renderMode + " mirrorMode=" + mirrorMode);
        RtcEngineHolder holder = RtcEngineHolder.getInstance();
        // Returns -1 without an engine; otherwise the engine's own result.
        return holder.rtcEngine != null ? holder.rtcEngine.setLocalRenderMode(renderMode, mirrorMode) : -1;
    }

    @Override
    public final void removePreview(SurfaceView view) {
        FileLogger.getInstance().logEvent("IRTCService", "removePreview", "");
        RtcEngineHolder holder = RtcEngineHolder.getInstance();
        // The view is passed to the canvas without a null check, and nothing happens when no
        // engine exists.
        VideoCanvas canvas = new VideoCanvas(view, Constants.RENDER_MODE_HIDDEN, 0);
        // setup mode 2: remove the view
        canvas.setupMode = 2;
        if (holder.rtcEngine != null) {
            holder.rtcEngine.setupLocalVideo(canvas);
        }
    }

    @Override
    public final void stopPreview() {
        FileLogger.getInstance().logEvent("IRTCService", "stopPreview", "");
        RtcEngineHolder holder;
        // Inside a channel the engine is kept so the call continues, and preview is stopped only
        // when the video is not from an external source.
        if (AppConfig.getInstance().channelId != null && AppConfig.getInstance().channelId.length() > 0) {
            if (!AppConfig.getInstance().fromExternalSource && (holder = RtcEngineHolder.getInstance()).rtcEngine != null) {
                holder.rtcEngine.stopPreview();
            }
        } else {
            if ((holder = RtcEngineHolder.getInstance()).rtcEngine != null) {
                holder.rtcEngine.stopPreview();
            }

            // Outside a channel the engine is released after stopping, so startPreview will create
            // a new one.
            RtcEngineHolder.getInstance().release();
        }

    }

    @Override
    public final int switchCamera() {
        FileLogger.getInstance().logEvent("IRTCService", "switchCamera", "");

        int status = PermissionChecker.checkPermission(AppConfig.getInstance().context, Manifest.permission.CAMERA);
        // Same permission gate as startPreview; otherwise the holder's switchCamera result is
        // returned.
        return status == AgoraMeetingError.AGORA_MEETING_ERROR_StatusDenied ? status : RtcEngineHolder.getInstance().switchCamera();
    }

    @Override
    public final void enableVirtualBackground(boolean enable) {
        FileLogger.getInstance().logEvent("IRTCService", "enableVirtualBackground", "enable=" + enable);
        // Only toggles the flag and keeps the stored source.
        RtcEngineHolder.getInstance().setVirtualBackground(enable, RtcEngineHolder.getInstance().virtualBackgroundSource);
    }

    @Override
    public final boolean enableVirtualBackground() {
        return RtcEngineHolder.getInstance().virtualBackgroundEnabled;
    }

    @Override
    public final void enableVirtualBackground(boolean enable, VirtualBackgroundSource source) {
        RtcEngineHolder.getInstance().setVirtualBackground(enable, source);
    }

    @Override
    public final VirtualBackgroundSource getVirtualBackgroundSource() {
        return RtcEngineHolder.getInstance().virtualBackgroundSource;
    }

    @Override
    public final void enableBeautyEffect(boolean enable) {
        // Keeps the stored options and changes only the enabled flag.
        RtcEngineHolder.getInstance().setBeautyOptions(enable, RtcEngineHolder.getInstance().beautyOptions);
    }

    @Override
    public final boolean enableBeautyEffect() {
        return RtcEngineHolder.getInstance().beautyEnabled;
    }

    @Override
    public final void setBeautyEffectOptions(boolean enable, BeautyOptions options) {
        RtcEngineHolder.getInstance().setBeautyOptions(enable, options);
    }

    @Override
    public final BeautyOptions getBeautyEffectOptions() {
        return RtcEngineHolder.getInstance().beautyOptions;
    }

    @Override
    public final int setAudioApmDump(boolean enable) {
        RtcEngineHolder rtcEngineHolder = RtcEngineHolder.getInstance();
        // Creates the engine if needed, swallowing init errors; -1 is returned only if it is still
        // null afterwards.
        if (rtcEngineHolder.rtcEngine == null) {
            try {
                rtcEngineHolder.init(AppConfig.getInstance().context);
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }
        if (rtcEngineHolder.rtcEngine == null) {
            return -1;
        }
        // Both parameters get the same flag, so enable=true sends {"rtc.debug.enable":true} and
        // then {"che.audio.apm_dump":true}; the setParameters results are ignored and 0 is
        // returned.
        rtcEngineHolder.rtcEngine.setParameters("{\"rtc.debug.enable\":" + (enable ? "true" : "false") + "}");
        rtcEngineHolder.rtcEngine.setParameters("{\"che.audio.apm_dump\":" + (enable ? "true" : "false") + "}");
        return 0;
    }
}
