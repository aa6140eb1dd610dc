/*
 * Shuts the application down on a delay when its license fails to verify, and offers the user ways
 * to avoid that: buying, upgrading, renewing a subscription, or installing a trial key. register
 * picks a path by license type. A receipt is checked against subscription rules. Any other license
 * is checked for a grace period and then for an upgrade. Each failure is shown through one of the
 * nested LicenseVerifierCallback prompts, and a runnable is queued with the inherited
 * register(Runnable). The prompts and the trial callback share one ProxyController, which puts
 * every alert on the main thread. The trial callback also holds this timer, so that an installed
 * trial key that verifies can unregister the pending shutdown.
 */
package ch.iterate.mountainduck.service;

import ch.cyberduck.binding.ProxyController;
import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSApplication;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.UserDateFormatterFactory;
import ch.cyberduck.core.aquaticprime.DisabledLicenseVerifierCallback;
import ch.cyberduck.core.aquaticprime.InvalidLicenseException;
import ch.cyberduck.core.aquaticprime.License;
import ch.cyberduck.core.aquaticprime.LicenseVerifierCallback;
import ch.cyberduck.core.date.ISO8601DateFormatter;
import ch.cyberduck.core.date.InvalidDateException;
import ch.cyberduck.core.local.BrowserLauncherFactory;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.DefaultMainAction;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.iterate.mountainduck.AbstractShutdownTimer;
import ch.iterate.mountainduck.ShutdownTimer;
import ch.iterate.mountainduck.application.StatusBarPreferencesController;
import ch.iterate.mountainduck.registration.MissingLicenseException;
import ch.iterate.mountainduck.registration.MissingSubscriptionException;
import ch.iterate.mountainduck.registration.TrialKeyLicenseService;
import ch.iterate.mountainduck.registration.UpgradeLicenseVerifier;

import java.text.MessageFormat;
import java.util.Date;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class WorkspaceShutdownTimer extends AbstractShutdownTimer {
    private static final Logger log = LogManager.getLogger(WorkspaceShutdownTimer.class.getName());


    /**
     * Shared by every prompt built in register, and handed down to TrialKeyLicenseService when a
     * trial is requested.
     */
    private final ProxyController controller;

    public WorkspaceShutdownTimer(final ProxyController controller) {
        this.controller = controller;
    }

    /**
     * Only one prompt is shown now, through the callback given to verify; the shutdown runnable,
     * if any, is passed to the inherited register(Runnable).
     */
    @Override
    public void register(License license) {
        // Receipt licenses take the subscription path, which has no trial option; all other
        // licenses share one trial callback across their prompts.
        if(license.isReceipt()) {
            if(!license.verify(new SubscriptionTrialExpiryVerifierPrompt(controller))) {
                // The runnable verifies again when it runs, this time silently, and shows the quit
                // prompt only if the license is still invalid. A subscription renewed during the
                // delay therefore avoids the final prompt.
                this.register(() -> {
                    if(!license.verify(new DisabledLicenseVerifierCallback())) {
                        new ApplicationQuitExpiryPrompt(controller).failure(new MissingSubscriptionException());
                    }
                });
            }
        }
        else {
            // Passing this as the timer lets a trial that verifies after install cancel the queued
            // shutdown; a failed trial install ends in the quit prompt instead.
            final TrialKeyLicenseService.Callback trial = new TrialPromptCallback(controller, this, new ApplicationQuitExpiryPrompt(controller));
            // A failure here queues the request-trial prompt and skips the upgrade check, so at
            // most one shutdown runnable is registered per call.
            if(!license.verify(new GracePeriodVerifierPrompt(controller, trial))) {
                this.register(() -> new RequestTrialExpiryPrompt(controller, trial).failure(new MissingLicenseException()));
            }
            else {
                // Reached only for a license that passed verify; a rejection from
                // UpgradeLicenseVerifier queues the same request-trial shutdown as a missing
                // license.
                if(!new UpgradeLicenseVerifier(license).verify(new UpgradeLicenseVerifierPrompt(controller, trial))) {
                    this.register(() -> new RequestTrialExpiryPrompt(controller, trial).failure(new MissingLicenseException()));
                }
            }
        }
    }

    /**
     * Called from the alert callbacks of both quit prompts.
     */
    private static void quit() {
        final NSApplication app = NSApplication.sharedApplication();
        log.warn("Quit application {}", app);
        // abortModal ends a running modal session, if any, before terminate is asked for.
        app.abortModal();
        app.terminate(null);
    }

    /**
     * Warns that the application will quit, and offers Buy, Continue or Request Trial; with
     * Continue the registered shutdown stays in place.
     */
    private static final class GracePeriodVerifierPrompt implements LicenseVerifierCallback {

        private final ProxyController controller;
        private final TrialKeyLicenseService.Callback trial;

        public GracePeriodVerifierPrompt(final ProxyController controller, final TrialKeyLicenseService.Callback trial) {
            this.controller = controller;
            this.trial = trial;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            // The alert is built and shown inside a main-thread action because failure may be
            // called from another thread.
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    // The quit delay is shown in whole minutes, and Duration.toMinutes truncates:
                    // a delay of 90 seconds reads as 1 minute.
                    final NSAlert alert = NSAlert.alert(failure.getMessage(),
                            String.format("%s %s", failure.getDetail(), MessageFormat.format(LocaleFactory.localizedString("The application will quit in {0} minutes.", "Registration"),
                                    AbstractShutdownTimer.APPLICATION_SHUTDOWN_DELAY.toMinutes())),
                            LocaleFactory.localizedString("Buy", "Registration"),
                            LocaleFactory.localizedString("Continue", "Credentials"),
                            LocaleFactory.localizedString("Request Trial", "Registration"));
                    alert.setShowsHelp(true);
                    controller.alert(alert, new SheetCallback() {
                        @Override
                        public void callback(final int returncode) {
                            // Legacy NSAlert return codes: 1 is the default button (Buy), 0 the
                            // alternate (Continue) and -1 the other (Request Trial); 0 matches no
                            // case and only closes the sheet.
                            switch(returncode) {
                                // Buy
                                case 1: {
                                    BrowserLauncherFactory.get().open(PreferencesFactory.get().getProperty("website.buy"));
                                    break;
                                }
                                // Request Trial
                                case -1: {
                                    // The outcome reaches the shared trial callback, whose
                                    // installed method may unregister the shutdown timer.
                                    new TrialKeyLicenseService(controller).install(trial);
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Used for receipt licenses: opens the subscription settings and then shows the quit warning
     * with Continue as its only button.
     */
    private static final class SubscriptionTrialExpiryVerifierPrompt implements LicenseVerifierCallback {

        private final ProxyController controller;

        public SubscriptionTrialExpiryVerifierPrompt(final ProxyController controller) {
            this.controller = controller;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            // The preferences window is displayed and switched to the subscription panel first, so
            // the alert below can be attached to that window.
            final PreferencesController preferences = StatusBarPreferencesController.Factory.instance();
            preferences.display();
            preferences.setSelectedPanel(StatusBarPreferencesController.SyncPreferencesToolbarItem.subscription.name());

            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    final NSAlert alert = NSAlert.alert(failure.getMessage(),
                            String.format("%s %s", failure.getDetail(), MessageFormat.format(LocaleFactory.localizedString("The application will quit in {0} minutes.", "Registration"),
                                    AbstractShutdownTimer.APPLICATION_SHUTDOWN_DELAY.toMinutes())),
                            LocaleFactory.localizedString("Continue", "Credentials"),
                            null,
                            null);
                    // Attached to the preferences window rather than through the controller, and
                    // without a callback, because Continue is the only choice.
                    preferences.alert(alert);
                }
            });
        }
    }

    /**
     * Shown when an otherwise valid license is rejected by UpgradeLicenseVerifier; it mirrors the
     * grace period prompt, but with Upgrade instead of Buy and no quit delay in the text.
     */
    private static final class UpgradeLicenseVerifierPrompt implements LicenseVerifierCallback {

        private final ProxyController controller;
        private final TrialKeyLicenseService.Callback trial;

        public UpgradeLicenseVerifierPrompt(final ProxyController controller, final TrialKeyLicenseService.Callback trial) {
            this.controller = controller;
            this.trial = trial;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    final NSAlert alert = NSAlert.alert(failure.getMessage(),
                            failure.getDetail(),
                            LocaleFactory.localizedString("Upgrade", "Registration"),
                            LocaleFactory.localizedString("Continue", "Credentials"),
                            LocaleFactory.localizedString("Request Trial", "Registration"));
                    alert.setShowsHelp(true);
                    controller.alert(alert, new SheetCallback() {
                        @Override
                        public void callback(final int returncode) {
                            switch(returncode) {
                                // Upgrade
                                case 1: {
                                    // Opens the upgrade page, not the purchase page used by the
                                    // other prompts.
                                    BrowserLauncherFactory.get().open(PreferencesFactory.get().getProperty("website.upgrade"));
                                    break;
                                }
                                // Request Trial
                                case -1: {
                                    new TrialKeyLicenseService(controller).install(trial);
                                    break;
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Final prompt with no way out: Buy opens the purchase page and Quit does not, but both end in
     * quit.
     */
    private static final class ApplicationQuitExpiryPrompt implements LicenseVerifierCallback {

        private final ProxyController controller;

        public ApplicationQuitExpiryPrompt(final ProxyController controller) {
            this.controller = controller;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    final NSAlert alert = NSAlert.alert(failure.getMessage(),
                            failure.getDetail(),
                            LocaleFactory.localizedString("Buy", "Registration"),
                            LocaleFactory.localizedString("Quit", "Main"),
                            null);
                    alert.setShowsHelp(true);
                    controller.alert(alert, new SheetCallback() {
                        @Override
                        public void callback(final int returncode) {
                            switch(returncode) {
                                // Buy
                                case 1: {
                                    BrowserLauncherFactory.get().open(PreferencesFactory.get().getProperty("website.buy"));
                                    break;
                                }
                            }
                            // Placed after the switch so that every return code, Buy included,
                            // terminates the application.
                            quit();
                        }
                    });
                }
            });
        }
    }

    /**
     * Shown by the queued shutdown for non-receipt licenses; Request Trial is its only button that
     * does not quit straight away.
     */
    private static final class RequestTrialExpiryPrompt implements LicenseVerifierCallback {

        private final ProxyController controller;
        private final TrialKeyLicenseService.Callback trial;

        public RequestTrialExpiryPrompt(final ProxyController controller, final TrialKeyLicenseService.Callback trial) {
            this.controller = controller;
            this.trial = trial;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    final NSAlert alert = NSAlert.alert(failure.getMessage(),
                            failure.getDetail(),
                            LocaleFactory.localizedString("Buy", "Registration"),
                            LocaleFactory.localizedString("Quit", "Main"),
                            LocaleFactory.localizedString("Request Trial", "Registration"));
                    alert.setShowsHelp(true);
                    controller.alert(alert, new SheetCallback() {
                        @Override
                        public void callback(final int returncode) {
                            // Buy (1) falls through to default, so the application opens the
                            // purchase page and then quits; Quit (0) goes straight to default.
                            switch(returncode) {
                                // Request Trial
                                case -1: {
                                    // The application is not quit here; if the trial fails, the
                                    // shared callback shows the quit prompt instead.
                                    new TrialKeyLicenseService(controller).install(trial);
                                    break;
                                }
                                // Buy, then quit
                                case 1: {
                                    BrowserLauncherFactory.get().open(PreferencesFactory.get().getProperty("website.buy"));
                                }
                                default: {
                                    quit();
                                }
                            }
                        }
                    });
                }
            });
        }
    }

    /**
     * Receives the result of a trial key install. A failure is forwarded to the wrapped prompt,
     * and a success is checked and then announced with its expiry date.
     */
    private static class TrialPromptCallback implements TrialKeyLicenseService.Callback {
        private final ProxyController controller;
        private final ShutdownTimer timer;
        private final LicenseVerifierCallback prompt;

        private TrialPromptCallback(final ProxyController controller, final ShutdownTimer timer, final LicenseVerifierCallback prompt) {
            this.controller = controller;
            this.timer = timer;
            this.prompt = prompt;
        }

        @Override
        public void failure(final InvalidLicenseException failure) {
            // In register this prompt is always an ApplicationQuitExpiryPrompt, so a failed trial
            // install ends the application.
            prompt.failure(failure);
        }

        @Override
        public void installed(final License trial) {
            // The trial is verified silently; only a key that passes cancels the shutdown, and the
            // expiry alert below is still shown either way.
            if(trial.verify(new DisabledLicenseVerifierCallback())) {
                timer.unregister();
            }
            final Date expiry;
            try {
                // If Expiry cannot be parsed, the method logs and returns without an alert, but
                // any unregister above has already taken effect.
                expiry = new ISO8601DateFormatter().parse(trial.getValue("Expiry"));
            }
            catch(InvalidDateException e) {
                log.error("Failure parsing expiry in registration key. {}", e.getMessage());
                return;
            }
            controller.invoke(new DefaultMainAction() {
                @Override
                public void run() {
                    // The entitlement is the title, and the expiry is formatted with the user's
                    // short date format.
                    final NSAlert alert = NSAlert.alert(trial.getEntitlement(),
                            MessageFormat.format(LocaleFactory.localizedString("Your trial key will expire on {0}.", "Registration"),
                                    UserDateFormatterFactory.get().getShortFormat(expiry.getTime())),
                            LocaleFactory.localizedString("Continue", "Credentials"),
                            null,
                            null);
                    alert.setShowsHelp(true);
                    controller.alert(alert);
                }
            });
        }
    }
}
