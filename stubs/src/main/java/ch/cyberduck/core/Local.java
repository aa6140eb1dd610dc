/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.exception.LocalNotfoundException;
import ch.cyberduck.core.exception.NotfoundException;
import ch.cyberduck.core.serializer.Serializable;
import ch.cyberduck.core.serializer.Serializer;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.file.DirectoryNotEmptyException;
import java.nio.file.DirectoryStream;
import java.nio.file.Files;
import java.nio.file.LinkOption;
import java.nio.file.NoSuchFileException;
import java.nio.file.OpenOption;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.nio.file.StandardOpenOption;
import java.util.EnumSet;
import java.util.Objects;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * A file on this machine
 */
public class Local implements Serializable {

    private final String path;

    /**
     * Opaque reference that survives moves where the host supports it; here the file URI
     */
    private String bookmark;

    public Local(final String path) {
        this.path = normalize(path);
    }

    public Local(final String parent, final String name) {
        this(join(parent, name));
    }

    public Local(final Local parent, final String name) {
        this(parent.getAbsolute(), name);
    }

    private static String join(final String parent, final String name) {
        if(StringUtils.isEmpty(name)) {
            return parent;
        }
        if(StringUtils.isEmpty(parent)) {
            return name;
        }
        return StringUtils.removeEnd(parent, File.separator) + File.separator + StringUtils.removeStart(name, File.separator);
    }

    private static String normalize(final String path) {
        if(StringUtils.isEmpty(path)) {
            return StringUtils.EMPTY;
        }
        String p = path;
        if(p.equals("~")) {
            p = System.getProperty("user.home");
        }
        else if(p.startsWith("~" + File.separator)) {
            p = System.getProperty("user.home") + p.substring(1);
        }
        return Paths.get(p).toAbsolutePath().normalize().toString();
    }

    protected java.nio.file.Path toPath() {
        return Paths.get(path);
    }

    public String getAbsolute() {
        return path;
    }

    public String getName() {
        if(StringUtils.isEmpty(path)) {
            return StringUtils.EMPTY;
        }
        final java.nio.file.Path name = this.toPath().getFileName();
        return null == name ? path : name.toString();
    }

    /**
     * @return Extension without dot, empty when there is none
     */
    public String getExtension() {
        return FilenameUtils.getExtension(this.getName());
    }

    public char getDelimiter() {
        return File.separatorChar;
    }

    /**
     * @return Parent folder, or this for the root
     */
    public Local getParent() {
        if(StringUtils.isEmpty(path)) {
            return this;
        }
        final java.nio.file.Path parent = this.toPath().getParent();
        if(null == parent) {
            return this;
        }
        return LocalFactory.get(parent.toString());
    }

    /**
     * @return True if this is a descendant of the given folder
     */
    public boolean isChild(final Local directory) {
        if(null == directory || StringUtils.isEmpty(path) || StringUtils.isEmpty(directory.getAbsolute())) {
            return false;
        }
        final java.nio.file.Path parent = Paths.get(directory.getAbsolute());
        final java.nio.file.Path child = this.toPath();
        return !child.equals(parent) && child.startsWith(parent);
    }

    public boolean exists() {
        return this.exists(new LinkOption[0]);
    }

    public boolean exists(final LinkOption... options) {
        if(StringUtils.isEmpty(path)) {
            return false;
        }
        return Files.exists(this.toPath(), options);
    }

    public boolean isDirectory() {
        return StringUtils.isNotEmpty(path) && Files.isDirectory(this.toPath());
    }

    public boolean isFile() {
        return StringUtils.isNotEmpty(path) && Files.isRegularFile(this.toPath());
    }

    public boolean isSymbolicLink() {
        return StringUtils.isNotEmpty(path) && Files.isSymbolicLink(this.toPath());
    }

    public EnumSet<AbstractPath.Type> getType() {
        final EnumSet<AbstractPath.Type> type = EnumSet.noneOf(AbstractPath.Type.class);
        type.add(this.isDirectory() ? AbstractPath.Type.directory : AbstractPath.Type.file);
        if(this.isSymbolicLink()) {
            type.add(AbstractPath.Type.symboliclink);
        }
        return type;
    }

    /**
     * @return Target of this symbolic link, resolved against the parent folder
     */
    public Local getSymlinkTarget() throws NotfoundException {
        try {
            final java.nio.file.Path target = Files.readSymbolicLink(this.toPath());
            return LocalFactory.get(this.toPath().resolveSibling(target).normalize().toString());
        }
        catch(IOException | UnsupportedOperationException e) {
            throw new LocalNotfoundException(String.format("Failure to read target of symbolic link %s", path), e);
        }
    }

    public LocalAttributes attributes() {
        return new LocalAttributes(path);
    }

    public AttributedList<Local> list() throws AccessDeniedException {
        return this.list(new NullFilter<>());
    }

    /**
     * @param filter Applied to file names
     */
    public AttributedList<Local> list(final Filter<String> filter) throws AccessDeniedException {
        final AttributedList<Local> children = new AttributedList<>();
        try(DirectoryStream<java.nio.file.Path> stream = Files.newDirectoryStream(this.toPath())) {
            for(java.nio.file.Path child : stream) {
                final String name = child.getFileName().toString();
                if(filter.accept(name)) {
                    children.add(LocalFactory.get(this, name));
                }
            }
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Listing directory %s failed", path), e);
        }
        return children;
    }

    /**
     * Create this folder and missing parents. No failure when the folder exists.
     */
    public void mkdir() throws AccessDeniedException {
        if(this.isDirectory()) {
            return;
        }
        try {
            Files.createDirectories(this.toPath());
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot create folder %s", path), e);
        }
    }

    /**
     * Delete this file, link or empty folder
     */
    public void delete() throws AccessDeniedException, NotfoundException {
        try {
            Files.delete(this.toPath());
        }
        catch(NoSuchFileException e) {
            throw new LocalNotfoundException(String.format("Cannot delete %s", path), e);
        }
        catch(DirectoryNotEmptyException e) {
            throw new LocalAccessDeniedException(String.format("Cannot delete non empty folder %s", path), e);
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot delete %s", path), e);
        }
    }

    public void rename(final Local renamed) throws AccessDeniedException {
        try {
            Files.move(this.toPath(), Paths.get(renamed.getAbsolute()), StandardCopyOption.REPLACE_EXISTING);
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot rename %s to %s", path, renamed.getAbsolute()), e);
        }
    }

    public void copy(final Local copy) throws AccessDeniedException {
        this.copy(copy, new CopyOptions());
    }

    /**
     * Copy this file or folder with its contents, replacing an existing file
     */
    public void copy(final Local copy, final CopyOptions options) throws AccessDeniedException {
        if(copy.equals(this)) {
            return;
        }
        try {
            final java.nio.file.Path target = Paths.get(copy.getAbsolute());
            if(this.isDirectory() && !this.isSymbolicLink()) {
                Files.createDirectories(target);
                for(Local child : this.list()) {
                    child.copy(LocalFactory.get(copy, child.getName()), options);
                }
            }
            else {
                Files.copy(this.toPath(), target, StandardCopyOption.REPLACE_EXISTING, LinkOption.NOFOLLOW_LINKS);
            }
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot copy %s to %s", path, copy.getAbsolute()), e);
        }
    }

    public InputStream getInputStream() throws AccessDeniedException {
        try {
            return Files.newInputStream(this.toPath());
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot read %s", path), e);
        }
    }

    public OutputStream getOutputStream(final boolean append) throws AccessDeniedException {
        try {
            final OpenOption[] options = append ?
                    new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.APPEND} :
                    new OpenOption[]{StandardOpenOption.CREATE, StandardOpenOption.WRITE, StandardOpenOption.TRUNCATE_EXISTING};
            return Files.newOutputStream(this.toPath(), options);
        }
        catch(IOException e) {
            throw new LocalAccessDeniedException(String.format("Cannot write %s", path), e);
        }
    }

    public String getBookmark() {
        return bookmark;
    }

    /**
     * @return This
     */
    public Local setBookmark(final String bookmark) {
        this.bookmark = bookmark;
        return this;
    }

    /**
     * @return This with the bookmark set
     */
    public Local withBookmark(final String bookmark) {
        return this.setBookmark(bookmark);
    }

    @Override
    public <T> Object serialize(final Serializer<T> dict) {
        dict.setStringForKey(path, "Path");
        if(null != bookmark) {
            dict.setStringForKey(bookmark, "Bookmark");
        }
        return dict.getSerialized();
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Local)) {
            return false;
        }
        return Objects.equals(path, ((Local) o).getAbsolute());
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(path);
    }

    @Override
    public String toString() {
        return path;
    }

    /**
     * Options for copying a file
     */
    public static class CopyOptions {
    }
}
