/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc;

import android.net.Uri;
import org.videolan.libvlc.interfaces.ILibVLC;
import org.videolan.libvlc.interfaces.IMedia;

public class Media implements IMedia {
    private final Uri uri;

    public Media(ILibVLC libVLC, Uri uri) { this.uri = uri; }

    @Override public Uri getUri() { return uri; }

    @Override public void release() { }
}
