/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc.interfaces;

public abstract class AbstractVLCEvent {
    public final int type;

    public AbstractVLCEvent(int type) { this.type = type; }

    public interface Listener<T extends AbstractVLCEvent> {
        void onEvent(T event);
    }
}
