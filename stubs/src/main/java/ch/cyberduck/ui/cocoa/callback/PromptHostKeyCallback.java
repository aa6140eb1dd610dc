/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Asks whether to accept the host key of a server in an alert of the controller; keys accepted are
 * known for the rest of the run.
 */
package ch.cyberduck.ui.cocoa.callback;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.ui.cocoa.controller.UnknownHostKeyAlertController;

import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.util.Base64;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class PromptHostKeyCallback implements HostKeyCallback {
    private static final Map<String, PublicKey> known = new ConcurrentHashMap<>();

    private final Controller controller;

    public PromptHostKeyCallback(final Controller controller) {
        this.controller = controller;
    }

    @Override
    public boolean verify(final Host hostname, final PublicKey key) throws BackgroundException {
        if(key.equals(known.get(hostname.getHostname()))) {
            return true;
        }
        final UnknownHostKeyAlertController sheet = new UnknownHostKeyAlertController(hostname.getHostname(), fingerprint(key), key);
        final ProxyController proxy = controller instanceof ProxyController ? (ProxyController) controller : new ProxyController();
        if(SheetCallback.DEFAULT_OPTION != proxy.alert(sheet)) {
            throw new ConnectionCanceledException();
        }
        known.put(hostname.getHostname(), key);
        return true;
    }

    private static String fingerprint(final PublicKey key) {
        try {
            return String.format("SHA256:%s", Base64.getEncoder().withoutPadding().encodeToString(
                    MessageDigest.getInstance("SHA-256").digest(key.getEncoded())));
        }
        catch(NoSuchAlgorithmException e) {
            return key.getAlgorithm();
        }
    }
}
