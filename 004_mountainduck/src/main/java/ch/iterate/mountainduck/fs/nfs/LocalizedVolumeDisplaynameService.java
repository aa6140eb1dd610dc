/*
 * Serves a virtual ".localized" directory inside the working directory, holding an "en.strings"
 * file. The file maps the volume's directory name, with the ".localized" suffix removed, to
 * itself. set builds the entries in memory buffers. contains, contents and asBuffer answer lookups
 * against them, and unset closes the buffers.
 */
package ch.iterate.mountainduck.fs.nfs;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.AttributedList;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.SimplePathPredicate;
import ch.cyberduck.core.io.Buffer;
import ch.iterate.mountainduck.fs.DirectoryVolumeService;
import ch.iterate.mountainduck.fs.buffer.MarkerBuffer;
import ch.iterate.mountainduck.fs.buffer.MarkerFileBuffer;
import ch.iterate.mountainduck.fs.buffer.NullBuffer;
import ch.iterate.mountainduck.service.VolumeDisplaynameService;

import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class LocalizedVolumeDisplaynameService implements VolumeDisplaynameService {
    private static final Logger log = LogManager.getLogger(LocalizedVolumeDisplaynameService.class.getName());

    /**
     * Virtual entries keyed by path. asBuffer uses an exact map lookup, while contains and
     * contents match through SimplePathPredicate.
     */
    private final Map<Path, MarkerBuffer> files = new HashMap<>();

    public void set(final Host bookmark, final Path workdir) {
        final Path localized = new Path(workdir, ".localized", EnumSet.of(AbstractPath.Type.directory));
        // The directory has an empty NullBuffer as its content.
        files.put(localized, new NullBuffer());
        final Path en = new Path(localized, "en.strings", EnumSet.of(AbstractPath.Type.file));
        // For a directory named "Docs.localized", location is "Docs" and the file content becomes
        // "Docs" = "Docs"; with the quotes, 16 bytes in UTF-8.
        final String location = StringUtils.removeEnd(new DirectoryVolumeService().borrow(bookmark, workdir).getName(), ".localized");
        final MarkerBuffer enBuffer = new MarkerFileBuffer(en);
        try(OutputStream enOut = enBuffer.getOutputStream()) {
            IOUtils.write(String.format("\"%s\" = \"%s\";", location, location).getBytes(StandardCharsets.UTF_8), enOut);
            // The size is taken from the buffer once the bytes are written, so listings report the
            // true file length.
            en.attributes().setSize(enBuffer.length());
            files.put(en, enBuffer);
        }
        catch(IOException e) {
            // On failure en.strings is not registered, but the .localized directory entry stays.
            log.error("Failure writing .localized/en.strings");
        }
    }

    public void unset() {
        // Closes every buffer held; the map entries themselves are left in place.
        files.values().forEach(Buffer::close);
    }

    public boolean contains(final Path file) {
        return files.keySet().stream().anyMatch(new SimplePathPredicate(file));
    }

    public AttributedList<Path> contents(final Path folder) {
        // Returns the registered paths that the predicate reports as children of the folder. For
        // the workdir that is .localized, and for .localized it is en.strings.
        return new AttributedList<>(files.keySet().stream().filter(path -> new SimplePathPredicate(path).isChild(new SimplePathPredicate(folder)))
                .collect(Collectors.toList()));
    }

    public MarkerBuffer asBuffer(final Path file) {
        return files.get(file);
    }
}
