/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.stream.Collectors;

/**
 * Registry of protocols
 */
public class ProtocolFactory {
    private static final Logger log = LogManager.getLogger(ProtocolFactory.class.getName());

    private static ProtocolFactory global;

    private final Set<Protocol> registered = Collections.synchronizedSet(new LinkedHashSet<>());

    /**
     * @return Shared registry, filled with the protocols found through the service loader when first used
     */
    public static synchronized ProtocolFactory get() {
        if(null == global) {
            global = new ProtocolFactory();
            for(Protocol p : ServiceLoader.load(Protocol.class)) {
                global.register(p);
            }
        }
        return global;
    }

    public ProtocolFactory() {
        //
    }

    public ProtocolFactory(final Set<? extends Protocol> protocols) {
        registered.addAll(protocols);
    }

    /**
     * Add protocol, replacing one with the same identifier
     */
    public void register(final Protocol... protocols) {
        for(Protocol protocol : protocols) {
            registered.remove(protocol);
            registered.add(protocol);
        }
    }

    /**
     * Register the connection profiles saved in the profiles folder of the support directory
     */
    public void load() {
        try {
            final String name = PreferencesFactory.get().getProperty("profiles.folder.name");
            if(StringUtils.isBlank(name)) {
                return;
            }
            final Local folder = LocalFactory.get(SupportDirectoryFinderFactory.get().find(), name);
            if(!folder.exists()) {
                return;
            }
            for(Local f : folder.list().filter(new Filter<Local>() {
                @Override
                public boolean accept(final Local file) {
                    return "cyberduckprofile".equals(file.getExtension());
                }
            })) {
                final Protocol profile = ProfileReaderFactory.get().read(f);
                if(null != profile) {
                    log.debug("Register profile {}", profile);
                    this.register(profile);
                }
            }
        }
        catch(Exception e) {
            log.warn("Failure loading profiles. {}", e.getMessage());
        }
    }

    /**
     * @return Enabled protocols
     */
    public List<Protocol> find() {
        synchronized(registered) {
            return registered.stream().filter(Protocol::isEnabled).collect(Collectors.toList());
        }
    }

    /**
     * @param identifier Identifier, type or scheme of a protocol
     * @return Matching protocol or null
     */
    public Protocol forName(final String identifier) {
        if(StringUtils.isBlank(identifier)) {
            return null;
        }
        final List<Protocol> all;
        synchronized(registered) {
            all = new ArrayList<>(registered);
        }
        for(Protocol p : all) {
            if(StringUtils.equals(p.getIdentifier(), identifier)) {
                return p;
            }
        }
        for(Protocol p : all) {
            if(StringUtils.equals(p.getType().name(), identifier)) {
                return p;
            }
        }
        return this.forScheme(identifier);
    }

    /**
     * @param scheme URL scheme
     * @return Enabled protocol handling the scheme or null
     */
    public Protocol forScheme(final String scheme) {
        for(Protocol p : this.find()) {
            if(Arrays.asList(p.getSchemes()).contains(scheme)) {
                return p;
            }
        }
        return null;
    }
}
