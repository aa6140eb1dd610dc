/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.proxy.ProxyFactory;
import ch.cyberduck.core.threading.CancelCallback;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.text.MessageFormat;

/**
 * Opens the session and logs in, filling in a saved password; a bookmark connected is added once to the history
 */
public class LoginConnectionService implements ConnectionService {
    private static final Logger log = LogManager.getLogger(LoginConnectionService.class.getName());

    private final LoginCallback prompt;
    private final HostKeyCallback key;
    private final HostPasswordStore keychain;
    private final ProgressListener listener;

    public LoginConnectionService(final LoginCallback prompt, final HostKeyCallback key,
                                  final HostPasswordStore keychain, final ProgressListener listener) {
        this.prompt = prompt;
        this.key = key;
        this.keychain = keychain;
        this.listener = listener;
    }

    @Override
    public boolean check(final Session<?> session, final CancelCallback callback) throws BackgroundException {
        if(session.isConnected()) {
            return false;
        }
        this.connect(session, callback);
        return true;
    }

    @Override
    public void connect(final Session<?> session, final CancelCallback cancel) throws BackgroundException {
        final Host bookmark = session.getHost();
        listener.message(MessageFormat.format(LocaleFactory.localizedString("Opening {0} connection to {1}", "Status"),
                bookmark.getProtocol().getName(), bookmark.getHostname()));
        final Credentials credentials = bookmark.getCredentials();
        if(StringUtils.isNotBlank(credentials.getUsername()) && StringUtils.isBlank(credentials.getPassword())) {
            final String password = keychain.findLoginPassword(bookmark);
            if(StringUtils.isNotBlank(password)) {
                credentials.setPassword(password);
            }
        }
        session.open(ProxyFactory.get(), key, prompt, cancel);
        listener.message(MessageFormat.format(LocaleFactory.localizedString("{0} connection opened", "Status"),
                bookmark.getProtocol().getName()));
        try {
            // When login fails, this stub closes the session and rethrows at once. The core
            // library's service instead asks the user through the login prompt for new credentials
            // and tries again.
            session.login(prompt, cancel);
        }
        catch(BackgroundException e) {
            this.close(session);
            throw e;
        }
        listener.message(MessageFormat.format(LocaleFactory.localizedString("Login successful", "Credentials"),
                bookmark.getHostname()));
        final HistoryCollection history = HistoryCollection.defaultCollection();
        synchronized(history) {
            if(null == history.lookup(bookmark.getUuid())) {
                history.add(bookmark);
            }
        }
    }

    @Override
    public void close(final Session<?> session) {
        try {
            session.close();
        }
        catch(BackgroundException e) {
            log.warn("Ignore failure closing connection {}", e.getMessage());
        }
    }
}
