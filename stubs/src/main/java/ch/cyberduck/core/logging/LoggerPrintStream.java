/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.logging;

import java.io.ByteArrayOutputStream;
import java.io.OutputStream;
import java.io.PrintStream;
import java.nio.charset.StandardCharsets;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Print stream whose lines go to the log at error level
 */
public class LoggerPrintStream extends PrintStream {

    public LoggerPrintStream() {
        super(new LineOutputStream(LogManager.getLogger("stderr")), true);
    }

    private static final class LineOutputStream extends OutputStream {
        private final Logger log;
        private final ByteArrayOutputStream line = new ByteArrayOutputStream();

        LineOutputStream(final Logger log) {
            this.log = log;
        }

        @Override
        public synchronized void write(final int b) {
            if(b == '\n') {
                this.flushLine();
            }
            else {
                line.write(b);
            }
        }

        @Override
        public synchronized void flush() {
            this.flushLine();
        }

        private void flushLine() {
            if(line.size() > 0) {
                log.error(new String(line.toByteArray(), StandardCharsets.UTF_8));
                line.reset();
            }
        }
    }
}
