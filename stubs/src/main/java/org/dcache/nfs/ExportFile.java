/*
 * Stand-in for nfs4j, which no registry serves.
 */
package org.dcache.nfs;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * Export table in exports(5) syntax: one export a line, the exported path followed by client
 * specifications {@code host(option,option)}. Comments start with '#'; a trailing '\' continues a
 * line.
 */
public class ExportFile {

    /**
     * The parsed entries serve only toString here, while nfs4j's ExportFile also finds the exports
     * for a path or a client address; this stub has no such lookup.
     */
    private final List<Export> exports;

    public ExportFile(final Reader reader) throws IOException {
        this.exports = Collections.unmodifiableList(parse(reader));
    }

    private static List<Export> parse(final Reader reader) throws IOException {
        final List<Export> result = new ArrayList<>();
        final BufferedReader lines = new BufferedReader(reader);
        final StringBuilder buffer = new StringBuilder();
        String line;
        int number = 0;
        while((line = lines.readLine()) != null) {
            number++;
            final int comment = line.indexOf('#');
            if(comment >= 0) {
                line = line.substring(0, comment);
            }
            line = line.trim();
            if(line.endsWith("\\")) {
                buffer.append(line, 0, line.length() - 1).append(' ');
                continue;
            }
            buffer.append(line);
            final String entry = buffer.toString().trim();
            buffer.setLength(0);
            if(entry.isEmpty()) {
                continue;
            }
            final String[] tokens = entry.split("\\s+");
            final String path = tokens[0];
            if(!path.startsWith("/")) {
                throw new IOException(String.format("Line %d: export path must be absolute: %s", number, path));
            }
            if(tokens.length == 1) {
                // No client given exports to everyone with default options
                result.add(new Export(result.size() + 1, path, "*", Collections.emptyList()));
                continue;
            }
            for(int i = 1; i < tokens.length; i++) {
                final String spec = tokens[i];
                final int open = spec.indexOf('(');
                final String client;
                final List<String> options;
                if(open < 0) {
                    client = spec;
                    options = Collections.emptyList();
                }
                else {
                    if(!spec.endsWith(")")) {
                        throw new IOException(String.format("Line %d: unbalanced options in %s", number, spec));
                    }
                    client = open == 0 ? "*" : spec.substring(0, open);
                    final String list = spec.substring(open + 1, spec.length() - 1);
                    // Options stay raw strings such as "rw" or "no_root_squash" and are neither
                    // checked nor applied, whereas nfs4j turns them into typed access and security
                    // settings of each export.
                    options = list.isEmpty() ? Collections.emptyList() : Arrays.asList(list.split(","));
                }
                result.add(new Export(result.size() + 1, path, client, options));
            }
        }
        return result;
    }

    @Override
    public String toString() {
        return "ExportFile" + exports;
    }

    /**
     * One exported path for one client pattern; the index counts exports from 1 in file order.
     */
    private static final class Export {
        private final int index;
        private final String path;
        private final String client;
        private final List<String> options;

        private Export(final int index, final String path, final String client, final List<String> options) {
            this.index = index;
            this.path = path;
            this.client = client;
            this.options = options;
        }

        @Override
        public String toString() {
            return index + ":" + path + " " + client + options;
        }
    }
}
