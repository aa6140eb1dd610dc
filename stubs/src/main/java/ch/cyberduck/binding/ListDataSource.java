/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Data source of a table; the host asks it for the rows it shows and hands it what a person edits.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSTableColumn;
import ch.cyberduck.binding.application.NSTableView;
import ch.cyberduck.binding.foundation.NSObject;

import org.rococoa.cocoa.foundation.NSInteger;

public abstract class ListDataSource extends ProxyController {

    public abstract NSInteger numberOfRowsInTableView(NSTableView view);

    public abstract NSObject tableView_objectValueForTableColumn_row(NSTableView view, NSTableColumn tableColumn, NSInteger row);

    public void tableView_setObjectValue_forTableColumn_row(final NSTableView view, final NSObject value, final NSTableColumn tableColumn, final NSInteger row) {
        //
    }
}
