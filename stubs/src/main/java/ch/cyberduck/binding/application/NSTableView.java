/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 */
package ch.cyberduck.binding.application;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.rococoa.ID;

/**
 * A table; its rows come from its data source, asked by the host when it draws them.
 */
public class NSTableView extends NSControl {
    public static final int NSTableViewNoColumnAutoresizing = 0;
    public static final int NSTableViewUniformColumnAutoresizingStyle = 1;

    private final List<NSTableColumn> columns = new CopyOnWriteArrayList<>();
    private volatile boolean allowsMultipleSelection;
    private volatile int columnAutoresizingStyle;
    /**
     * Only kept here; this stub never asks the data source for rows, as AppKit does when it draws.
     */
    private volatile ID dataSource;
    private volatile ID delegate;

    protected NSTableView() {
    }

    public void setAllowsMultipleSelection(final boolean flag) {
        this.allowsMultipleSelection = flag;
    }

    public void setColumnAutoresizingStyle(final int style) {
        this.columnAutoresizingStyle = style;
    }

    public void addTableColumn(final NSTableColumn column) {
        columns.add(column);
    }

    /**
     * @return Column with the identifier or null
     */
    public NSTableColumn tableColumnWithIdentifier(final String identifier) {
        for(NSTableColumn c : columns) {
            if(identifier.equals(c.identifier())) {
                return c;
            }
        }
        return null;
    }

    public void setDataSource(final ID dataSource) {
        this.dataSource = dataSource;
    }

    public ID dataSource() {
        return dataSource;
    }

    public void setDelegate(final ID delegate) {
        this.delegate = delegate;
    }

    public ID delegate() {
        return delegate;
    }

    /**
     * Resize the columns to fit; headless tables have no extent
     */
    public void sizeToFit() {
    }
}
