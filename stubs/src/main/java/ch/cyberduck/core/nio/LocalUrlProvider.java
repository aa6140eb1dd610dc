/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.UrlProvider;

import java.nio.file.Paths;

/**
 * File URL of a file on the local disk
 */
public class LocalUrlProvider implements UrlProvider {

    private final LocalSession session;

    public LocalUrlProvider(final LocalSession session) {
        this.session = session;
    }

    @Override
    public DescriptiveUrlBag toUrl(final Path file) {
        final DescriptiveUrlBag list = new DescriptiveUrlBag();
        list.add(new DescriptiveUrl(Paths.get(file.getAbsolute()).toUri(), DescriptiveUrl.Type.provider,
                LocaleFactory.localizedString("File URL", "Localizable")));
        return list;
    }
}
