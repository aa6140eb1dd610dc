package ch.iterate.mountainduck.registration;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.ui.cocoa.controller.PreferencesController;
import ch.iterate.mountainduck.application.LaunchedApplication;
import ch.iterate.mountainduck.application.StatusBarPreferencesController;

import java.nio.file.Path;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import static org.junit.jupiter.api.Assertions.*;

/**
 * The build licensed through the store subscription, launched with neither a subscription nor a download within
 * the last year: the subscription panel is shown with the missing registration, and the application quits later.
 */
class SubscriptionFactoryTest {

    @TempDir
    static Path folder;

    @Test
    void testNoSubscriptionRunsUnregistered() throws Exception {
        final LaunchedApplication app = LaunchedApplication.launch(folder,
                Collections.singletonList(LaunchedApplication.bookmark("Alpha", folder.resolve("alpha"))),
                "factory.licensefactory.class=" + SubscriptionFactory.class.getName(),
                "preferences.subscription.enable=true");
        try {
            final PreferencesController window = StatusBarPreferencesController.Factory.instance();
            assertTrue(window.isVisible());
            assertEquals("Subscription", window.window().title());
            final NSAlert alert = app.shown.stream().filter(NSAlert.class::isInstance).map(NSAlert.class::cast)
                    .filter(a -> "Missing Registration".equals(a.messageText())).findFirst().orElseThrow();
            assertEquals("Purchase subscription for unlimited updates and support The application will quit in 10 minutes.", alert.informativeText());
            assertEquals(List.of("Continue"), alert.buttons());
            // The shutdown timer has its task scheduled
            LaunchedApplication.assertTrue(() -> Thread.getAllStackTraces().keySet().stream().anyMatch(
                    t -> "shutdown".equals(t.getName()) && t.getState() == Thread.State.TIMED_WAITING));
        }
        finally {
            app.close();
        }
    }
}
