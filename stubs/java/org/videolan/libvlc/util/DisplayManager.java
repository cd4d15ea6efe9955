/* Stand-in for libVLC (org.videolan.android:libvlc-all), whose native code cannot load under Robolectric:
 * only the members that PlayerActivity calls. It sits ahead of the real classes on the test class path. */
package org.videolan.libvlc.util;

public class DisplayManager {
}
