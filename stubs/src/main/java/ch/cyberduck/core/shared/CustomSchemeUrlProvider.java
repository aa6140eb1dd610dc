/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.shared;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.Scheme;
import ch.cyberduck.core.UrlProvider;

import org.apache.commons.lang3.StringUtils;

import java.net.URI;
import java.net.URISyntaxException;
import java.text.MessageFormat;

/**
 * URLs of a file with the schemes the protocol registers besides the standard ones
 */
public class CustomSchemeUrlProvider implements UrlProvider {

    private final Host host;

    public CustomSchemeUrlProvider(final Host host) {
        this.host = host;
    }

    @Override
    public DescriptiveUrlBag toUrl(final Path file) {
        final DescriptiveUrlBag list = new DescriptiveUrlBag();
        for(String scheme : host.getProtocol().getSchemes()) {
            if(isStandard(scheme)) {
                continue;
            }
            try {
                final String hostname = StringUtils.isBlank(host.getHostname()) ? "" : host.getHostname();
                list.add(new DescriptiveUrl(new URI(scheme, hostname, file.getAbsolute(), null), DescriptiveUrl.Type.provider,
                        MessageFormat.format(LocaleFactory.localizedString("{0} URL"), scheme)));
            }
            catch(URISyntaxException e) {
                // Skip scheme not usable in a URL
            }
        }
        return list;
    }

    private static boolean isStandard(final String scheme) {
        for(Scheme s : Scheme.values()) {
            if(s.name().equals(scheme)) {
                return true;
            }
        }
        return false;
    }
}
