/*
 * Writes a thread dump of the running JVM to a file in the log directory, headed by the
 * application version. Write failures are logged, not thrown.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.core.Local;
import ch.cyberduck.core.LocalFactory;
import ch.cyberduck.core.exception.AccessDeniedException;
import ch.cyberduck.core.preferences.LogDirectoryFinderFactory;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;

import java.io.IOException;
import java.io.OutputStream;
import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.nio.charset.StandardCharsets;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class JmxThreadDumpService implements ThreadDumpService {
    private static final Logger log = LogManager.getLogger(JmxThreadDumpService.class.getName());

    @Override
    public void dump() {
        final Preferences preferences = PreferencesFactory.get();
        // The file is named after the application name, lowercased with spaces removed, so "My
        // App" gives myapp.dmp and a missing name gives null.dmp.
        final Local file = LocalFactory.get(LogDirectoryFinderFactory.get().find().getAbsolute(), String.format("%s.dmp",
                StringUtils.replaceChars(StringUtils.lowerCase(preferences.getProperty("application.name")), " ", "")));
        try(final OutputStream out = file.getOutputStream(false)) {
            out.write(String.format("Running version %s\n", preferences.getVersion()).getBytes(StandardCharsets.UTF_8));
            // The dump includes locked monitors and synchronizers. Each ThreadInfo string is
            // appended as UTF-8, and the JDK cuts its stack trace off after a fixed number of
            // frames.
            for(final ThreadInfo threadInfo : ManagementFactory.getThreadMXBean().dumpAllThreads(true, true)) {
                IOUtils.write(threadInfo.toString(), out, StandardCharsets.UTF_8);
            }
        }
        catch(IOException | AccessDeniedException e) {
            // Only the target file is logged here, not the exception itself.
            log.error("Failure writing thread ddump to {}", file);
        }
    }
}
