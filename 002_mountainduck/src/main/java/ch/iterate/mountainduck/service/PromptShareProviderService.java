/*
 * Creates download and upload share links for a file of a mounted filesystem. Each request runs a
 * share worker as a background action on the filesystem's pool. The worker's cleanup receives the
 * resulting URL and passes it to show, which presents it in an alert whose default button copies
 * the URL to the pasteboard. Download shares for the dracoon protocol first ask for share options
 * in a prompt. Other protocols, and every upload share, pass null options.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.DescriptiveUrl;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.PasswordCallbackFactory;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.exception.LocalAccessDeniedException;
import ch.cyberduck.core.threading.WorkerBackgroundAction;
import ch.iterate.mountainduck.fs.DownloadShareWorker;
import ch.iterate.mountainduck.fs.Filesystem;
import ch.iterate.mountainduck.fs.UploadShareWorker;
import ch.iterate.mountainduck.service.worker.dracoon.SDSCreateDownloadShareController;

import java.text.MessageFormat;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Creates a share link for the selected file in the background and shows it with the option to
 * copy it to the pasteboard.
 */
public class PromptShareProviderService implements ShareProviderService {
    private static final Logger log = LogManager.getLogger(PromptShareProviderService.class.getName());

    private final ProxyController controller;
    private final PasteboardService pasteboard = new WorkspacePasteboardService();

    public PromptShareProviderService(final ProxyController controller) {
        this.controller = controller;
    }

    @Override
    public void download(final Filesystem fs, final Path selected) {
        // Final and set on both branches that go on, so the worker receives either the prompt's
        // options or null.
        final Object options;
        switch(fs.getHost().getProtocol().getType()) {
            case dracoon:
                // Share options are asked for first; cancelling creates no share.
                final SDSCreateDownloadShareController prompt = new SDSCreateDownloadShareController(selected);
                // This alert call returns the chosen option. Only the default button goes on to
                // create the share.
                if(controller.alert(prompt) != SheetCallback.DEFAULT_OPTION) {
                    return;
                }
                options = prompt.toOptions();
                break;
            default:
                options = null;
                break;
        }
        // The share is created by the worker in the background. Its cleanup receives the URL and
        // hands it, with the selected file and a localized title, to show.
        controller.background(new WorkerBackgroundAction<>(controller, fs.getPool(),
                new DownloadShareWorker<Object>(selected, options, PasswordCallbackFactory.get(controller)) {
                    @Override
                    public void cleanup(final DescriptiveUrl url) {
                        show(LocaleFactory.localizedString("Create Download Share", "Share"), selected, url);
                    }
                }));
    }

    @Override
    public void upload(final Filesystem fs, final Path selected) {
        // Upload shares take no options and ask nothing before starting.
        controller.background(new WorkerBackgroundAction<>(controller, fs.getPool(),
                new UploadShareWorker<Object>(selected, null, PasswordCallbackFactory.get(controller)) {
                    @Override
                    public void cleanup(final DescriptiveUrl url) {
                        show(LocaleFactory.localizedString("Create Upload Share", "Share"), selected, url);
                    }
                }));
    }

    /**
     * @param url Null when no share was created; the failure is shown by the background action
     */
    private void show(final String title, final Path file, final DescriptiveUrl url) {
        if(null == url) {
            return;
        }
        // The message is the localized success sentence with the file name, followed by the URL on
        // its own line. Copy is the default button and Continue the other.
        final NSAlert alert = NSAlert.alert(title,
                MessageFormat.format(LocaleFactory.localizedString("You have successfully created a share link for {0}.", "Share"), file.getName())
                        + "\n" + url.getUrl(),
                LocaleFactory.localizedString("Copy", "Main"),
                LocaleFactory.localizedString("Continue", "Credentials"), null);
        // This alert takes a callback instead of returning the choice, so the copy happens when
        // the person answers. A pasteboard failure is logged and not shown.
        controller.alert(alert, new SheetCallback() {
            @Override
            public void callback(final int returncode) {
                if(DEFAULT_OPTION == returncode) {
                    try {
                        pasteboard.add(PasteboardService.Type.url, url.getUrl());
                    }
                    catch(LocalAccessDeniedException e) {
                        log.error("Failure {} writing URL to pasteboard", e.getMessage());
                    }
                }
            }
        });
    }
}
