/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.serializer.Serializable;
import ch.cyberduck.core.serializer.Serializer;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

import java.util.EnumSet;
import java.util.Objects;

/**
 * Absolute path on the remote side with its kind and attributes. Two paths are equal when they have the same
 * absolute path and are both directories or both not directories.
 */
public class Path extends AbstractPath implements Serializable {

    public static final char DELIMITER = '/';

    /**
     * Normalized absolute path
     */
    private final String path;
    /**
     * Parent given at construction or computed when asked
     */
    private Path parent;
    private EnumSet<Type> type;
    private PathAttributes attributes;
    private Path symlink;
    /**
     * Local alias (bookmark) for this file
     */
    private String alias;

    public Path(final Path copy) {
        this.path = copy.path;
        this.parent = copy.parent;
        this.type = EnumSet.copyOf(copy.type);
        this.attributes = new PathAttributes(copy.attributes);
        this.symlink = copy.symlink;
        this.alias = copy.alias;
    }

    public Path(final Path parent, final String name, final EnumSet<Type> type) {
        this(parent, name, type, new PathAttributes());
    }

    public Path(final Path parent, final String name, final EnumSet<Type> type, final PathAttributes attributes) {
        if(null == parent) {
            this.path = PathNormalizer.normalize(name);
        }
        else if(parent.isRoot()) {
            this.path = PathNormalizer.normalize(String.valueOf(DELIMITER) + name);
            this.parent = parent;
        }
        else {
            this.path = PathNormalizer.normalize(parent.getAbsolute() + DELIMITER + name);
            this.parent = parent;
        }
        this.type = null == type ? EnumSet.noneOf(Type.class) : type;
        this.attributes = null == attributes ? new PathAttributes() : attributes;
        if(this.isRoot()) {
            this.parent = null;
        }
    }

    public Path(final String absolute, final EnumSet<Type> type) {
        this(absolute, type, new PathAttributes());
    }

    public Path(final String absolute, final EnumSet<Type> type, final PathAttributes attributes) {
        this.path = PathNormalizer.normalize(absolute);
        this.type = null == type ? EnumSet.noneOf(Type.class) : type;
        this.attributes = null == attributes ? new PathAttributes() : attributes;
    }

    @Override
    public String getAbsolute() {
        return path;
    }

    /**
     * @return Last path segment or the delimiter for the root
     */
    @Override
    public String getName() {
        if(this.isRoot()) {
            return String.valueOf(DELIMITER);
        }
        return PathNormalizer.name(path);
    }

    /**
     * @return Extension of the filename without the dot or an empty string
     */
    public String getExtension() {
        return FilenameUtils.getExtension(this.getName());
    }

    @Override
    public char getDelimiter() {
        return DELIMITER;
    }

    /**
     * @return Parent directory. The root is its own parent.
     */
    public Path getParent() {
        if(this.isRoot()) {
            return this;
        }
        if(null == parent) {
            parent = new Path(PathNormalizer.parent(path, DELIMITER), EnumSet.of(Type.directory));
        }
        return parent;
    }

    public boolean isRoot() {
        return String.valueOf(DELIMITER).equals(path);
    }

    /**
     * @param directory Directory
     * @return True if this path is inside the directory at any depth
     */
    public boolean isChild(final Path directory) {
        if(null == directory) {
            return false;
        }
        if(this.isRoot()) {
            return false;
        }
        if(directory.isRoot()) {
            return true;
        }
        return StringUtils.startsWith(path, directory.getAbsolute() + DELIMITER);
    }

    @Override
    public EnumSet<Type> getType() {
        return type;
    }

    public void setType(final EnumSet<Type> type) {
        this.type = type;
    }

    public Path withType(final EnumSet<Type> type) {
        this.type = type;
        return this;
    }

    public boolean isDirectory() {
        return type.contains(Type.directory);
    }

    public boolean isFile() {
        return type.contains(Type.file);
    }

    public boolean isSymbolicLink() {
        return type.contains(Type.symboliclink);
    }

    public boolean isVolume() {
        return type.contains(Type.volume);
    }

    public PathAttributes attributes() {
        return attributes;
    }

    public void setAttributes(final PathAttributes attributes) {
        this.attributes = attributes;
    }

    public Path withAttributes(final PathAttributes attributes) {
        this.attributes = attributes;
        return this;
    }

    public Path getSymlinkTarget() {
        return symlink;
    }

    public void setSymlinkTarget(final Path target) {
        this.symlink = target;
    }

    public String getAlias() {
        return alias;
    }

    public void setAlias(final String alias) {
        this.alias = alias;
    }

    @Override
    public <T> Object serialize(final Serializer<T> dict) {
        dict.setStringForKey(String.valueOf(type), "Type");
        dict.setStringForKey(path, "Remote");
        if(symlink != null) {
            dict.setObjectForKey(symlink, "Symbolic Link");
        }
        dict.setObjectForKey(attributes, "Attributes");
        if(alias != null) {
            dict.setStringForKey(alias, "Alias");
        }
        return dict.getSerialized();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Path)) {
            return false;
        }
        final Path other = (Path) o;
        return this.isDirectory() == other.isDirectory() && Objects.equals(path, other.path);
    }

    @Override
    public int hashCode() {
        return Objects.hash(path, this.isDirectory());
    }

    @Override
    public String toString() {
        return String.format("Path{path='%s', type=%s}", path, type);
    }
}
