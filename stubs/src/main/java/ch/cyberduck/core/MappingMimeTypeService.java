/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.net.URLConnection;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import org.apache.commons.io.FilenameUtils;
import org.apache.commons.lang3.StringUtils;

/**
 * Media type of a file from its name; application/octet-stream when unknown
 */
public class MappingMimeTypeService {

    private static final String DEFAULT = "application/octet-stream";

    private static final Map<String, String> types = new HashMap<>();

    static {
        types.put("txt", "text/plain");
        types.put("html", "text/html");
        types.put("htm", "text/html");
        types.put("css", "text/css");
        types.put("csv", "text/csv");
        types.put("xml", "application/xml");
        types.put("json", "application/json");
        types.put("js", "text/javascript");
        types.put("pdf", "application/pdf");
        types.put("zip", "application/zip");
        types.put("gz", "application/gzip");
        types.put("png", "image/png");
        types.put("jpg", "image/jpeg");
        types.put("jpeg", "image/jpeg");
        types.put("gif", "image/gif");
        types.put("svg", "image/svg+xml");
        types.put("mp3", "audio/mpeg");
        types.put("mp4", "video/mp4");
        types.put("mov", "video/quicktime");
        types.put("doc", "application/msword");
        types.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
        types.put("xls", "application/vnd.ms-excel");
        types.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        types.put("ppt", "application/vnd.ms-powerpoint");
        types.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
    }

    public String getMime(final String filename) {
        final String extension = FilenameUtils.getExtension(StringUtils.defaultString(filename)).toLowerCase(Locale.ROOT);
        if(StringUtils.isEmpty(extension)) {
            return DEFAULT;
        }
        final String type = types.get(extension);
        if(null != type) {
            return type;
        }
        final String guess = URLConnection.getFileNameMap().getContentTypeFor(filename);
        return null == guess ? DEFAULT : guess;
    }
}
