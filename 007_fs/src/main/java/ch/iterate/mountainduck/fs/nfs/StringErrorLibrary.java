/*
 * JNA binding to strerror in the native volume library; each get() call runs Native.load again.
 */
package ch.iterate.mountainduck.fs.nfs;

import com.sun.jna.Library;
import com.sun.jna.Native;

public interface StringErrorLibrary extends Library {
    static StringErrorLibrary get() {
        return Native.load("volume", StringErrorLibrary.class);
    }

    String strerror(int errno);
}
