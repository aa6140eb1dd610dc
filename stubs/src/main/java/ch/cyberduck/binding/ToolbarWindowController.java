/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * A window with a toolbar choosing which of its panels it shows.
 */
package ch.cyberduck.binding;

import ch.cyberduck.binding.application.NSView;

import java.util.Map;
import java.util.Objects;

public abstract class ToolbarWindowController extends WindowController {

    private volatile Label selected;

    /**
     * @return Panels in toolbar order
     */
    protected abstract Map<Label, NSView> getPanels();

    /**
     * Show the first panel unless one is selected already
     */
    @Override
    public void awakeFromNib() {
        super.awakeFromNib();
        final Map<Label, NSView> panels = this.getPanels();
        if(null == selected && null != panels && !panels.isEmpty()) {
            this.setSelectedPanel(panels.keySet().iterator().next().identifier);
        }
    }

    /**
     * Show the panel with the identifier
     */
    public void setSelectedPanel(final String identifier) {
        final Map<Label, NSView> panels = this.getPanels();
        if(null == panels) {
            return;
        }
        for(Map.Entry<Label, NSView> entry : panels.entrySet()) {
            if(entry.getKey().identifier.equals(identifier)) {
                selected = entry.getKey();
                if(null != window && null != entry.getValue()) {
                    window.setTitle(entry.getKey().label);
                    window.contentView().addSubview(entry.getValue());
                }
                return;
            }
        }
    }

    /**
     * @return Panel shown or null
     */
    public NSView getPanel() {
        final Map<Label, NSView> panels = this.getPanels();
        return null == selected || null == panels ? null : panels.get(selected);
    }

    /**
     * Load the window and show it with the panel named
     *
     * @param key Make the window key
     */
    public void display(final boolean key, final String name) {
        this.loadBundle();
        if(null != name) {
            this.setSelectedPanel(name);
        }
        if(key) {
            window.makeKeyAndOrderFront(null);
        }
    }

    @Override
    public void display() {
        this.display(true, null == selected ? null : selected.identifier);
    }

    /**
     * Toolbar item of a panel
     */
    public static class Label {
        private final String identifier;
        private final String label;
        private final String image;

        public Label(final String identifier, final String label, final String image) {
            this.identifier = identifier;
            this.label = label;
            this.image = image;
        }

        @Override
        public boolean equals(final Object o) {
            if(this == o) {
                return true;
            }
            if(!(o instanceof Label)) {
                return false;
            }
            return Objects.equals(identifier, ((Label) o).identifier);
        }

        @Override
        public int hashCode() {
            return Objects.hashCode(identifier);
        }

        @Override
        public String toString() {
            return label;
        }
    }
}
