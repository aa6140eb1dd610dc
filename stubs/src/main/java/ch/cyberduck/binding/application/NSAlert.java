/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * An alert keeps its texts, buttons, style and suppression checkbox. The person at the screen is
 * the answer hook: each alert, sheet or panel the host shows is answered at once with the option a
 * hook chooses, by default the default button (SheetCallback.DEFAULT_OPTION). A test may choose
 * another with setAnswer, or NO_ANSWER to leave a sheet open and click its buttons itself.
 */
package ch.cyberduck.binding.application;

import ch.cyberduck.binding.foundation.NSObject;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

public class NSAlert extends NSObject {
    private static final Logger log = LogManager.getLogger(NSAlert.class.getName());

    public static final int NSWarningAlertStyle = 0;
    public static final int NSInformationalAlertStyle = 1;
    public static final int NSCriticalAlertStyle = 2;

    public static final int NSAlertFirstButtonReturn = 1000;
    public static final int NSAlertSecondButtonReturn = 1001;
    public static final int NSAlertThirdButtonReturn = 1002;

    /**
     * Return code of a modal session ended without an answer
     */
    public static final int NSModalResponseAbort = -1001;

    /**
     * Answer that leaves the window open
     */
    public static final int NO_ANSWER = Integer.MIN_VALUE;

    /**
     * Chooses the option for what is shown: the NSAlert (also of an alert sheet), the sheet
     * controller of another sheet, or an NSOpenPanel
     */
    public interface Answer {
        int choose(Object shown);
    }

    private static final Answer DEFAULT_ANSWER = shown -> SheetCallback.DEFAULT_OPTION;

    private static volatile Answer answer = DEFAULT_ANSWER;

    /**
     * @param choice Hook choosing the option, null for the default button
     */
    public static void setAnswer(final Answer choice) {
        answer = null == choice ? DEFAULT_ANSWER : choice;
    }

    /**
     * @return Option the person at the screen chooses for what is shown
     */
    public static int answer(final Object shown) {
        final int option = answer.choose(shown);
        log.info("Answer {} with option {}", shown, option);
        return option;
    }

    private final NSWindow window = new NSWindow();
    private final NSButton suppressionButton = new NSButton();
    private final List<String> buttons = new ArrayList<>();
    private volatile String messageText;
    private volatile String informativeText;
    private volatile int alertStyle = NSWarningAlertStyle;
    private volatile boolean showsSuppressionButton;
    private volatile boolean showsHelp;

    protected NSAlert() {
        suppressionButton.setButtonType(NSButton.NSSwitchButton);
    }

    /**
     * @param defaultButton   Title of the first button
     * @param alternateButton Title of the second button or null
     * @param otherButton     Title of the third button or null
     */
    public static NSAlert alert(final String title, final String message, final String defaultButton,
                                final String alternateButton, final String otherButton) {
        final NSAlert alert = new NSAlert();
        alert.messageText = title;
        alert.informativeText = message;
        alert.window.setTitle(title);
        // A null title stays null in the list here; AppKit titles a missing default button OK.
        alert.buttons.add(defaultButton);
        if(null != alternateButton) {
            alert.buttons.add(alternateButton);
        }
        if(null != otherButton) {
            alert.buttons.add(otherButton);
        }
        return alert;
    }

    public String messageText() {
        return messageText;
    }

    public String informativeText() {
        return informativeText;
    }

    /**
     * @return Titles of the buttons in order
     */
    public List<String> buttons() {
        return Collections.unmodifiableList(buttons);
    }

    public void setAlertStyle(final int style) {
        this.alertStyle = style;
    }

    public void setShowsSuppressionButton(final boolean flag) {
        this.showsSuppressionButton = flag;
    }

    public NSButton suppressionButton() {
        return suppressionButton;
    }

    public void setShowsHelp(final boolean flag) {
        this.showsHelp = flag;
    }

    public NSWindow window() {
        return window;
    }

    /**
     * Show the alert modally
     *
     * @return NSAlertFirstButtonReturn, NSAlertSecondButtonReturn or NSAlertThirdButtonReturn for the
     * button chosen, NSModalResponseAbort without an answer
     */
    public int runModal() {
        window.setVisible(true);
        try {
            // The hook answers at once; AppKit blocks here until a person presses a button.
            final int option = answer(this);
            switch(option) {
                case SheetCallback.DEFAULT_OPTION:
                    return NSAlertFirstButtonReturn;
                case SheetCallback.ALTERNATE_OPTION:
                    return NSAlertSecondButtonReturn;
                case SheetCallback.CANCEL_OPTION:
                    return NSAlertThirdButtonReturn;
                case NO_ANSWER:
                    return NSModalResponseAbort;
                default:
                    return option;
            }
        }
        finally {
            window.setVisible(false);
        }
    }

    @Override
    public String toString() {
        return String.format("NSAlert{%s: %s %s}", messageText, informativeText, buttons);
    }
}
