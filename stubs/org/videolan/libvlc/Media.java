// Stand-in for org.videolan.libvlc.Media: a stream location for a player. Nothing is opened or
// decoded, so a media reports no tracks (and no Track or VideoTrack is ever made); callers then keep
// their last known sizes.
package org.videolan.libvlc;

import android.net.Uri;

public class Media {
    public static class Track {
        public static class Type {
            public static final int Video = 1;
        }

        public int type;
    }

    public static class VideoTrack extends Track {
        /** The two orientations that turn the picture a quarter turn. */
        public static class Orientation {
            public static final int LeftBottom = 5;
            public static final int RightTop = 6;
        }

        public int width;
        public int height;
        public int sarNum;
        public int sarDen;
        public int orientation;
    }

    final Uri uri;

    public Media(LibVLC libVlc, Uri uri) {
        this.uri = uri;
    }

    /** Nothing is held, and a player that was given this media keeps using it. */
    public void release() {
    }

    public int getTrackCount() {
        return 0;
    }

    /** There is no track at any index. */
    public Track getTrack(int index) {
        return null;
    }
}
