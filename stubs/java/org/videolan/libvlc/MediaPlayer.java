/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc;

import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import org.videolan.libvlc.interfaces.AbstractVLCEvent;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;
import org.videolan.libvlc.util.DisplayManager;
import org.videolan.libvlc.util.VLCVideoLayout;

/** Opens the media's address and reports Playing, or EncounteredError when it can't be read; decodes nothing. */
public class MediaPlayer {
    public static class Event extends AbstractVLCEvent {
        public static final int Playing = 0x104;
        public static final int EndReached = 0x109;
        public static final int EncounteredError = 0x10a;

        protected Event(int type) { super(type); }
    }

    public interface EventListener extends AbstractVLCEvent.Listener<Event> { }

    public enum ScaleType { SURFACE_BEST_FIT, SURFACE_FIT_SCREEN, SURFACE_FILL }

    public static class TrackDescription {
        public final int id;
        public final String name;

        TrackDescription(int id, String name) { this.id = id; this.name = name; }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    private IMedia media;
    private EventListener listener;
    private ScaleType scale = ScaleType.SURFACE_BEST_FIT;
    private float rate = 1f;
    private long startedAt = -1, offset;
    private volatile boolean stopped;

    public MediaPlayer(ILibVLC libVLC) { }

    public void attachViews(VLCVideoLayout layout, DisplayManager dm, boolean subtitles, boolean textureView) { }

    public void detachViews() { }

    public void setMedia(IMedia media) { this.media = media; }

    public synchronized void setEventListener(EventListener listener) { this.listener = listener; }

    /**
     * Unlike libVLC, which decodes the media, this reads one byte of the address and posts Playing
     * or EncounteredError to the main looper. EndReached is not posted here.
     */
    public void play() {
        final String address = media.getUri().toString();
        stopped = false;
        new Thread(() -> {
            int type;
            try {
                HttpURLConnection c = (HttpURLConnection) new URL(address).openConnection();
                try (InputStream in = c.getInputStream()) {
                    type = in.read() >= 0 ? Event.Playing : Event.EncounteredError;
                }
            } catch (Exception e) {
                type = Event.EncounteredError;
            }
            final int t = type;
            main.post(() -> {
                if (stopped) return;
                if (t == Event.Playing) startedAt = SystemClock.elapsedRealtime();
                if (listener != null) listener.onEvent(new Event(t));
            });
        }).start();
    }

    public void stop() { stopped = true; startedAt = -1; }

    public void release() { stop(); listener = null; }

    /**
     * Unlike libVLC's decoder position, this is offset plus elapsed time since Playing, scaled by
     * rate.
     */
    public long getTime() { return startedAt < 0 ? 0 : offset + (long) ((SystemClock.elapsedRealtime() - startedAt) * rate); }

    public long setTime(long time) { offset = time; if (startedAt >= 0) startedAt = SystemClock.elapsedRealtime(); return time; }

    /** Unknown, as for a live stream. */
    public long getLength() { return 0; }

    public ScaleType getVideoScale() { return scale; }

    public void setVideoScale(ScaleType type) { scale = type; }

    public float getRate() { return rate; }

    public void setRate(float rate) { offset = getTime(); if (startedAt >= 0) startedAt = SystemClock.elapsedRealtime(); this.rate = rate; }

    /** No tracks are demuxed here. */
    public TrackDescription[] getAudioTracks() { return null; }

    public TrackDescription[] getSpuTracks() { return null; }

    public boolean setAudioTrack(int id) { return false; }

    public boolean setSpuTrack(int id) { return false; }
}
