/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc.util;

import android.content.Context;
import android.widget.FrameLayout;

/** Draws nothing: there is no video output here. */
public class VLCVideoLayout extends FrameLayout {
    public VLCVideoLayout(Context context) { super(context); }
}
