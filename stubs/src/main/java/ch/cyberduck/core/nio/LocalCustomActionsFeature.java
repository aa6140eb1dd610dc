/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.nio;

import ch.cyberduck.core.DefaultIOExceptionMappingService;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.features.CustomActions;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.Paths;
import java.util.Collections;
import java.util.Set;

/**
 * The one action of the folder-backed server: a file is duplicated next to itself as
 * "name copy.ext", "name copy 2.ext" and so on
 */
public class LocalCustomActionsFeature implements CustomActions {

    private final LocalSession session;

    public LocalCustomActionsFeature(final LocalSession session) {
        this.session = session;
    }

    @Override
    public Set<Action> list(final Path file) {
        if(Files.isRegularFile(Paths.get(file.getAbsolute()), LinkOption.NOFOLLOW_LINKS)) {
            return Collections.singleton(LocalAction.duplicate);
        }
        return Collections.emptySet();
    }

    @Override
    public void run(final Action action, final Path file) throws BackgroundException {
        final java.nio.file.Path path = Paths.get(file.getAbsolute());
        final String name = path.getFileName().toString();
        final int dot = name.lastIndexOf('.');
        final String base = dot > 0 ? name.substring(0, dot) : name;
        final String extension = dot > 0 ? name.substring(dot) : "";
        java.nio.file.Path copy = path.resolveSibling(String.format("%s copy%s", base, extension));
        for(int i = 2; Files.exists(copy, LinkOption.NOFOLLOW_LINKS); i++) {
            copy = path.resolveSibling(String.format("%s copy %d%s", base, i, extension));
        }
        try {
            Files.copy(path, copy);
        }
        catch(IOException e) {
            throw new DefaultIOExceptionMappingService().map(e);
        }
    }

    private enum LocalAction implements Action {
        duplicate;

        @Override
        public String getTitle() {
            return LocaleFactory.localizedString("Duplicate", "Main");
        }
    }
}
