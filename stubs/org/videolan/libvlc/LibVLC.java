// Stand-in for org.videolan.libvlc.LibVLC, the video library's instance, whose native code cannot
// load on a JVM. It holds nothing: players and media made with it decode nothing.
package org.videolan.libvlc;

import android.content.Context;

public class LibVLC {
    public LibVLC(Context context) {
    }
}
