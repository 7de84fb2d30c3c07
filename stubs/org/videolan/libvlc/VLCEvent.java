// Stand-in for org.videolan.libvlc.VLCEvent: the base of the events a player sends its listener.
package org.videolan.libvlc;

public class VLCEvent {
    public final int type;

    protected VLCEvent(int type) {
        this.type = type;
    }
}
