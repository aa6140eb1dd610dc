/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sftp.openssh;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.sftp.SSHPublicKeyEncoder;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.security.PublicKey;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Verifies host keys against an OpenSSH known hosts file. Unknown and changed keys are passed to
 * the subclass to decide.
 */
public abstract class OpenSSHHostKeyVerifier implements HostKeyCallback {
    private static final Logger log = LogManager.getLogger(OpenSSHHostKeyVerifier.class.getName());

    private final Local file;
    /**
     * Keys accepted for this run only, by host name and key type
     */
    private final Map<String, byte[]> accepted = new ConcurrentHashMap<>();

    public OpenSSHHostKeyVerifier(final Local file) {
        this.file = file;
    }

    @Override
    public boolean verify(final Host host, final PublicKey key) throws BackgroundException {
        final String type = SSHPublicKeyEncoder.type(key);
        final byte[] blob = SSHPublicKeyEncoder.encode(key);
        final byte[] session = accepted.get(entry(host, type));
        if(null != session) {
            if(Arrays.equals(session, blob)) {
                return true;
            }
            return this.isChangedKeyAccepted(host, key);
        }
        boolean changed = false;
        for(String line : this.read()) {
            final String[] fields = StringUtils.split(line.trim());
            if(fields.length < 3 || line.trim().startsWith("#")) {
                continue;
            }
            if(!matches(fields[0], host)) {
                continue;
            }
            if(!fields[1].equals(type)) {
                continue;
            }
            try {
                if(Arrays.equals(Base64.getDecoder().decode(fields[2]), blob)) {
                    return true;
                }
                changed = true;
            }
            catch(IllegalArgumentException e) {
                log.warn("Invalid key in line {}", line);
            }
        }
        if(changed) {
            return this.isChangedKeyAccepted(host, key);
        }
        return this.isUnknownKeyAccepted(host, key);
    }

    /**
     * @return True to accept a key of a host not in the known hosts file
     */
    protected abstract boolean isUnknownKeyAccepted(Host hostname, PublicKey key) throws BackgroundException;

    /**
     * @return True to accept a key different from the one in the known hosts file
     */
    protected abstract boolean isChangedKeyAccepted(Host hostname, PublicKey key) throws BackgroundException;

    /**
     * Accept the key
     *
     * @param persist Also add it to the known hosts file
     */
    protected void allow(final Host host, final PublicKey key, final boolean persist) {
        final String type = SSHPublicKeyEncoder.type(key);
        final byte[] blob = SSHPublicKeyEncoder.encode(key);
        accepted.put(entry(host, type), blob);
        if(persist) {
            final String line = String.format("%s %s %s%n", name(host), type, Base64.getEncoder().encodeToString(blob));
            try {
                final java.nio.file.Path path = Paths.get(file.getAbsolute());
                if(null != path.getParent()) {
                    Files.createDirectories(path.getParent());
                }
                Files.write(path, line.getBytes(StandardCharsets.UTF_8), StandardOpenOption.CREATE, StandardOpenOption.APPEND);
            }
            catch(IOException e) {
                log.warn("Failure {} saving host key to {}", e, file);
            }
        }
    }

    private List<String> read() {
        try {
            final java.nio.file.Path path = Paths.get(file.getAbsolute());
            if(Files.exists(path)) {
                return Files.readAllLines(path, StandardCharsets.UTF_8);
            }
        }
        catch(IOException e) {
            log.warn("Failure {} reading {}", e, file);
        }
        return java.util.Collections.emptyList();
    }

    private static String entry(final Host host, final String type) {
        return String.format("%s %s", name(host), type);
    }

    /**
     * @return Host name as written in the known hosts file, with the port when not 22
     */
    private static String name(final Host host) {
        if(host.getPort() == 22 || host.getPort() <= 0) {
            return host.getHostname();
        }
        return String.format("[%s]:%d", host.getHostname(), host.getPort());
    }

    private static boolean matches(final String hosts, final Host host) {
        for(String pattern : StringUtils.split(hosts, ',')) {
            // Host patterns are compared as plain text in this stub, so hashed names (starting
            // "|1|"), wildcards, negations and "@" markers never match. OpenSSH known hosts files
            // allow all of these.
            if(pattern.equals(name(host)) || pattern.equals(host.getHostname()) && host.getPort() == 22) {
                return true;
            }
        }
        return false;
    }
}
