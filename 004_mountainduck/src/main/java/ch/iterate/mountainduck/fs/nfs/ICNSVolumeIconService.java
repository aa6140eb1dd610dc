package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.ApplicationResourcesFinderFactory;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.MarkerFileBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;
import ch.iterate.mountainduck.service.VolumeIconService;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.EnumSet;

import org.apache.commons.io.IOUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Serves a virtual ".VolumeIcon.icns" file in the volume root so the mounted volume shows the icon
 * of the bookmark's protocol. The icon is read from the application resources.
 */
public class ICNSVolumeIconService implements VolumeIconService {
    private static final Logger log = LogManager.getLogger(ICNSVolumeIconService.class.getName());

    private Path icon;
    /**
     * Starts as a NullBuffer, so asBuffer never returns null before set or after unset.
     */
    private MarkerBuffer buffer = new NullBuffer();

    @Override
    public void set(final Host bookmark, final Path workdir) {
        // The icon file is named after the protocol icon, e.g. "file.icns" for a protocol with
        // icon "file". Without such a resource no icon is served.
        final Local resource = LocalFactory.get(ApplicationResourcesFinderFactory.get().find(),
                String.format("%s.icns", bookmark.getProtocol().icon()));
        // Without the resource, any icon and buffer from an earlier call are left unchanged.
        if(!resource.exists()) {
            log.warn("No volume icon {} for {}", resource, bookmark);
            return;
        }
        final Path file = new Path(workdir, ".VolumeIcon.icns", EnumSet.of(AbstractPath.Type.file));
        final MarkerBuffer contents = new MarkerFileBuffer(file);
        // try-with-resources closes the output before the length is read below.
        try(InputStream in = resource.getInputStream(); OutputStream out = contents.getOutputStream()) {
            IOUtils.copy(in, out);
        }
        catch(AccessDeniedException | IOException e) {
            log.error("Failure reading volume icon {}. {}", resource, e.getMessage());
            // On failure the new buffer is closed, and the earlier icon and buffer are kept.
            contents.close();
            return;
        }
        // The size is set from the written buffer so that lookups report the real byte length.
        file.attributes().setSize(contents.length());
        // Fields are assigned only after the copy succeeded.
        this.icon = file;
        this.buffer = contents;
    }

    @Override
    public void unset() {
        buffer.close();
        buffer = new NullBuffer();
        icon = null;
    }

    @Override
    public boolean contains(final Path file) {
        if(null == icon) {
            return false;
        }
        return new SimplePathPredicate(icon).test(file);
    }

    @Override
    public MarkerBuffer asBuffer(final Path file) {
        // The same buffer is returned for any file, so callers should check contains first.
        return buffer;
    }
}
