/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.vault;

import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.cryptomator.CryptoVault;
import ch.cyberduck.core.features.Vault;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Proxy;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Vaults unlocked for a bookmark, by the absolute path of their folder
 */
public class VaultRegistry {
    private static final Logger log = LogManager.getLogger(VaultRegistry.class.getName());

    /**
     * Registry that keeps no vaults
     */
    public static final VaultRegistry DISABLED = new VaultRegistry(null) {
        @Override
        public boolean add(final Vault vault) {
            log.warn("Vaults disabled, do not keep {}", vault);
            return false;
        }
    };

    private final Map<String, Vault> vaults = new ConcurrentHashMap<>();

    /**
     * @param prompt Not kept: a vault is unlocked with the prompt that its loader is given
     */
    public VaultRegistry(final PasswordCallback prompt) {
    }

    /**
     * @return False when a vault is already registered for the folder
     */
    public boolean add(final Vault vault) {
        return null == vaults.putIfAbsent(vault.getHome().getAbsolute(), vault);
    }

    /**
     * @return True if the file is a vault folder or inside one
     */
    public boolean contains(final Path file) {
        return this.contains(file, true);
    }

    /**
     * @param recursive Also true for files inside a vault
     * @return True if the file is a vault folder, or inside one when recursive
     */
    public boolean contains(final Path file, final boolean recursive) {
        return null != this.find(file, recursive);
    }

    /**
     * @return Vault the file is in or null
     */
    public Vault find(final Path file) {
        return this.find(file, true);
    }

    private Vault find(final Path file, final boolean recursive) {
        final Vault vault = vaults.get(file.getAbsolute());
        if(null != vault || !recursive) {
            return vault;
        }
        for(Vault v : vaults.values()) {
            if(v.contains(file)) {
                return v;
            }
        }
        return null;
    }

    /**
     * @param proxy Feature of the server
     * @return Feature that hands each call for a file in an unlocked vault to the feature of that vault
     */
    @SuppressWarnings("unchecked")
    public <T> T getFeature(final Session<?> session, final Class<T> type, final T proxy) {
        if(null == proxy || !type.isInterface() || vaults.isEmpty()) {
            return proxy;
        }
        return (T) Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[]{type}, (instance, method, args) -> {
            Object target = proxy;
            // The file is the first path argument, or the first key of the files to delete
            for(Object arg : null == args ? new Object[0] : args) {
                final Object file = arg instanceof Map && !((Map<?, ?>) arg).isEmpty() ? ((Map<?, ?>) arg).keySet().iterator().next() : arg;
                if(file instanceof Path) {
                    final Vault vault = this.find((Path) file);
                    if(vault instanceof CryptoVault) {
                        target = ((CryptoVault) vault).getFeature(session, type, proxy);
                    }
                    break;
                }
            }
            try {
                return method.invoke(target, args);
            }
            catch(InvocationTargetException e) {
                throw e.getCause();
            }
        });
    }

    /**
     * Lock the vault of the folder
     *
     * @return Folder of the vault locked or null when none was unlocked
     */
    public Path close(final Path directory) {
        final Vault vault = this.find(directory);
        if(null == vault) {
            return null;
        }
        vaults.remove(vault.getHome().getAbsolute());
        vault.close();
        return vault.getHome();
    }
}
