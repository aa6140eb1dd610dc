/*
 * Stand-in for the macOS host: the File Provider daemon and the extension it launches, headless. It carries out the
 * host side of the program's CallbackFileProviderManager and NSFileProviderManager bindings (see Rococoa#implement).
 * It keeps the registered domains in the program's support folder (so they are kept across a restart), shows each
 * in a folder of its display name under the one storage folder CloudStorage there, hands out a connection to the
 * extension for each domain, whose setup says hello to the handler the program exports over it, and keeps what the
 * program asks of it. Download and modification requests are kept and completed: the system's part that would then
 * call the extension to fetch or upload the item is not there.
 */
package ch.cyberduck.binding.fileprovider;

import ch.cyberduck.binding.foundation.NSArray;
import ch.cyberduck.binding.foundation.NSData;
import ch.cyberduck.binding.foundation.NSDictionary;
import ch.cyberduck.binding.foundation.NSObject;
import ch.cyberduck.binding.foundation.NSRange;
import ch.cyberduck.binding.foundation.NSURL;
import ch.cyberduck.core.preferences.SupportDirectoryFinderFactory;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.Foundation;
import org.rococoa.ID;
import org.rococoa.ObjCClass;
import org.rococoa.ObjCObject;
import org.rococoa.Rococoa;

public final class FileProviderDaemon {

    /**
     * Containers the program signalled for change enumeration
     */
    public final List<String> signaled = new CopyOnWriteArrayList<>();
    /**
     * Items the program asked to download
     */
    public final List<String> downloads = new CopyOnWriteArrayList<>();
    /**
     * Items the program asked to upload again
     */
    public final List<String> modifications = new CopyOnWriteArrayList<>();
    /**
     * Items kept downloaded, reported to the materialized set enumerator
     */
    public final List<NSObject> materialized = new CopyOnWriteArrayList<>();
    /**
     * Items whose download was removed, reported to the materialized set enumerator
     */
    public final List<String> evicted = new CopyOnWriteArrayList<>();
    /**
     * Status text shown for each disconnected domain by identifier
     */
    public final Map<String, String> disconnected = new ConcurrentHashMap<>();
    /**
     * Handler the program exported over its connection to the extension of each domain by identifier
     */
    public final Map<String, ID> exported = new ConcurrentHashMap<>();

    /**
     * Carry out the calls of the program's File Provider bindings from now on
     */
    public FileProviderDaemon register() {
        for(String name : new String[]{"CallbackFileProviderManager", "NSFileProviderManager", "FileProviderExtension", "NSFileProviderEnumerator"}) {
            Rococoa.implement(name, this);
        }
        return this;
    }

    /**
     * @return Registered domains, kept in the support folder
     */
    public synchronized List<NSObject> domains() throws IOException {
        final List<NSObject> domains = new ArrayList<>();
        final Path file = folder("FileProvider").resolve("Domains");
        for(String line : Files.exists(file) ? Files.readAllLines(file) : new ArrayList<String>()) {
            // Identifier, UUID in the user info, display name
            final String[] fields = line.split("\t", 3);
            final Domain domain = new Domain();
            domain.id().properties().put("identifier", fields[0]);
            domain.id().properties().put("userInfo", NSDictionary.dictionaryWithObjectsForKeys(NSArray.arrayWithObjects(fields[1]), NSArray.arrayWithObjects("uuid")));
            domain.id().properties().put("displayName", fields[2]);
            domains.add(domain);
        }
        return domains;
    }

    private synchronized void save(final List<? extends ObjCObject> domains) throws IOException {
        final List<String> lines = new ArrayList<>();
        for(ObjCObject domain : domains) {
            lines.add(String.join("\t", property(domain, "identifier"),
                    String.valueOf(((NSDictionary) domain.id().properties().get("userInfo")).objectForKey("uuid")), property(domain, "displayName")));
        }
        Files.write(folder("FileProvider").resolve("Domains"), lines);
    }

    private static Path folder(final String name) throws IOException {
        return Files.createDirectories(Paths.get(SupportDirectoryFinderFactory.get().find().getAbsolute(), name));
    }

    private static String property(final ObjCObject object, final String key) {
        return (String) object.id().properties().get(key);
    }

    private static ObjCObject domain(final ObjCObject manager) {
        return Foundation.send(manager.id(), "domain", ObjCObject.class);
    }

    /**
     * @return Identifier of the domain the manager serves
     */
    private static String identifier(final ObjCObject manager) {
        return property(domain(manager), "identifier");
    }

    private static void complete(final ID completionHandler, final ObjCObject result) {
        // Every request succeeds here, because the error passed is always null; the File Provider
        // framework hands over an error when a request fails.
        Foundation.send(completionHandler, "didFinish:withError:", void.class, result, null);
    }

    /**
     * @return New host object of the named class
     */
    private static NSObject object(final String name) {
        return Rococoa.createClass(name, _Class.class).alloc();
    }

    private interface _Class extends ObjCClass {
        NSObject alloc();
    }

    /**
     * A registered domain, whose properties read back through the program's domain binding
     */
    public static final class Domain extends NSObject {
        public NSDictionary userInfo() {
            return (NSDictionary) this.id().properties().get("userInfo");
        }
    }

    // CallbackFileProviderManager, class and instance methods

    public void list(final ID completionHandler) throws IOException {
        complete(completionHandler, NSArray.arrayWithObjects(this.domains().toArray(new NSObject[0])));
    }

    public synchronized void remove_completionHandler(final ObjCObject domain, final ID completionHandler) throws IOException {
        final List<NSObject> domains = this.domains();
        domains.removeIf(d -> Objects.equals(property(d, "identifier"), property(domain, "identifier")));
        this.save(domains);
        complete(completionHandler, null);
    }

    public synchronized void reconnect_completionHandler(final ObjCObject self, final ObjCObject manager, final ID completionHandler) throws IOException {
        final ObjCObject domain = domain(self);
        final List<ObjCObject> domains = new ArrayList<>(this.domains());
        if(domains.stream().noneMatch(d -> Objects.equals(property(d, "identifier"), property(domain, "identifier")))) {
            domains.add(domain);
            this.save(domains);
        }
        disconnected.remove(property(domain, "identifier"));
        complete(completionHandler, null);
    }

    public void disconnect_reason_options_completionHandler(final ObjCObject self, final ObjCObject manager, final String reason, final int options,
                                                            final ID completionHandler) {
        final String identifier = identifier(self);
        disconnected.put(identifier, reason);
        // The extension of the domain quits
        Foundation.send(exported.get(identifier), "quit", void.class);
        complete(completionHandler, null);
    }

    public void getUserVisibleURLForItem_identifier_completionHandler(final ObjCObject self, final ObjCObject manager, final String itemIdentifier,
                                                                      final ID completionHandler) throws IOException {
        // The item identifier is ignored, so every item maps to the domain's folder; the framework
        // gives the URL of that item.
        complete(completionHandler, NSURL.fileURLWithPath(Files.createDirectories(folder("CloudStorage").resolve(property(domain(self), "displayName"))).toString()));
    }

    public void getFileProviderServices_at_completionHandler(final ObjCObject manager, final NSURL url, final ID completionHandler) {
        complete(completionHandler, object("NSFileProviderService"));
    }

    public void getFileProviderConnection_service_completionHandler_interruptionHandler_exportedObject(
            final ObjCObject self, final ObjCObject manager, final ObjCObject service, final ID completionHandler, final ID interruptionHandler,
            final ID exportedObject) {
        final String identifier = identifier(self);
        exported.put(identifier, exportedObject);
        final NSObject extension = object("FileProviderExtension");
        extension.id().properties().put("domain", identifier);
        final NSObject connection = object("NSXPCConnection");
        connection.id().properties().put("remoteObjectProxy", extension);
        complete(completionHandler, connection);
    }

    public void signalErrorResolved_error_completionHandler(final ObjCObject manager, final ObjCObject error, final ID completionHandler) {
        // Completes without further effect; the framework resumes work it held back for that
        // error.
        complete(completionHandler, null);
    }

    public void signalEnumeratorForContainer_identifier_completionHandler(final ObjCObject manager, final String container, final ID completionHandler) {
        signaled.add(container);
        complete(completionHandler, null);
    }

    public void requestDownloadForItemWithIdentifier_identifier_requestedRange_completionHandler(final ObjCObject manager, final String itemIdentifier,
                                                                                                final NSRange range, final ID completionHandler) {
        downloads.add(itemIdentifier);
        complete(completionHandler, null);
    }

    public void requestModification_fields_identifier_completionHandler(final ObjCObject manager, final int fields, final String itemIdentifier,
                                                                        final ID completionHandler) {
        modifications.add(itemIdentifier);
        complete(completionHandler, null);
    }

    public void evictItem_identifier_completionHandler(final ObjCObject manager, final String itemIdentifier, final ID completionHandler) {
        evicted.add(itemIdentifier);
        complete(completionHandler, null);
    }

    public void waitForStabilization_completionHandler(final ObjCObject manager, final ID completionHandler) {
        // Completes at once; the framework calls back only after the domain's pending changes have
        // settled.
        complete(completionHandler, null);
    }

    // NSFileProviderManager

    public NSObject enumeratorForMaterializedItems() {
        return object("NSFileProviderEnumerator");
    }

    public NSObject enumeratorForPendingItems() {
        return object("NSFileProviderEnumerator");
    }

    // NSFileProviderEnumerator: the materialized set reports its changes, the pending set has nothing pending

    public void enumerateChangesForObserver_fromSyncAnchor(final ID observer, final NSData anchor) {
        Foundation.send(observer, "didUpdateItems:", void.class, NSArray.arrayWithObjects(materialized.toArray(new NSObject[0])));
        Foundation.send(observer, "didDeleteItemsWithIdentifiers:", void.class, NSArray.arrayWithObjects(evicted.toArray(new String[0])));
        Foundation.send(observer, "finishEnumeratingChangesUpToSyncAnchor:moreComing:", void.class, NSData.dataWithBase64EncodedString("MQ=="), false);
    }

    public void enumerateItemsForObserver_startingAtPage(final ID observer, final NSData page) {
        Foundation.send(observer, "didEnumerateItems:", void.class, NSArray.array());
        Foundation.send(observer, "finishEnumeratingUpToPage:", void.class, NSData.dataWithBase64EncodedString("MA=="));
    }

    // FileProviderExtension: launched, it says hello to the handler the program exported over the connection of its domain

    public void setup(final ObjCObject self) {
        Foundation.send(exported.get(property(self, "domain")), "handshake", void.class);
    }
}
