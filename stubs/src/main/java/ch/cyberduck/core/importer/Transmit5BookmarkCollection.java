/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.importer;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;
import ch.cyberduck.core.exception.AccessDeniedException;

import java.io.InputStream;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import com.dd.plist.NSDictionary;
import com.dd.plist.NSObject;
import com.dd.plist.PropertyListParser;

/**
 * Bookmarks of Transmit 5, one .favoriteMetadata property list each in its metadata folder
 */
public class Transmit5BookmarkCollection extends ThirdpartyBookmarkCollection {
    private static final Logger log = LogManager.getLogger(Transmit5BookmarkCollection.class.getName());

    @Override
    public String getBundleIdentifier() {
        return "com.panic.Transmit";
    }

    @Override
    public String getName() {
        return "Transmit 5";
    }

    @Override
    protected String getPath() {
        return "Library/Application Support/com.panic.Transmit/Metadata";
    }

    @Override
    public String getConfiguration() {
        return "bookmark.import.com.panic.Transmit5";
    }

    @Override
    protected void parse(final Local folder) throws AccessDeniedException {
        for(Local file : folder.list()) {
            if(!"favoriteMetadata".equals(file.getExtension())) {
                continue;
            }
            final NSObject root;
            try(InputStream in = file.getInputStream()) {
                root = PropertyListParser.parse(in);
            }
            catch(Exception e) {
                log.warn("Failure {} reading {}", e.getMessage(), file);
                continue;
            }
            if(!(root instanceof NSDictionary)) {
                continue;
            }
            final NSDictionary dict = (NSDictionary) root;
            final String server = value(dict, "com_panic_transmit_server");
            if(StringUtils.isBlank(server)) {
                continue;
            }
            final Protocol protocol = ProtocolFactory.get().forName(StringUtils.lowerCase(value(dict, "com_panic_transmit_protocol")));
            if(null == protocol) {
                log.warn("Unknown protocol for bookmark in {}", file);
                continue;
            }
            final String port = value(dict, "com_panic_transmit_port");
            final Host bookmark = StringUtils.isNumeric(port) ? new Host(protocol, server, Integer.parseInt(port)) : new Host(protocol, server);
            final String nickname = value(dict, "com_panic_transmit_nickname");
            if(StringUtils.isNotBlank(nickname)) {
                bookmark.setNickname(nickname);
            }
            final String username = value(dict, "com_panic_transmit_username");
            if(StringUtils.isNotBlank(username)) {
                bookmark.getCredentials().setUsername(username);
            }
            final String path = value(dict, "com_panic_transmit_remotePath");
            if(StringUtils.isNotBlank(path)) {
                bookmark.setDefaultPath(path);
            }
            this.addQuietly(bookmark);
        }
    }

    private static String value(final NSDictionary dict, final String key) {
        final NSObject value = dict.objectForKey(key);
        return null == value ? null : value.toJavaObject().toString();
    }
}
