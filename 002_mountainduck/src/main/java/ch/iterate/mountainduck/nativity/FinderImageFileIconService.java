/*
 * Sets up Finder file badges and decides which files receive icon updates. When the socket to the
 * Finder extension opens, it registers an unlocked icon and eight overlay badges, each with a
 * localized label and a bit-shifted id, and then runs the inherited open handling. Icon updates
 * are limited to observed folders and their direct children. Selected path strings are converted
 * to Unicode NFC before the inherited mapping.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.core.AbstractPath;
import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.unicode.NFCNormalizer;
import ch.cyberduck.core.unicode.UnicodeNormalizer;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.badge.FileOverlayIconService;
import ch.iterate.mountainduck.service.FileBadgeService;

import com.liferay.nativity.control.NativityControl;

import java.util.Set;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class FinderImageFileIconService extends FileIconService {
    private static final Logger log = LogManager.getLogger(FinderImageFileIconService.class.getName());

    /**
     * Kept so that filter can query the observed folders.
     */
    private final NativityControl nativity;
    private final UnicodeNormalizer normalizer = new NFCNormalizer();

    public FinderImageFileIconService(final NativityControl nativity) {
        super(nativity);
        this.nativity = nativity;
    }

    @Override
    public void onSocketOpen() {
        // The unlocked icon id is 1 shifted by the ordinal of Type.decrypted, so ordinal 0 gives
        // 1, apart from the overlay ids below.
        this.register(new FileBadgeService.Icon("NSLockUnlockedTemplate", "Unlocked",
                1 << AbstractPath.Type.decrypted.ordinal()));
        // Each overlay id is 2 shifted by the badge ordinal, which equals 1 << (ordinal + 1):
        // ordinal 0 gives 2 and ordinal 3 gives 16.
        this.register(new FileBadgeService.Icon("overlay-infinite.tiff", LocaleFactory.localizedString("Online", "Disk"),
                2 << FileOverlayIconService.Badge.online.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-uptodate.tiff", LocaleFactory.localizedString("Up to date", "Disk"),
                2 << FileOverlayIconService.Badge.uptodate.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-sync.tiff", LocaleFactory.localizedString("In Sync", "Disk"),
                2 << FileOverlayIconService.Badge.synced.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-syncing.tiff", LocaleFactory.localizedString("Sync in Progress", "Disk"),
                2 << FileOverlayIconService.Badge.inprogress.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-error.tiff", LocaleFactory.localizedString("Sync Error", "Disk"),
                2 << FileOverlayIconService.Badge.error.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-ignored.tiff", LocaleFactory.localizedString("Ignored", "Disk"),
                2 << FileOverlayIconService.Badge.ignored.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-pause.tiff", LocaleFactory.localizedString("Sync Paused", "Disk"),
                2 << FileOverlayIconService.Badge.paused.ordinal()));
        this.register(new FileBadgeService.Icon("overlay-malicious.tiff", LocaleFactory.localizedString("Malicious content detected. Some functions are not available.", "SDS"),
                2 << FileOverlayIconService.Badge.malicious.ordinal()));
        // Runs only after every icon is registered, so the inherited handling starts with the full
        // set.
        super.onSocketOpen();
    }

    /**
     * Accepts a file that is an observed folder or lies directly inside one: with observed folder
     * /A, both /A and /A/b pass, but /A/b/c does not. If no folders are observed, every file is
     * skipped.
     */
    protected boolean filter(final Local file) {
        for(Local folder : getObservedFolders(nativity)) {
            if(file.getParent().equals(folder)) {
                return true;
            }
            if(file.equals(folder)) {
                return true;
            }
        }
        log.debug("Skip icon update for file {} not observed", file);
        return false;
    }

    @Override
    protected Path map(final Set<Filesystem> mountpoints, final String selected) {
        // NFC normalization lets a decomposed name match its composed form during mapping.
        return super.map(mountpoints, normalizer.normalize(selected).toString());
    }
}
