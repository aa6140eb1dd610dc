/*
 * Finder context menu service that converts the selected path string to Unicode NFC before the
 * inherited code maps it onto a mounted filesystem path. Composed and decomposed spellings of the
 * same name therefore resolve alike.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.unicode.NFCNormalizer;
import ch.cyberduck.core.unicode.UnicodeNormalizer;
import ch.iterate.mountainduck.fs.Filesystem;

import com.liferay.nativity.control.NativityControl;

import java.util.Set;

public class FinderContextMenuService extends ContextMenuService {

    private final UnicodeNormalizer normalizer = new NFCNormalizer();

    public FinderContextMenuService(Controller controller, NativityControl nativity) {
        super(controller, nativity);
    }

    @Override
    protected Path map(final Set<Filesystem> mountpoints, final String selected) {
        return super.map(mountpoints, normalizer.normalize(selected).toString());
    }
}
