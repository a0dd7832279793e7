/*
 * Drives a remote playback service over Binder. The constructor binds to the service; the open
 * step sends video, audio and subtitle format codes and PIDs; the ingest and signal methods push
 * stream data, either as copied byte arrays or as offsets into shared memory. A semaphore starts
 * with no permits and gains one when the service connects; the surface and shared-memory setters
 * borrow that permit with a timeout and then return it. The open call goes out only once both
 * audio and video PIDs are known, and after that playerOpen only switches the injected audio.
 * Injection resumes on the first buffer after open or after pauseIngest, and the first buffer
 * after an open also fires the rendered-first-frame event.
 */
package com.branovex.android.exoplayer2.ext.amlnativeplayer;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.IBinder;
import android.os.RemoteException;
import android.os.SharedMemory;
import android.util.Log;
import android.view.Surface;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.branovex.android.amlservice.ISurfaceService;
import com.branovex.android.player.exceptions.BranovexPlayerException;
import com.google.android.exoplayer2.C;
import com.google.android.exoplayer2.Format;
import com.google.android.exoplayer2.analytics.IptvAnalyticsListener;
import com.google.android.exoplayer2.util.MimeTypes;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

class AmlNativeDecoder {
    private String TAG = "AmlNativeDecoder";

    /**
     * Video format codes for the service's open call; formatStrToAmType maps MIME types onto a
     * subset of them. They share numeric values with the audio codes, so only the argument
     * position in open tells them apart.
     */
    public static  int VFORMAT_MPEG12 = 0;
    public static  int VFORMAT_MPEG4 = 1;
    public static  int VFORMAT_H264 = 2;
    public static  int VFORMAT_MJPEG = 3;
    public static  int VFORMAT_REAL = 4;
    public static  int VFORMAT_JPEG = 5;
    public static  int VFORMAT_VC1 = 6;
    public static  int VFORMAT_AVS = 7;
    public static  int VFORMAT_YUV = 8;
    public static  int VFORMAT_H264MVC = 9;
    public static  int VFORMAT_H264_4K2K = 10;
    public static  int VFORMAT_HEVC = 11;
    public static  int VFORMAT_H264_ENC = 12;
    public static  int VFORMAT_JPEG_ENC = 13;
    public static  int VFORMAT_VP9 = 14;
    public static  int VFORMAT_AVS2 = 15;
    public static  int VFORMAT_MAX = 16;

    /**
     * Audio format codes, also produced by formatStrToAmType.
     */
    public static  int AFORMAT_MPEG = 0;
    public static  int AFORMAT_PCM_S16LE = 1;
    public static  int AFORMAT_AAC = 2;
    public static  int AFORMAT_AC3 = 3;
    public static  int AFORMAT_ALAW = 4;
    public static  int AFORMAT_MULAW = 5;
    public static  int AFORMAT_DTS = 6;
    public static  int AFORMAT_PCM_S16BE = 7;
    public static  int AFORMAT_FLAC = 8;
    public static  int AFORMAT_COOK = 9;
    public static  int AFORMAT_PCM_U8 = 10;
    public static  int AFORMAT_ADPCM = 11;
    public static  int AFORMAT_AMR = 12;
    public static  int AFORMAT_RAAC = 13;
    public static  int AFORMAT_WMA = 14;
    public static  int AFORMAT_WMAPRO = 15;
    public static  int AFORMAT_PCM_BLURAY = 16;
    public static  int AFORMAT_ALAC = 17;
    public static  int AFORMAT_VORBIS = 18;
    public static  int AFORMAT_AAC_LATM = 19;
    public static  int AFORMAT_APE = 20;
    public static  int AFORMAT_EAC3 = 21;
    public static  int AFORMAT_PCM_WIFIDISPLAY = 22;
    public static  int AFORMAT_DRA = 23;
    public static  int AFORMAT_UNSUPPORT = 24;
    public static  int AFORMAT_MAX = 25;

    private static final int AM_AV_INJECT_AUDIO = 0;
    private static final int AM_AV_INJECT_VIDEO = 1;
    private static final int AM_AV_INJECT_MULTIPLEX = 2;

    private static final int AML_ERROR = 0;
    private static final int AML_OK = 1;

    /**
     * Seconds to wait for the connection permit before giving up.
     */
    private static final int SERVICE_CONNECTION_WAIT_TIMEOUT = 7;

    /**
     * -1 marks an unknown audio or video PID, and playerOpen waits until both are set. The
     * subtitle PID starts at 0.
     */
    private int videoPid;
    private int audioPid;
    private int subtitlePid;

    /**
     * Service format codes from formatStrToAmType; -1 for an unmapped MIME type, which is passed
     * to the service unchanged.
     */
    private int videoAmFormat;
    private int audioAmFormat;
    private int subtitleAmFormat;


    /**
     * Set by the first ingest or signal call, which also calls resumeInject; cleared by
     * pauseIngest, which calls pauseInject.
     */
    private boolean ingestStarted;

    private Format videoFormat;
    private Format audioFormat;
    private Format subtitleFormat;

    private long lastVPTS = 0;
    private long lastAPTS = 0;
    private int stalledCount = 0;
    /**
     * Reset by playerOpen and set by the first ingest or signal call, so the first-frame event
     * fires once per open.
     */
    private boolean renderedFirstFrame;
    /**
     * Set once open has been attempted, whether or not the Binder call succeeded. It gates every
     * ingest, signal and PTS call.
     */
    private boolean isOpen;

    @Nullable
    private Surface mSurface;
    private byte[] current_ecm;
    @Nullable
    private final IptvAnalyticsListener.EventDispatcher dispatcher;
    @NonNull
    private final Context ctx;
    @Nullable
    private ISurfaceService mService;
    @NonNull
    private final ServiceConnection mConnection;
    /**
     * Starts with zero permits and gains one in onServiceConnected. Each setter that needs the
     * connection takes the permit and gives it back, so those setters block until the first
     * connection.
     */
    private final Semaphore serviceLock;

    public AmlNativeDecoder(@NonNull Context ctx, @Nullable IptvAnalyticsListener.EventDispatcher dispatcher) throws Exception {
        this.dispatcher = dispatcher;
        int loadingLibCounter = 0;
        this.ctx = ctx;
        this.audioPid = -1;
        this.videoPid = -1;
        this.ingestStarted = false;
        this.isOpen = false;
        this.mService = null;
        this.serviceLock = new Semaphore(0);
        this.mConnection = new ServiceConnection() {
            // Releases the permit whether or not asInterface returned a service, which wakes any
            // setter waiting in tryAcquire.
            public void onServiceConnected(ComponentName className, IBinder service) {
                Log.d(TAG, "onServiceConnected");
                mService = ISurfaceService.Stub.asInterface(service);
                if (mService == null) {
                    Log.e(TAG, "onServiceConnected: mService is NULL");
                }
                serviceLock.release();
            }

            public void onServiceDisconnected(ComponentName className) {
                Log.d(TAG, "onServiceDisconnected");
                try {
                    // Takes the permit back so later setters wait for a reconnect, within the same
                    // timeout. mService itself keeps its old value.
                    if (!serviceLock.tryAcquire(SERVICE_CONNECTION_WAIT_TIMEOUT, TimeUnit.SECONDS)) {
                        Log.e(TAG, "Unable to acquire Semaphore on Service Disconnection");
                    }
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
            }
        };

        // An explicit component intent naming the service's package and class.
        Intent intent = new Intent();
        intent.setClassName("com.branovex.android.amlservice", "com.branovex.android.amlservice.RemoteService");
        int bindcounter = 0;

        // Retries every 500 ms. The counter is checked before it is incremented, so 12 binds fail,
        // with about 5.5 s of sleeps, before the exception is thrown.
        while (!this.ctx.bindService(intent, mConnection, Context.BIND_AUTO_CREATE)) {
            Log.w(TAG, "BindService Failed: retry");
            if (bindcounter > 10) {
                throw new BranovexPlayerException(BranovexPlayerException.SEVERITY_ERROR, BranovexPlayerException.TYPE_VIDEO_DECODER_INITIALIZATION, "remote binder error");
            }
            bindcounter++;

            try {
                Thread.sleep(500);
            } catch(Exception e) {
                e.printStackTrace();
            }
        }
        // Binding completes asynchronously, so mService may still be null when the constructor
        // returns; playerOpen and the ingest calls return early until it connects.
        Log.d(TAG, "BindService Succesfully");
    }

    /**
     * Stores the format and its service code for the given track type; other track types are
     * ignored. contentFormat.sampleMimeType must not be null, because the string switch in
     * formatStrToAmType throws on null. Unlike configureVideo and configureAudio, it neither sets
     * the PID nor calls playerOpen.
     */
    public void setFromat(int trackType, Format contentFormat) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                this.audioFormat = contentFormat;
                this.audioAmFormat = this.formatStrToAmType(contentFormat.sampleMimeType);
                break;
            case C.TRACK_TYPE_VIDEO:
                this.videoFormat = contentFormat;
                this.videoAmFormat = this.formatStrToAmType(contentFormat.sampleMimeType);
                break;
            case C.TRACK_TYPE_TEXT:
                this.subtitleFormat = contentFormat;
                this.subtitleAmFormat = this.formatStrToAmType(contentFormat.sampleMimeType);
                break;
        }
    }

    /**
     * Other track types are ignored. The stored PID is used only at the next open.
     */
    public void setPid(int trackType, int pid) {
        switch (trackType) {
            case C.TRACK_TYPE_AUDIO:
                this.audioPid = pid;
                break;
            case C.TRACK_TYPE_VIDEO:
                this.videoPid = pid;
                break;
            case C.TRACK_TYPE_TEXT:
                this.subtitlePid = pid;
                break;
        }
    }

    /**
     * A null surface is ignored and any earlier surface is kept. A non-null surface is stored and
     * then sent to the service, waiting up to the timeout for the connection; a failure is only
     * logged.
     */
    public void setSurface(Surface mSurface) {
        try {
            if (mSurface != null) {
                this.mSurface = mSurface;
                setRemoteSurface(mSurface);
            }
        } catch(RemoteException e) {
            e.printStackTrace();
        }
    }

    /**
     * With either PID still -1, the first open returns silently and isOpen stays false. Once open,
     * each call instead re-sends the audio PID and code through setInjectAudio, which is how an
     * audio track change reaches the service. Example: configureVideo followed by configureAudio;
     * the first call returns without opening, and the second opens.
     */
    public void playerOpen() {
        renderedFirstFrame = false;
        if (mService == null) {
            return;
        }

        if (!this.isOpen) {
            // Only the audio and video PIDs gate the open. The subtitle PID and code are sent as
            // they stand, both 0 if never set.
            if ((this.videoPid != -1) && audioPid != -1) {
                Log.d(TAG, "open: vfmt:" + this.videoAmFormat + " vpid:" + this.videoPid + " afrm:" + this.audioAmFormat + " apid:" + this.audioPid + " subfrm:" + this.subtitleAmFormat + " spid:" + this.subtitlePid);
                try {
                    mService.open(this.videoAmFormat, this.videoPid, this.audioAmFormat, this.audioPid, this.subtitleAmFormat, this.subtitlePid);
                    Log.d(TAG, "mService.open: done");
                } catch (RemoteException e) {
                    Log.e(TAG, "playerOpen:open: RemoteException" + e.getMessage());
                }
                this.isOpen = true;
                renderedFirstFrame = false;
            }
        } else {
            try {
                mService.setInjectAudio(audioPid, this.audioAmFormat);
                Log.d(TAG, "mService.setInjectAudio: done");
            } catch (RemoteException e) {
                Log.e(TAG, "playerOpen:setInjectAudio: RemoteException" + e.getMessage());
            }
        }
    }

    /**
     * Takes the PID from the format id (see getPidfromFormat), replacing any value from setPid,
     * then attempts the open.
     */
    public void configureVideo(Format contentFormat) {
        this.videoPid = this.getPidfromFormat(contentFormat);
        this.videoAmFormat = this.formatStrToAmType(contentFormat.sampleMimeType);
        Log.d(TAG, "configureVideo: contentFormat:" + contentFormat+", pid:"+this.videoPid);
        this.playerOpen();
    }

    /**
     * Audio counterpart of configureVideo; once the player is open, this switches the injected
     * audio track.
     */
    public void configureAudio(Format contentFormat) {
        this.audioPid = this.getPidfromFormat(contentFormat);
        this.audioAmFormat = this.formatStrToAmType(contentFormat.sampleMimeType);
        Log.d(TAG, "configureAudio: contentFormat:" + contentFormat+", pid:"+this.audioPid);
        this.playerOpen();
    }

    /**
     * Call at most once per instance, because unbindService throws IllegalArgumentException for a
     * connection that is no longer bound. The stored surface belongs to the app and is kept.
     */
    public synchronized void playerClose() {
        // Cleared first, so ingest and signal calls waiting on this monitor return false after the
        // close.
        this.isOpen = false;
        try {
            if (mService != null) {
                mService.stopInject();
                mService.close();
            }
            Log.d(TAG, "mService.close: done");
        } catch (RemoteException e) {
            Log.e(TAG, "mService.close: " + e.getMessage());
        } finally {
            // Runs in finally so the unbind happens even when stopInject or close throws.
            this.ctx.unbindService(this.mConnection);
        }
    }


    /**
     * Waits up to the timeout for the connection permit. The RemoteException thrown on timeout is
     * caught just below, so any failure is only logged and the caller gets no signal.
     */
    public void setVideoSharedMemory(SharedMemory shmem) {
        Log.d(TAG, "setSharedMemory");
        boolean acquired = false;
        try {
            acquired = serviceLock.tryAcquire(SERVICE_CONNECTION_WAIT_TIMEOUT, TimeUnit.SECONDS);
            if (!acquired) {
                Log.e(TAG, "mService.setVideoSharedMemory: Unable to connect to Service before Timeout");
                throw new RemoteException("Set Video Shared Memory failed due to failure to connect to Service ");
            }
            Log.d(TAG, "mService.setSharedMemory: sleeping..");
            mService.setVideoSharedMemory(shmem);

            Log.d(TAG, "mService.setVideoSharedMemory: done");
        } catch(RemoteException | InterruptedException e) {
            Log.e(TAG, "mService.setVideoSharedMemory: " + e.getMessage() );
        } finally {
            // The permit is returned only if it was taken, which keeps one permit available for
            // the next setter.
            if (acquired) {
                serviceLock.release();
            }
        }
    }

    /**
     * Same borrow-and-return pattern as setVideoSharedMemory, for the audio region.
     */
    public void setAudioSharedMemory(SharedMemory shmem) {
        Log.d(TAG, "setSharedMemory");
        boolean acquired = false;
        try {
            acquired = serviceLock.tryAcquire(SERVICE_CONNECTION_WAIT_TIMEOUT, TimeUnit.SECONDS);
            if (!acquired) {
                Log.e(TAG, "mService.setAudioSharedMemory: Unable to connect to Service before Timeout");
                throw new RemoteException("Set Audio Shared Memory failed due to failure to connect to Service ");
            }
            mService.setAudioSharedMemory(shmem);

            Log.d(TAG, "mService.setAudioSharedMemory: done");
        } catch(RemoteException | InterruptedException e) {
            Log.e(TAG, "mService.setAudioSharedMemory: " + e.getMessage() );
        } finally {
            if (acquired) {
                serviceLock.release();
            }
        }
    }

    /**
     * Tells the service that buf_len bytes at buf_offset in the given region are ready, so the
     * data is not copied through Binder. Returns false when the player is not open, the service is
     * not connected, or the call throws.
     */
    public synchronized boolean signalVideoReady(int region, int buf_offset, int buf_len) {
        if (!this.isOpen || mService == null) {
            return false;
        }
        if (!renderedFirstFrame) {
            maybeNotifyRenderedFirstFrame();
        }

        try {
            if (!ingestStarted) {
                // The first buffer after open or pauseIngest restarts injection before any data is
                // handed over.
                ingestStarted = true;
                mService.resumeInject();
            }

            mService.signalVideoBufferReady(region, buf_offset, buf_len);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "mService.signalVideoReady: " + e.getMessage());
        }
        return false;
    }

    /**
     * Audio counterpart of signalVideoReady. Audio buffers also count toward the first-frame
     * event, so audio arriving first fires it.
     */
    public synchronized boolean signalAudioReady(int region, int buf_offset, int buf_len) {
        if (!this.isOpen || mService == null) {
            return false;
        }
        if (!renderedFirstFrame) {
            maybeNotifyRenderedFirstFrame();
        }
        try {
            if (!ingestStarted) {
                ingestStarted = true;
                mService.resumeInject();
            }
            mService.signalAudioBufferReady(region, buf_offset, buf_len);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "mService.signalVideoReady: " + e.getMessage());
        }

        return false;
    }

    /**
     * Copies the buffer's bytes into a new array and sends them through Binder. flip() means the
     * caller must pass the buffer in write mode, with data from 0 up to the current position.
     * Example: after 188 bytes are put, the limit becomes 188 and 188 bytes are sent. The buffer
     * is left fully read.
     */
    public synchronized boolean ingestVideo(ByteBuffer buffer, int buf_offset, int buf_len) {
        if (!this.isOpen || mService == null) {
            return false;
        }

        if (!renderedFirstFrame) {
            maybeNotifyRenderedFirstFrame();
        }

        buffer.flip();

        // The copy is needed because the Binder call takes a byte array, not a ByteBuffer.
        byte[] tmpbyte = new byte[buffer.remaining()];
        buffer.get(tmpbyte);

        try {
            if (!ingestStarted) {
                ingestStarted = true;
                mService.resumeInject();
            }
            mService.injectVideoBuffer(tmpbyte);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "mService.videoBufferInject: " + e.getMessage());
        }
        return false;
    }

    /**
     * Same copy-and-inject path as ingestVideo, for audio, with the same write-mode precondition
     * on the buffer.
     */
    public synchronized boolean ingestAudio(ByteBuffer buffer, int buf_offset, int buf_len) {
        if (!this.isOpen || mService == null) {
            return false;
        }
        if (!renderedFirstFrame) {
            maybeNotifyRenderedFirstFrame();
        }

        buffer.flip();

        byte[] tmpbyte = new byte[buffer.remaining()];
        buffer.get(tmpbyte);

        try {
            if (!ingestStarted) {
                ingestStarted = true;
                mService.resumeInject();
            }
            mService.injectAudioBuffer(tmpbyte);
            return true;
        } catch (RemoteException e) {
            Log.e(TAG, "mService.audioBufferInject: " + e.getMessage());
        }
        return false;
    }

    /**
     * Returns 0 when the player is not open or the service is not connected. Otherwise the service
     * writes the PTS into pts[0]; if the call throws, the preset value 1 is returned.
     */
    public long getAudioPts() {
        long [] pts = new long[1];
        pts[0] = 1;
        if (!this.isOpen || mService == null) {
            return 0;
        }
        try {
            mService.getAudioPts(pts);
        } catch (RemoteException e) {
            Log.e(TAG, "mService.getAudioPts: " + e.getMessage());
        }
        return pts[0];
    }

    /**
     * Same contract as getAudioPts: 0 when not open or not connected, and the preset 1 when the
     * call throws.
     */
    public long getVideoPts() {
        long [] pts = new long[1];
        pts[0] = 1;

        if (!this.isOpen || mService == null) {
            return 0;
        }
        try {
            mService.getVideoPts(pts);
            Log.d(TAG, "mService.getVideoPts: done");

        } catch (RemoteException e) {
            Log.e(TAG, "mService.getVideoPts: " + e.getMessage());
        }
        return pts[0];
    }

    /**
     * Acts only while injection is running, so repeated calls send pauseInject once. The flag is
     * cleared even when the service is gone, and the next buffer resumes injection.
     */
    public void pauseIngest() {
        if (ingestStarted) {
            ingestStarted = false;
            try {
                if (mService != null) {
                    mService.pauseInject();
                    Log.d(TAG, "mService.pauseInject: done");
                }
            } catch (RemoteException e) {
                Log.e(TAG, "mService.pauseInject: " + e.getMessage());
            }
        }
    }

    /**
     * Sets the flag before notifying, so the event is sent once per open; with no dispatcher, only
     * the flag changes.
     */
    private void maybeNotifyRenderedFirstFrame(){
        renderedFirstFrame = true;
        if (dispatcher != null) {
            dispatcher.onRenderedFirstFrame();
        }
    }

    private void updateStatus(int status) {
        Log.d(TAG, "updateDvbStatus:"+status);
    }

    private void processEcm(byte[] ecm) {
        Log.d(TAG, "ecm="+ Arrays.toString(ecm));
        this.current_ecm = ecm;
    }

    /**
     * Reads the PID from the format id. An id with two slash-separated parts uses the second part;
     * any other id is parsed whole. Example: "1/256" and "256" both give 256, while "1/2/3" is
     * parsed whole and throws NumberFormatException, as does a non-numeric id.
     */
    private int getPidfromFormat(Format inputFormat) {
        int pid;
        String [] tmpChannalStr = inputFormat.id.split("/");
        if (tmpChannalStr.length == 2) {
            pid = Integer.parseInt(tmpChannalStr[1]);
        } else {
            pid = Integer.parseInt(inputFormat.id);
        }
        return pid;

    }

    /**
     * Maps an ExoPlayer MIME type to a service code, either a VFORMAT_ or an AFORMAT_ value;
     * unmapped types give -1. Example: VIDEO_H264 gives VFORMAT_H264, and both E-AC-3 types give
     * AFORMAT_EAC3. A null argument throws NullPointerException from the string switch.
     */
    private int formatStrToAmType(String formatstr) {
        switch (formatstr) {
            case MimeTypes.VIDEO_HEVC:
                return VFORMAT_HEVC;
            case MimeTypes.VIDEO_MP4:
            case MimeTypes.VIDEO_MP4V:
                return VFORMAT_MPEG4;
            case MimeTypes.AUDIO_MPEG:
            case MimeTypes.AUDIO_MPEG_L1:
            case MimeTypes.AUDIO_MPEG_L2:
                return AFORMAT_MPEG;
            case MimeTypes.VIDEO_H264:
                return VFORMAT_H264;
            case MimeTypes.VIDEO_MPEG:
            case MimeTypes.VIDEO_MPEG2:
                return VFORMAT_MPEG12;
            case MimeTypes.AUDIO_AC3:
                return AFORMAT_AC3;
            case MimeTypes.AUDIO_E_AC3_JOC:
            case MimeTypes.AUDIO_E_AC3:
                return AFORMAT_EAC3;
            case MimeTypes.AUDIO_DTS:
            case MimeTypes.AUDIO_DTS_HD:
            case MimeTypes.AUDIO_DTS_EXPRESS:
                return AFORMAT_DTS;
            case MimeTypes.AUDIO_AAC:
            case MimeTypes.AUDIO_MP4:
                return AFORMAT_AAC;
            default:
                return -1;
        }
    }

    private void reportPlayerErrorCode(int errorCode) {
        if (dispatcher != null) {
            dispatcher.onNativePlayerErrorCode(errorCode);
        }
    }

    /**
     * Unlike the shared-memory setters, this rethrows any failure, including a timeout or an
     * interrupt, as a new RemoteException, which setSurface catches and logs. The permit is
     * returned in finally only when it was taken.
     */
    private void setRemoteSurface(Surface surface) throws RemoteException {
        Log.d(TAG, "setRemoteSurface");
        boolean acquired = false;
        try {
            acquired = serviceLock.tryAcquire(SERVICE_CONNECTION_WAIT_TIMEOUT, TimeUnit.SECONDS);
            if (!acquired) {
                Log.e(TAG, "mService.setSurface: Unable to connect to Service before Timeout");
                throw new RemoteException("Set remote surface failed due to failure to connect to Service ");
            }
            mService.setSurface(surface);
            Log.d(TAG, "mService.setSurface: done");
        } catch(RemoteException | InterruptedException e) {
            Log.e(TAG, "mService.setSurface: " + e.getMessage() );
            throw new RemoteException("set remote surface failed");
        } finally {
            if (acquired) {
                serviceLock.release();
            }
        }
    }
}
