/*
 * JNA bindings to NFS mount and unmount functions in the native volume library, together with the
 * Structures they take; each get() call runs Native.load again.
 */
package ch.iterate.mountainduck.fs.nfs;

import com.sun.jna.Library;
import com.sun.jna.Native;
import com.sun.jna.Pointer;
import com.sun.jna.Structure;

import java.util.Arrays;
import java.util.List;

public interface VolumeLibrary extends Library {

    static VolumeLibrary get() {
        return Native.load("volume", VolumeLibrary.class);
    }

    /**
     * The nfsfilesystem goes in by reference, as JNA passes Structure arguments.
     */
    int mount_nfs(nfsfilesystem filesystem, String host, String path, byte[] fh, int fh_len, Integer uid, Integer gid, Integer image);

    int unmount_nfs(nfsfilesystem filesystem);

    class nfsoptions extends Structure {
        public String mountpoint;
        public int readonly;
        public int nobrowse;

        /**
         * Field order must match the native struct layout, since JNA lays out memory from this
         * list.
         */
        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("mountpoint", "readonly", "nobrowse");
        }

        /**
         * JNA needs this public no-argument constructor to create the struct when it is embedded
         * in nfsfilesystem.
         */
        public nfsoptions() {
        }

        public nfsoptions(String mountpoint, boolean readonly, boolean nobrowse) {
            this.mountpoint = mountpoint;
            // Booleans become C ints, 1 for true and 0 for false.
            this.readonly = readonly ? 1 : 0;
            this.nobrowse = nobrowse ? 1 : 0;
        }
    }

    class nfsfilesystem extends Structure {
        public nfsoptions options;
        public Pointer context;

        @Override
        protected List<String> getFieldOrder() {
            return Arrays.asList("options", "context");
        }
    }
}
