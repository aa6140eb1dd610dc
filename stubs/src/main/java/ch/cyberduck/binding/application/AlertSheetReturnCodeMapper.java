/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

/**
 * Maps the return code of a modal alert to the option of its button
 */
public class AlertSheetReturnCodeMapper {

    /**
     * @param returncode NSAlert.NSAlertFirstButtonReturn (default), ...SecondButtonReturn (alternate) or
     *                   ...ThirdButtonReturn (other)
     * @return SheetCallback option; CANCEL_OPTION for any other code, e.g. an aborted alert
     */
    public int getOption(final int returncode) {
        switch(returncode) {
            case NSAlert.NSAlertFirstButtonReturn:
                return SheetCallback.DEFAULT_OPTION;
            case NSAlert.NSAlertSecondButtonReturn:
                return SheetCallback.ALTERNATE_OPTION;
            default:
                return SheetCallback.CANCEL_OPTION;
        }
    }
}
