/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc;

import android.content.Context;
import java.util.List;
import org.videolan.libvlc.interfaces.ILibVLC;

public class LibVLC implements ILibVLC {
    public LibVLC(Context context, List<String> options) { }

    @Override public void release() { }
}
