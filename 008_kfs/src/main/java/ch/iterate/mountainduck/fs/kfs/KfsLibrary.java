/*
 * Binds the native kfs library through JNA so that Java can mount and unmount a filesystem
 * described by nested structures. It also exposes strerror, which the exception classes use to
 * turn error numbers into message text.
 */
package ch.iterate.mountainduck.fs.kfs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

//extern 'C'
public interface KfsLibrary extends Library {
    /**
     * Native.load maps each interface method to the symbol of the same name in the library called
     * kfs.
     */
    static KfsLibrary get() {
        return Native.load("kfs", KfsLibrary.class);
    }

    int kfs_mount(kfsfilesystem filesystem, String shortname, String mountpoint, byte[] address, int port, Integer reserved, Integer options);

    //kfs_unmount(kfsfilesystem_t *filesystem)
    int kfs_unmount(kfsfilesystem filesystem);

    //char *strerror(int);
    String strerror(int i);

    class kfsoptions extends Structure {
        public String mountpoint;
        public boolean readonly;

        // Required by JNA to instantiate the nested structure
        public kfsoptions() {
        }

        public kfsoptions(String mountpoint, boolean readonly) {
            this.mountpoint = mountpoint;
            this.readonly = readonly;
        }

        /**
         * JNA lays out the structure in this order, so the list must match the native struct; a
         * renamed field not updated here breaks the mapping.
         */
        protected List<String> getFieldOrder() {
            return Arrays.asList("mountpoint", "readonly");
        }
    }

    /**
     * Declaring kfsoptions as a field embeds it by value ahead of the opaque context pointer.
     */
    class kfsfilesystem extends Structure {
        public kfsoptions options;
        public Pointer context;

        protected List<String> getFieldOrder() {
            return Arrays.asList("options", "context");
        }
    }
}
