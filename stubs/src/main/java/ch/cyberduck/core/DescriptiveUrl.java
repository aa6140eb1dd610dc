/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.net.URI;
import java.util.Objects;

/**
 * URL with its kind and a description for the user
 */
public class DescriptiveUrl {

    public enum Type {
        http,
        cdn,
        signed,
        authenticated,
        provider,
        origin,
        encrypted
    }

    private final URI url;
    private final Type type;
    private final String help;

    public DescriptiveUrl(final URI url) {
        this(url, Type.http);
    }

    public DescriptiveUrl(final URI url, final Type type) {
        this(url, type, url.toString());
    }

    public DescriptiveUrl(final URI url, final Type type, final String help) {
        this.url = url;
        this.type = type;
        this.help = help;
    }

    public String getUrl() {
        return url.toString();
    }

    public Type getType() {
        return type;
    }

    /**
     * @return Description
     */
    public String getHelp() {
        return help;
    }

    /**
     * @return URL as shown to the user, decoded
     */
    public String getPreview() {
        return url.getScheme() + ":" + url.getSchemeSpecificPart();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof DescriptiveUrl)) {
            return false;
        }
        return Objects.equals(url, ((DescriptiveUrl) o).url);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(url);
    }

    @Override
    public String toString() {
        return this.getUrl();
    }
}
