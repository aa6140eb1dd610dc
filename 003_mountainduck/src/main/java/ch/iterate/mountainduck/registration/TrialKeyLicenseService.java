/*
 * Downloads a trial license over WebDAV with TLS, saves it to a temporary file, verifies it and,
 * if it is valid, copies it into the application support directory. install parses a fixed HTTPS
 * address into a Host, using a protocol factory that holds only an enabled DAV SSL protocol, and
 * then calls download. download schedules a background action on the controller. That action reads
 * the resource with the device's unique id as request parameter uuid, writes the stream to a
 * temporary file named after the same id and builds a MountainduckLicenseKey from it. The callback
 * is passed to verification and is told through installed when the license succeeds.
 */
package ch.iterate.mountainduck.registration;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.CertificateIdentityCallbackFactory;
import ch.cyberduck.core.CertificateStoreFactory;
import ch.cyberduck.core.CertificateTrustCallbackFactory;
import ch.cyberduck.core.ConnectionService;
import ch.cyberduck.core.Controller;
import ch.cyberduck.core.DisabledConnectionCallback;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.HostKeyCallback;
import ch.cyberduck.core.HostParser;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.LoginCallback;
import ch.cyberduck.core.MacUniqueIdService;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.Session;
import ch.cyberduck.core.SessionPoolFactory;
import ch.cyberduck.core.UniqueIdService;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.dav.DAVSSLProtocol;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.exception.HostParserException;
import ch.cyberduck.core.features.Read;
import ch.cyberduck.core.io.StreamCopier;
import ch.cyberduck.core.local.DefaultLocalTouchFeature;
import ch.cyberduck.core.local.TemporaryFileServiceFactory;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;
import ch.cyberduck.core.proxy.ProxyFactory;
import ch.cyberduck.core.ssl.DefaultTrustManagerHostnameCallback;
import ch.cyberduck.core.ssl.KeychainX509KeyManager;
import ch.cyberduck.core.ssl.KeychainX509TrustManager;
import ch.cyberduck.core.threading.CancelCallback;
import ch.cyberduck.core.threading.ControllerBackgroundAction;
import ch.cyberduck.core.transfer.TransferStatus;
import ch.cyberduck.core.vault.VaultRegistryFactory;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Collections;
import java.util.EnumSet;
import java.util.concurrent.Future;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Receive a trial registration key.
 */
public class TrialKeyLicenseService {
    private static final Logger log = LogManager.getLogger(TrialKeyLicenseService.class.getName());

    /**
     * Runs the background action and supplies the certificate, password and trust prompts used to
     * build the session pool.
     */
    private final Controller controller;
    /**
     * Supplies the id sent as the uuid parameter and used in the temporary file name; getUUID is
     * called twice for each download.
     */
    private final UniqueIdService uuid;

    /**
     * Uses the platform unique id service by default; the second constructor accepts a different
     * id source.
     */
    public TrialKeyLicenseService(final Controller controller) {
        this(controller, new MacUniqueIdService());
    }

    public TrialKeyLicenseService(final Controller controller, final UniqueIdService uuid) {
        this.controller = controller;
        this.uuid = uuid;
    }

    public void install(final Callback callback) {
        try {
            // The anonymous protocol reports itself as enabled so the parser can match the https
            // address against this single protocol.
            final Host resource = new HostParser(new ProtocolFactory(Collections.singleton(new DAVSSLProtocol() {
                @Override
                public boolean isEnabled() {
                    return true;
                }
            }))).get("https://licensing.example/trial");
            log.info("Fetch trial license from {}", resource);
            this.download(callback, resource);
        }
        catch(HostParserException e) {
            log.error(e.getDetail());
        }
    }

    /**
     * Returns the future of the background action, which install ignores. The pool is built for
     * transfer use, with keychain-backed trust and key managers bound to the resource host and
     * with the prompt-free connection service below.
     */
    protected Future<License> download(final Callback callback, final Host resource) {
        return controller.background(new ControllerBackgroundAction<License>(controller, SessionPoolFactory.create(
            new SimpleConnectionService(), controller, resource,
            new KeychainX509TrustManager(
                CertificateTrustCallbackFactory.get(controller),
                new DefaultTrustManagerHostnameCallback(resource), CertificateStoreFactory.get()),
            new KeychainX509KeyManager(CertificateIdentityCallbackFactory.get(controller), resource, CertificateStoreFactory.get()),
            VaultRegistryFactory.get(PasswordCallbackFactory.get(controller)), SessionPoolFactory.Usage.transfer)) {
            @Override
            public License run(final Session<?> connection) throws BackgroundException {
                final Read read = connection.getFeature(Read.class);
                final TransferStatus options = new TransferStatus();
                options.setParameters(Collections.singletonMap("uuid", uuid.getUUID()));
                final InputStream in = read.read(new Path(resource.getDefaultPath(), EnumSet.of(AbstractPath.Type.file)), options, new DisabledConnectionCallback());
                final Local temporary = TemporaryFileServiceFactory.get().create(String.format("%s.mountainducklicense", uuid.getUUID()));
                // Touching creates the file before its output stream is opened.
                new DefaultLocalTouchFeature().touch(temporary);
                final OutputStream out = temporary.getOutputStream(false);
                // A length of -1 marks the size as unknown, so the copy runs until the input ends.
                // The same status object is passed as both StreamCopier arguments.
                final TransferStatus copyStatus = new TransferStatus().setLength(-1L);
                log.info("Copying trial license to {}", temporary);
                new StreamCopier(copyStatus, copyStatus).transfer(in, out);
                final License trial = new MountainduckLicenseKey(temporary);
                // Verification covers both the signature and the expiry, and the callback is
                // handed on to the verifiers. Only a valid license is copied into the support
                // directory under the temporary file's name.
                if(trial.verify(callback)) {
                    final Local target = LocalFactory.get(SupportDirectoryFinderFactory.get().find(), temporary.getName());
                    temporary.copy(target);
                    log.info("Installed trial license to {}", target);
                    callback.installed(trial);
                }
                // The future yields the license whether or not it verified, so callers of download
                // must check its validity themselves.
                return trial;
            }
        });
    }

    /**
     * Extends the verifier callback so that one object receives both verification failures and the
     * installed notification.
     */
    public interface Callback extends LicenseVerifierCallback {
        void installed(License license);
    }

    /**
     * Opens sessions without prompts: the host key and login callbacks are no-ops, and the proxy
     * comes from ProxyFactory.
     */
    private static final class SimpleConnectionService implements ConnectionService {
        @Override
        public boolean check(final Session<?> session, final CancelCallback callback) throws BackgroundException {
            // Returns false when the session is already connected and true after it opens a new
            // connection, so the result tells whether a connection was made.
            if(session.isConnected()) {
                return false;
            }
            // reconnect
            this.connect(session, callback);
            return true;
        }

        @Override
        public void connect(final Session<?> session, final CancelCallback cancel) throws BackgroundException {
            session.open(ProxyFactory.get(), HostKeyCallback.noop, LoginCallback.noop, cancel);
        }

        @Override
        public void close(final Session<?> session) {
            // Errors on close are logged and swallowed, so releasing a session never throws.
            try {
                session.close();
            }
            catch(BackgroundException e) {
                log.warn("Ignore failure closing connection {}", e.getMessage());
            }
        }
    }
}
