/*
 * Joins the URLs of a bag into text with one URL per line and shows it in a Copy URL alert. On
 * confirmation it puts that same text on the pasteboard as a URL. Any answer other than the
 * default button throws ConnectionCanceledException, and the pasteboard is left untouched. A
 * pasteboard failure is only logged, so the method still returns normally.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.DescriptiveUrlBag;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.exception.ConnectionCanceledException;
import ch.cyberduck.core.exception.LocalAccessDeniedException;

import java.util.Iterator;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Shows the URLs and copies them to the pasteboard once confirmed.
 */
public class PromptCopyUrlService implements CopyUrlService {
    private static final Logger log = LogManager.getLogger(PromptCopyUrlService.class.getName());

    private final ProxyController controller;
    private final PasteboardService pasteboard = new WorkspacePasteboardService();

    public PromptCopyUrlService(final ProxyController controller) {
        this.controller = controller;
    }

    @Override
    public void open(final DescriptiveUrlBag urls) throws ConnectionCanceledException {
        // One URL a line, without a separator after the last.
        final StringBuilder text = new StringBuilder();
        // With URLs a and b the text is a, the line separator, then b. An empty bag gives empty
        // text, and the alert is still shown.
        for(Iterator<DescriptiveUrl> iter = urls.iterator(); iter.hasNext(); ) {
            text.append(iter.next().getUrl());
            if(iter.hasNext()) {
                // The separator is the platform's own, read from the line.separator system
                // property.
                text.append(System.getProperty("line.separator"));
            }
        }
        final NSAlert alert = NSAlert.alert(LocaleFactory.localizedString("Copy URL", "Localizable"),
                text.toString(),
                LocaleFactory.localizedString("Copy", "Main"),
                LocaleFactory.localizedString("Cancel", "Alert"), null);
        // Prompt to copy
        if(this.controller.alert(alert) != SheetCallback.DEFAULT_OPTION) {
            throw new ConnectionCanceledException();
        }
        try {
            pasteboard.add(PasteboardService.Type.url, text.toString());
        }
        catch(LocalAccessDeniedException e) {
            log.error("Failure {} writing URL to pasteboard", e.getMessage());
        }
    }
}
