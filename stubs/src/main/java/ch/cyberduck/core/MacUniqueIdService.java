/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.UUID;

import org.apache.commons.lang3.StringUtils;

/**
 * Identifier of this machine: the hardware UUID on a Mac; on this machine the machine id of the system
 * (/etc/machine-id), else a UUID derived from the host name and user.
 */
public class MacUniqueIdService implements UniqueIdService {

    @Override
    public String getUUID() throws LocalAccessDeniedException {
        for(String file : new String[]{"/etc/machine-id", "/var/lib/dbus/machine-id"}) {
            final Path path = Paths.get(file);
            if(Files.isReadable(path)) {
                try {
                    final String id = StringUtils.trim(new String(Files.readAllBytes(path), StandardCharsets.UTF_8));
                    if(StringUtils.isNotBlank(id)) {
                        return UUID.nameUUIDFromBytes(id.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
                    }
                }
                catch(IOException e) {
                    throw new LocalAccessDeniedException(String.format("Failure reading %s", file), e);
                }
            }
        }
        final String seed = String.format("%s@%s", System.getProperty("user.name"), System.getenv().getOrDefault("HOSTNAME", "localhost"));
        return UUID.nameUUIDFromBytes(seed.getBytes(StandardCharsets.UTF_8)).toString().toUpperCase();
    }
}
