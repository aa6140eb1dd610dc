/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * The main bundle is the directory the application runs in (system property user.dir, read again
 * when it changes); its information dictionary is the Info.plist resource on the class path. Another bundle reads <path>/Contents/Info.plist,
 * or, for one inside the main bundle's Contents that is not on disk, the class path resource at its path there (the built-in
 * plug-ins <main>/Contents/PlugIns/<name>.appex read PlugIns/<name>.appex/Contents/Info.plist). Nibs are
 * the minimal XIB resources <name>.xib on the class path (see NSNib).
 */
package ch.cyberduck.binding.foundation;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.LinkedHashMap;
import java.util.Map;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.ID;

import com.dd.plist.NSNumber;
import com.dd.plist.PropertyListParser;

public class NSBundle extends NSObject {
    private static final Logger log = LogManager.getLogger(NSBundle.class.getName());

    private static NSBundle main;

    private final String path;
    private final NSDictionary info;

    protected NSBundle() {
        this(null, NSDictionary.dictionary());
    }

    private NSBundle(final String path, final NSDictionary info) {
        this.path = path;
        this.info = info;
    }

    public static synchronized NSBundle mainBundle() {
        // Foundation's main bundle stays the same for the life of a process; this one is built
        // again whenever user.dir changes.
        if(null == main || !java.util.Objects.equals(main.path, System.getProperty("user.dir"))) {
            NSDictionary info = NSDictionary.dictionary();
            try(InputStream in = NSBundle.class.getResourceAsStream("/Info.plist")) {
                if(null != in) {
                    info = (NSDictionary) convert(PropertyListParser.parse(in));
                }
            }
            catch(Exception e) {
                log.warn("Failure {} reading Info.plist", e.toString());
            }
            main = new NSBundle(System.getProperty("user.dir"), info);
        }
        return main;
    }

    /**
     * @return Bundle at the path or null when there is none
     */
    public static NSBundle bundleWithPath(final String path) {
        final Path folder = Paths.get(path);
        final Path contents = Paths.get(mainBundle().path, "Contents");
        if(!Files.isDirectory(folder) && folder.startsWith(contents)) {
            // In the main bundle and so on the class path, as its Info.plist is
            try(InputStream in = NSBundle.class.getResourceAsStream(String.format("/%s/Contents/Info.plist", contents.relativize(folder)))) {
                if(null != in) {
                    return new NSBundle(path, (NSDictionary) convert(PropertyListParser.parse(in)));
                }
            }
            catch(Exception e) {
                log.warn("Failure {} reading Info.plist of {}", e.toString(), path);
            }
        }
        if(!Files.isDirectory(folder)) {
            return null;
        }
        NSDictionary info = NSDictionary.dictionary();
        final Path plist = folder.resolve("Contents").resolve("Info.plist");
        if(Files.exists(plist)) {
            try {
                info = (NSDictionary) convert(PropertyListParser.parse(plist.toFile()));
            }
            catch(Exception e) {
                log.warn("Failure {} reading {}", e.toString(), plist);
            }
        }
        return new NSBundle(path, info);
    }

    public NSDictionary infoDictionary() {
        return info;
    }

    public NSObject objectForInfoDictionaryKey(final String key) {
        return info.objectForKey(key);
    }

    public String builtInPlugInsPath() {
        return String.format("%s%sContents%sPlugIns", path, File.separator, File.separator);
    }

    /**
     * Load the nib of the name: build its views and set them on the owner through its setters.
     *
     * @return False when there is no such nib
     */
    public boolean loadNibNamed_owner_topLevelObjects(final String nibName, final ID owner, final org.rococoa.ObjCObjectByReference topLevelObjects) {
        // The topLevelObjects reference is never filled here; AppKit returns the nib's top-level
        // objects through it.
        return ch.cyberduck.binding.application.NSNib.instantiate(nibName, owner);
    }

    private static NSObject convert(final com.dd.plist.NSObject value) {
        if(value instanceof com.dd.plist.NSDictionary) {
            final Map<String, NSObject> entries = new LinkedHashMap<>();
            for(Map.Entry<String, com.dd.plist.NSObject> entry : ((com.dd.plist.NSDictionary) value).entrySet()) {
                entries.put(entry.getKey(), convert(entry.getValue()));
            }
            return new NSDictionary(entries);
        }
        if(value instanceof com.dd.plist.NSArray) {
            final java.util.List<NSObject> objects = new java.util.ArrayList<>();
            for(com.dd.plist.NSObject o : ((com.dd.plist.NSArray) value).getArray()) {
                objects.add(convert(o));
            }
            return new NSArray(objects);
        }
        if(value instanceof NSNumber) {
            final NSNumber number = (NSNumber) value;
            switch(number.type()) {
                case NSNumber.BOOLEAN:
                    return ch.cyberduck.binding.foundation.NSNumber.numberWithBoolean(number.boolValue());
                case NSNumber.INTEGER:
                    return ch.cyberduck.binding.foundation.NSNumber.numberWithInt(number.intValue());
                default:
                    return ch.cyberduck.binding.foundation.NSNumber.numberWithDouble(number.doubleValue());
            }
        }
        // Dates and data in the plist become their text here, while Foundation keeps them as
        // NSDate and NSData.
        return NSString.stringWithString(null == value ? null : value.toString());
    }
}
