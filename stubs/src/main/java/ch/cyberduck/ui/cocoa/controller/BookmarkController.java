/*
 * Stand-in for the macOS host (AppKit/Foundation bindings), a plain headless object.
 * Editor of a bookmark. Each field the nib hands over shows the bookmark (through an observer run
 * on update()) and writes what a person types back to it (on NSControlTextDidChangeNotification of
 * the field, see NSControl#textDidChange) or chooses (the control's action), then updates the
 * observers.
 */
package ch.cyberduck.ui.cocoa.controller;

import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSMenuItem;
import ch.cyberduck.binding.application.NSPopUpButton;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.foundation.NSNotification;
import ch.cyberduck.binding.foundation.NSNotificationCenter;
import ch.cyberduck.core.Host;
import ch.cyberduck.core.LocaleFactory;
import ch.cyberduck.core.Protocol;
import ch.cyberduck.core.ProtocolFactory;

import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.rococoa.Foundation;

public abstract class BookmarkController extends SheetController {

    /**
     * Title of the choice leaving a setting to its default
     */
    public static final String DEFAULT = LocaleFactory.localizedString("Default");

    private static final String ANONYMOUS = "anonymous";

    protected final Host bookmark;

    private final List<BookmarkObserver> observers = new CopyOnWriteArrayList<>();

    private NSTextField hostField;
    private NSTextField portField;
    private NSTextField pathField;
    private NSTextField usernameField;
    private NSSecureTextField passwordField;
    private NSButton anonymousCheckbox;
    private NSPopUpButton protocolPopup;
    private NSPopUpButton timezonePopup;

    protected BookmarkController(final Host bookmark) {
        this.bookmark = bookmark;
    }

    /**
     * Told when the bookmark may have changed
     */
    public interface BookmarkObserver {
        void change(Host bookmark);
    }

    public void addObserver(final BookmarkObserver observer) {
        observers.add(observer);
    }

    public void removeObserver(final BookmarkObserver observer) {
        observers.remove(observer);
    }

    /**
     * Tell the observers, which show the bookmark in the fields
     */
    public void update() {
        for(BookmarkObserver observer : observers) {
            observer.change(bookmark);
        }
    }

    @Override
    public void awakeFromNib() {
        super.awakeFromNib();
        this.update();
    }

    @Override
    protected String getBundleName() {
        return "Bookmark";
    }

    @Override
    public void invalidate() {
        observers.clear();
        super.invalidate();
    }

    private void observe(final NSTextField field, final String selector) {
        NSNotificationCenter.defaultCenter().addObserver(this.id(), Foundation.selector(selector),
                "NSControlTextDidChangeNotification", field.id());
    }

    public void setHostField(final NSTextField field) {
        this.hostField = field;
        this.observe(field, "hostFieldDidChange:");
        this.addObserver(h -> hostField.setStringValue(h.getHostname()));
    }

    public void hostFieldDidChange(final NSNotification notification) {
        bookmark.setHostname(StringUtils.trim(hostField.stringValue()));
        this.update();
    }

    public void setPortField(final NSTextField field) {
        this.portField = field;
        this.observe(field, "portFieldDidChange:");
        this.addObserver(h -> portField.setStringValue(String.valueOf(h.getPort())));
    }

    public void portFieldDidChange(final NSNotification notification) {
        if(NumberUtils.isDigits(StringUtils.trim(portField.stringValue()))) {
            bookmark.setPort(Integer.parseInt(StringUtils.trim(portField.stringValue())));
            this.update();
        }
    }

    public void setPathField(final NSTextField field) {
        this.pathField = field;
        this.observe(field, "pathFieldDidChange:");
        this.addObserver(h -> pathField.setStringValue(h.getDefaultPath()));
    }

    public void pathFieldDidChange(final NSNotification notification) {
        bookmark.setDefaultPath(StringUtils.trimToNull(pathField.stringValue()));
        this.update();
    }

    public void setUsernameField(final NSTextField field) {
        this.usernameField = field;
        this.observe(field, "usernameFieldDidChange:");
        this.addObserver(h -> usernameField.setStringValue(h.getCredentials().getUsername()));
    }

    public void usernameFieldDidChange(final NSNotification notification) {
        bookmark.getCredentials().setUsername(StringUtils.trim(usernameField.stringValue()));
        this.update();
    }

    public void setPasswordField(final NSSecureTextField field) {
        this.passwordField = field;
        this.observe(field, "passwordFieldDidChange:");
        this.addObserver(h -> {
            passwordField.setStringValue(h.getCredentials().getPassword());
            // No password for anonymous login
            passwordField.setEnabled(!ANONYMOUS.equals(h.getCredentials().getUsername()));
        });
    }

    public void passwordFieldDidChange(final NSNotification notification) {
        bookmark.getCredentials().setPassword(passwordField.stringValue());
        this.update();
    }

    public void setAnonymousCheckbox(final NSButton button) {
        this.anonymousCheckbox = button;
        button.setTarget(this.id());
        button.setAction(Foundation.selector("anonymousCheckboxClicked:"));
        this.addObserver(h -> anonymousCheckbox.setState(ANONYMOUS.equals(h.getCredentials().getUsername()) ? NSCell.NSOnState : NSCell.NSOffState));
    }

    public void anonymousCheckboxClicked(final NSButton sender) {
        if(sender.state() == NSCell.NSOnState) {
            bookmark.getCredentials().setUsername(ANONYMOUS);
            bookmark.getCredentials().setPassword(null);
        }
        else {
            bookmark.getCredentials().setUsername(null);
        }
        this.update();
    }

    /**
     * Lists the registered protocols, representing their identifier
     */
    public void setProtocolPopup(final NSPopUpButton button) {
        this.protocolPopup = button;
        button.removeAllItems();
        for(Protocol protocol : ProtocolFactory.get().find()) {
            button.addItemWithTitle(protocol.getName());
            button.lastItem().setRepresentedObject(protocol.getIdentifier());
        }
        button.setTarget(this.id());
        button.setAction(Foundation.selector("protocolSelectionChanged:"));
        this.addObserver(h -> protocolPopup.selectItemAtIndex(protocolPopup.indexOfItemWithRepresentedObject(h.getProtocol().getIdentifier())));
    }

    public void protocolSelectionChanged(final NSPopUpButton sender) {
        final NSMenuItem selected = sender.selectedItem();
        if(null == selected) {
            return;
        }
        final Protocol protocol = ProtocolFactory.get().forName(selected.representedObject());
        if(null != protocol && !protocol.equals(bookmark.getProtocol())) {
            bookmark.setProtocol(protocol);
            bookmark.setPort(protocol.getDefaultPort());
            this.update();
        }
    }

    /**
     * Time zones of the server listing, Default for none
     */
    public void setTimezonePopup(final NSPopUpButton button) {
        this.timezonePopup = button;
        button.removeAllItems();
        button.addItemWithTitle(DEFAULT);
        for(String id : TimeZone.getAvailableIDs()) {
            button.addItemWithTitle(id);
            button.lastItem().setRepresentedObject(id);
        }
        button.setTarget(this.id());
        button.setAction(Foundation.selector("timezonePopupClicked:"));
        this.addObserver(h -> {
            if(null == h.getTimezone()) {
                timezonePopup.selectItemWithTitle(DEFAULT);
            }
            else {
                timezonePopup.selectItemAtIndex(timezonePopup.indexOfItemWithRepresentedObject(h.getTimezone().getID()));
            }
        });
    }

    public void timezonePopupClicked(final NSPopUpButton sender) {
        final NSMenuItem selected = sender.selectedItem();
        bookmark.setTimezone(null == selected || null == selected.representedObject() ? null : TimeZone.getTimeZone(selected.representedObject()));
        this.update();
    }

    /**
     * Character encodings; the headless host's bookmarks use the default one
     */
    public void setEncodingPopup(final NSPopUpButton button) {
        // Only the Default item is added and no action is set, so no encoding can be chosen here,
        // unlike the host's editor, which lists the available character sets.
        button.removeAllItems();
        button.addItemWithTitle(DEFAULT);
    }

    /**
     * Client certificates; the headless host's keychain holds none
     */
    public void setCertificatePopup(final NSPopUpButton button) {
        // The pop-up holds only None and is disabled, so no client certificate can be chosen,
        // unlike the host's editor, which lists the certificates it finds.
        button.removeAllItems();
        button.addItemWithTitle(LocaleFactory.localizedString("None"));
        button.setEnabled(false);
    }

    /**
     * Private keys for public key authentication; chosen with an open panel by the host
     */
    public void setPrivateKeyPopup(final NSPopUpButton button) {
        // The pop-up holds only None and is disabled, so no key can be picked here, unlike the
        // host's editor, where this pop-up stays usable.
        button.removeAllItems();
        button.addItemWithTitle(LocaleFactory.localizedString("None"));
        button.setEnabled(false);
    }
}
