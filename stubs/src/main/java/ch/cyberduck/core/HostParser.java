/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.HostParserException;

import org.apache.commons.lang3.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

/**
 * Makes a bookmark from a URL of the form {@code scheme://[user[:password]@]host[:port][/path]}.
 */
public class HostParser {

    private final ProtocolFactory factory;

    public HostParser(final ProtocolFactory factory) {
        this.factory = factory;
    }

    public static Host parse(final String url) throws HostParserException {
        return new HostParser(ProtocolFactory.get()).get(url);
    }

    public Host get(final String url) throws HostParserException {
        if(StringUtils.isBlank(url)) {
            throw new HostParserException("Missing URL");
        }
        final URI uri;
        try {
            uri = new URI(url.trim());
        }
        catch(URISyntaxException e) {
            throw new HostParserException(e.getMessage());
        }
        // A URL without a scheme fails here, unlike the library's HostParser, which falls back to
        // a default protocol and reads forms such as user@host.
        if(null == uri.getScheme()) {
            throw new HostParserException(String.format("Missing scheme in %s", url));
        }
        final Protocol protocol = factory.forScheme(uri.getScheme());
        if(null == protocol) {
            throw new HostParserException(String.format("No protocol for scheme %s", uri.getScheme()));
        }
        final Host host;
        if(StringUtils.isBlank(uri.getHost())) {
            host = new Host(protocol);
        }
        else if(uri.getPort() != -1) {
            host = new Host(protocol, uri.getHost(), uri.getPort());
        }
        else {
            host = new Host(protocol, uri.getHost());
        }
        if(null != uri.getRawUserInfo()) {
            final String[] user = StringUtils.split(uri.getRawUserInfo(), ":", 2);
            host.setCredentials(new Credentials(decode(user[0]), user.length > 1 ? decode(user[1]) : null));
        }
        if(StringUtils.isNotBlank(uri.getPath())) {
            host.setDefaultPath(PathNormalizer.normalize(uri.getPath()));
        }
        return host;
    }

    private static String decode(final String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }
}
