/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.i18n;

import org.apache.commons.lang3.StringUtils;
import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Reads strings tables {@code <language>.lproj/<table>.strings} from the class path with lines of the form
 * {@code "key" = "value";}. Keys not found in any table are returned unchanged.
 */
public class RegexLocale implements Locale {
    private static final Logger log = LogManager.getLogger(RegexLocale.class.getName());

    private static final Pattern LINE = Pattern.compile("^\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*=\\s*\"((?:[^\"\\\\]|\\\\.)*)\"\\s*;.*$");

    private final Map<String, Map<String, String>> tables = new ConcurrentHashMap<>();

    private volatile String language = java.util.Locale.getDefault().getLanguage();

    @Override
    public void setDefault(final String language) {
        this.language = language;
        tables.clear();
    }

    @Override
    public String localize(final String key, final String table) {
        if(null == key) {
            return null;
        }
        final Map<String, String> strings = tables.computeIfAbsent(StringUtils.isBlank(table) ? "Localizable" : table, this::load);
        final String value = strings.get(key);
        return null == value ? key : value;
    }

    private Map<String, String> load(final String table) {
        final Map<String, String> strings = new HashMap<>();
        for(String folder : new String[]{"en", language}) {
            if(StringUtils.isBlank(folder)) {
                continue;
            }
            final String resource = String.format("%s.lproj/%s.strings", folder, table);
            final InputStream in = RegexLocale.class.getClassLoader().getResourceAsStream(resource);
            if(null == in) {
                continue;
            }
            try(BufferedReader reader = new BufferedReader(new InputStreamReader(in, StandardCharsets.UTF_8))) {
                String line;
                while((line = reader.readLine()) != null) {
                    final Matcher matcher = LINE.matcher(line);
                    if(matcher.matches()) {
                        strings.put(unescape(matcher.group(1)), unescape(matcher.group(2)));
                    }
                }
            }
            catch(IOException e) {
                log.warn("Failure reading strings table {}. {}", resource, e.getMessage());
            }
        }
        return strings.isEmpty() ? Collections.emptyMap() : strings;
    }

    private static String unescape(final String value) {
        return value.replace("\\\"", "\"").replace("\\n", "\n").replace("\\\\", "\\");
    }
}
