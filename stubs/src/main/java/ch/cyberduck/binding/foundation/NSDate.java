/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.foundation;

public class NSDate extends NSObject {
    /**
     * Seconds since 1970
     */
    private final double seconds;

    protected NSDate() {
        this(System.currentTimeMillis() / 1000d);
    }

    private NSDate(final double seconds) {
        this.seconds = seconds;
    }

    public static NSDate dateWithTimeIntervalSince1970(final double seconds) {
        return new NSDate(seconds);
    }

    public static NSDate dateWithTimeIntervalSinceNow(final double seconds) {
        return new NSDate(System.currentTimeMillis() / 1000d + seconds);
    }

    public double timeIntervalSince1970() {
        return seconds;
    }

    @Override
    public boolean equals(final Object o) {
        return o instanceof NSDate && seconds == ((NSDate) o).seconds;
    }

    @Override
    public int hashCode() {
        return Double.hashCode(seconds);
    }

    @Override
    public String toString() {
        // Prints an ISO-8601 instant, unlike Foundation's description, which separates date, time
        // and offset with spaces.
        return java.time.Instant.ofEpochMilli((long) (seconds * 1000d)).toString();
    }
}
