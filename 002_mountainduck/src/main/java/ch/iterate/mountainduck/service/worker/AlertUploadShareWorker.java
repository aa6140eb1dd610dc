/*
 * Creates an upload share through the inherited worker. When cleanup gets a non-null link, it
 * shows a modal alert confirming the upload account for the file. If the link is not the
 * DescriptiveUrl.EMPTY instance, the alert adds a Copy button that puts the URL on the pasteboard.
 * It also shows the URL in a read-only, selectable field.
 */
package ch.iterate.mountainduck.service.worker;

import ch.cyberduck.binding.AlertController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.application.NSView;
import ch.cyberduck.binding.foundation.NSAttributedString;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.PasswordCallback;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.features.Share;
import ch.cyberduck.core.worker.UploadShareWorker;
import ch.iterate.mountainduck.application.ModalPanelAlertRunner;
import ch.iterate.mountainduck.service.PasteboardService;
import ch.iterate.mountainduck.service.PasteboardServiceFactory;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.cocoa.foundation.NSRect;

public final class AlertUploadShareWorker<Options> extends UploadShareWorker<Options> {
    private static final Logger log = LogManager.getLogger(AlertUploadShareWorker.class.getName());

    /**
     * Kept so the alert message can name the file the share was created for.
     */
    private final Path file;
    private final ModalPanelAlertRunner runner = new ModalPanelAlertRunner();

    public AlertUploadShareWorker(final PasswordCallback controller, final Share.ShareeCallback sharee, final Path file, final Options options) {
        super(file, options, controller, sharee);
        this.file = file;
    }

    @Override
    public void cleanup(final DescriptiveUrl url) {
        // A null url means no share link came back, so no alert is shown.
        if(null != url) {
            // The EMPTY link is checked by identity. For it, the second button label is null,
            // which leaves only Continue.
            final AlertController alert = new AlertController(NSAlert.alert(
                    LocaleFactory.localizedString("Create Upload Share", "Upload"),
                    MessageFormat.format(LocaleFactory.localizedString("You have successfully created the upload account {0}", "SDS"), file.getName()),
                    LocaleFactory.localizedString("Continue", "Credentials"),
                    DescriptiveUrl.EMPTY != url ? LocaleFactory.localizedString("Copy", "Main") : null, null)) {
                @Override
                public void callback(int returncode) {
                    switch(returncode) {
                        // Only return code -1 copies the URL. Any other code closes the alert
                        // without further action.
                        case -1:
                            try {
                                PasteboardServiceFactory.get().add(PasteboardService.Type.url, url.getUrl());
                            }
                            catch(LocalAccessDeniedException e) {
                                log.error(String.format("Error writing URL to %s", "NSStringPboardType"));
                            }
                            break;
                    }
                }

                public NSView getAccessoryView(final NSAlert alert) {
                    // An EMPTY link gets no accessory view, so there is no URL field.
                    if(DescriptiveUrl.EMPTY == url) {
                        return null;
                    }
                    final NSTextField field = NSTextField.textfieldWithFrame(new NSRect(0, 22));
                    field.setEditable(false);
                    field.setSelectable(true);
                    // Turning off wrapping keeps the URL on one line, so the middle-truncation
                    // attributes can shorten a long link.
                    field.cell().setWraps(false);
                    field.setAttributedStringValue(NSAttributedString.attributedStringWithAttributes(url.getUrl(), TRUNCATE_MIDDLE_ATTRIBUTES));
                    return field;
                }
            };
            // Shows the alert through the modal panel runner, which calls callback with the chosen
            // button's code.
            runner.run(alert);
        }
    }
}
