/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A window shown as a sheet (or modal window) that closes with the option of the button chosen.
 * When it becomes key, the person at the screen answers it (NSAlert#answer): with the option
 * chosen it closes as by a click on that button, unless the answer is NSAlert.NO_ANSWER.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSAlert;
import ch.cyberduck.binding.application.NSControl;
import ch.cyberduck.binding.application.SheetCallback;
import ch.cyberduck.binding.foundation.NSNotification;

import org.rococoa.ID;
import org.rococoa.Rococoa;

public abstract class SheetController extends WindowController implements SheetCallback {

    /**
     * Gets the option when the sheet is not shown through an alert runner
     */
    private volatile SheetCallback callback = this;

    public void setCallback(final SheetCallback callback) {
        this.callback = callback;
    }

    /**
     * @return True when the sheet may close with the option
     */
    public boolean validate(final int option) {
        return true;
    }

    /**
     * Handle the option the sheet closed with
     */
    @Override
    public void callback(final int returncode) {
        //
    }

    /**
     * Action of the sheet's buttons: close with the option in the button's tag
     */
    public void closeSheet(final ID sender) {
        final Object button = Rococoa.resolve(sender);
        this.closeSheetWithOption(button instanceof NSControl ? ((NSControl) button).tag().intValue() : SheetCallback.CANCEL_OPTION);
    }

    /**
     * Close with the option; the default option closes only when the input is valid
     */
    public void closeSheetWithOption(final int option) {
        if(SheetCallback.DEFAULT_OPTION == option && !this.validate(option)) {
            return;
        }
        if(null != window && window.isSheet()) {
            window.endSheet(option);
        }
        else {
            callback.callback(option);
        }
    }

    /**
     * @return What the person at the screen sees
     */
    Object shown() {
        return this;
    }

    /**
     * The sheet is shown: the person at the screen answers it
     */
    public void windowDidBecomeKey(final NSNotification notification) {
        final int option = NSAlert.answer(this.shown());
        if(NSAlert.NO_ANSWER != option) {
            this.closeSheetWithOption(option);
        }
    }
}
