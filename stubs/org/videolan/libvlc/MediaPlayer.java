// Stand-in for org.videolan.libvlc.MediaPlayer. Nothing is decoded: play() starts playing a media
// whose location has a scheme and a host and fails on one without, stop() stops it, and each change is sent
// to the listener on the main thread as an Event.
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.view.SurfaceView;
import android.view.TextureView;

public class MediaPlayer {
    public static class Event extends VLCEvent {
        public static final int Playing = 260;
        public static final int Stopped = 262;
        public static final int EncounteredError = 266;

        Event(int type) {
            super(type);
        }
    }

    public interface EventListener {
        void onEvent(VLCEvent event);
    }

    /** The states getPlayerState() reports, numbered as libvlc's (6 is a stream that ended). */
    static final int STATE_IDLE = 0;
    static final int STATE_PLAYING = 3;
    static final int STATE_STOPPED = 5;
    static final int STATE_ERROR = 7;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final VideoOutput vout = new VideoOutput();
    private EventListener listener = null;
    private Media media = null;
    private int state = STATE_IDLE;

    public MediaPlayer(LibVLC libVlc) {
    }

    public void setEventListener(EventListener listener) {
        this.listener = listener;
    }

    public void setMedia(Media media) {
        this.media = media;
    }

    public Media getMedia() {
        return media;
    }

    public void play() {
        if (media == null || media.uri == null || media.uri.getScheme() == null || android.text.TextUtils.isEmpty(media.uri.getHost())) {
            state = STATE_ERROR;
            send(Event.EncounteredError);
        } else {
            state = STATE_PLAYING;
            send(Event.Playing);
        }
    }

    public void stop() {
        if (state == STATE_PLAYING) {
            state = STATE_STOPPED;
            send(Event.Stopped);
        }
    }

    /** No event is sent after this, not even one already on its way. */
    public void release() {
        handler.removeCallbacksAndMessages(null);
        listener = null;
        media = null;
        state = STATE_IDLE;
        vout.detachViews();
    }

    public boolean isPlaying() {
        return state == STATE_PLAYING;
    }

    public int getPlayerState() {
        return state;
    }

    /** Nothing is heard or drawn, so volume, scale and aspect ratio change nothing. */
    public void setVolume(int volume) {
    }

    public void setScale(float scale) {
    }

    public void setAspectRatio(String aspectRatio) {
    }

    /** Nothing is decoded, so there is no current video track. */
    public Media.VideoTrack getCurrentVideoTrack() {
        return null;
    }

    public IVLCVout getVLCVout() {
        return vout;
    }

    private void send(final int type) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (listener != null) {
                    listener.onEvent(new Event(type));
                }
            }
        });
    }

    /** Nothing is drawn, so only whether views are attached is kept. */
    private static class VideoOutput implements IVLCVout {
        private boolean attached = false;

        @Override
        public void setVideoView(SurfaceView view) {
        }

        @Override
        public void setVideoView(TextureView view) {
        }

        @Override
        public void attachViews() {
            attachViews(null);
        }

        @Override
        public void attachViews(OnNewVideoLayoutListener listener) {
            attached = true;
        }

        @Override
        public void detachViews() {
            attached = false;
        }

        @Override
        public boolean areViewsAttached() {
            return attached;
        }

        @Override
        public void setWindowSize(int width, int height) {
        }
    }
}
