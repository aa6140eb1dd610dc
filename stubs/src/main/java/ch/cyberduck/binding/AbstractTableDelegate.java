/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Delegate of a table: the host tells it about keys, clicks and selection changes.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSTableColumn;
import ch.cyberduck.binding.application.NSTableView;
import ch.cyberduck.binding.foundation.NSNotification;

import org.rococoa.ID;

/**
 * @param <E> Row value
 * @param <C> Column
 */
public abstract class AbstractTableDelegate<E, C> extends ProxyController {

    /**
     * Column a table is sorted by at first
     */
    private final NSTableColumn selectedColumn;

    protected AbstractTableDelegate(final NSTableColumn selectedColumn) {
        this.selectedColumn = selectedColumn;
    }

    public abstract void enterKeyPressed(ID sender);

    public abstract void deleteKeyPressed(ID sender);

    /**
     * @return True when typing letters selects a matching row
     */
    protected abstract boolean isTypeSelectSupported();

    public abstract String tooltip(E row, C column);

    public abstract void tableColumnClicked(NSTableView view, NSTableColumn tableColumn);

    public abstract void tableRowDoubleClicked(ID sender);

    public abstract void selectionDidChange(NSNotification notification);
}
