/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sparkle;

/**
 * Whether the application runs in the App Sandbox, which marks its processes with the container id
 */
public final class Sandbox {

    private static final Sandbox instance = new Sandbox();

    private Sandbox() {
    }

    public static Sandbox get() {
        return instance;
    }

    public boolean isSandboxed() {
        return null != System.getenv("APP_SANDBOX_CONTAINER_ID");
    }
}
