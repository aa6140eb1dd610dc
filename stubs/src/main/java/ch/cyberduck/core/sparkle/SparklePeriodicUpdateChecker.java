/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sparkle;

import ch.cyberduck.core.Controller;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.updater.PeriodicUpdateChecker;

import java.io.InputStream;
import java.net.URL;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Update checks against the appcast feed at setting update.feed.url (any URL, e.g. a file). An item whose
 * sparkle:version is newer than setting application.revision (else application.version) is an update and is
 * handed to the handlers. Without a feed nothing is found. Periodic checks run every update.check.interval seconds.
 */
public class SparklePeriodicUpdateChecker implements PeriodicUpdateChecker {
    private static final Logger log = LogManager.getLogger(SparklePeriodicUpdateChecker.class.getName());

    private static final Pattern ENCLOSURE = Pattern.compile("<enclosure\\s([^>]*)>", Pattern.DOTALL);

    private final Controller controller;
    private final List<Handler> handlers = new CopyOnWriteArrayList<>();

    private ScheduledExecutorService timer;
    private ScheduledFuture<?> schedule;

    /**
     * Update found last
     */
    private volatile Update found;

    public SparklePeriodicUpdateChecker(final Controller controller) {
        this.controller = controller;
    }

    /**
     * This stub downloads the appcast and picks the newest enclosure itself with regular
     * expressions, then passes it to the handlers. With the Sparkle framework, the framework
     * downloads the feed, compares versions and shows its own update dialog.
     */
    @Override
    public void check(final boolean background) {
        final String feed = PreferencesFactory.get().getProperty("update.feed.url");
        if(StringUtils.isBlank(feed)) {
            log.info("No update feed configured");
            return;
        }
        final String xml;
        try(InputStream in = new URL(feed).openStream()) {
            xml = IOUtils.toString(in, "UTF-8");
        }
        catch(Exception e) {
            log.warn("Failure {} reading update feed {}", e.getMessage(), feed);
            return;
        }
        final String installed = StringUtils.defaultIfBlank(PreferencesFactory.get().getProperty("application.revision"),
                PreferencesFactory.get().getProperty("application.version"));
        Update latest = null;
        final Matcher m = ENCLOSURE.matcher(xml);
        while(m.find()) {
            final String attributes = m.group(1);
            final String revision = attribute(attributes, "sparkle:version");
            if(null == revision) {
                continue;
            }
            if(null == latest || compare(revision, latest.getRevision()) > 0) {
                latest = new Update(StringUtils.defaultIfBlank(attribute(attributes, "sparkle:shortVersionString"), revision),
                        revision, attribute(attributes, "url"));
            }
        }
        if(null == latest || (null != installed && compare(latest.getRevision(), installed) <= 0)) {
            log.info("No update found in {}", feed);
            return;
        }
        log.info("Found update {}", latest);
        found = latest;
        for(Handler handler : handlers) {
            if(handler.handle(latest)) {
                break;
            }
        }
    }

    private static String attribute(final String attributes, final String name) {
        final Matcher m = Pattern.compile(Pattern.quote(name) + "\\s*=\\s*\"([^\"]*)\"").matcher(attributes);
        return m.find() ? m.group(1) : null;
    }

    /**
     * Compare dotted version numbers part by part
     */
    private static int compare(final String a, final String b) {
        final String[] x = StringUtils.split(a, ".");
        final String[] y = StringUtils.split(b, ".");
        for(int i = 0; i < Math.max(x.length, y.length); i++) {
            final long p = i < x.length ? toNumber(x[i]) : 0;
            final long q = i < y.length ? toNumber(y[i]) : 0;
            if(p != q) {
                return Long.compare(p, q);
            }
        }
        return 0;
    }

    private static long toNumber(final String part) {
        try {
            return Long.parseLong(part.replaceAll("[^0-9].*$", ""));
        }
        catch(NumberFormatException e) {
            return 0;
        }
    }

    /**
     * The person chooses to install the update found: the handlers are told that the application quits for it. The
     * installer then replaces and relaunches the application, which is the host's part.
     */
    public void install() {
        if(null == found) {
            log.warn("No update found to install");
            return;
        }
        log.info("Install update {}", found);
        for(Handler handler : handlers) {
            handler.quit();
        }
    }

    @Override
    public boolean hasUpdatePrivileges() {
        return !Sandbox.get().isSandboxed();
    }

    @Override
    public void addHandler(final Handler handler) {
        handlers.add(handler);
    }

    /**
     * The stub schedules its own daemon timer. Sparkle schedules periodic checks itself, based on
     * its automatic-check setting and check interval.
     */
    @Override
    public synchronized void register() {
        if(null != schedule) {
            return;
        }
        final long interval = Math.max(60L, PreferencesFactory.get().getLong("update.check.interval"));
        timer = Executors.newSingleThreadScheduledExecutor(r -> {
            final Thread t = new Thread(r, "updater");
            t.setDaemon(true);
            return t;
        });
        schedule = timer.scheduleAtFixedRate(() -> this.check(true), interval, interval, TimeUnit.SECONDS);
    }

    @Override
    public synchronized void unregister() {
        if(null != schedule) {
            schedule.cancel(false);
            schedule = null;
        }
        if(null != timer) {
            timer.shutdownNow();
            timer = null;
        }
    }
}
