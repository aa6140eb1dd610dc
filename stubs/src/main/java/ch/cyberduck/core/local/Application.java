/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.local;

import java.util.Objects;

/**
 * An application on this machine, identified by its bundle identifier
 */
public class Application {

    public static final Application notfound = new Application(null, null);

    private final String identifier;
    private final String name;

    public Application(final String identifier) {
        this(identifier, null);
    }

    public Application(final String identifier, final String name) {
        this.identifier = identifier;
        this.name = name;
    }

    public String getIdentifier() {
        return identifier;
    }

    /**
     * @return Display name, the identifier when no name is known
     */
    public String getName() {
        return null == name ? identifier : name;
    }

    @Override
    public boolean equals(final Object o) {
        if(this == o) {
            return true;
        }
        if(!(o instanceof Application)) {
            return false;
        }
        return Objects.equals(identifier, ((Application) o).identifier);
    }

    @Override
    public int hashCode() {
        return Objects.hashCode(identifier);
    }

    @Override
    public String toString() {
        return String.format("Application{identifier='%s', name='%s'}", identifier, name);
    }
}
