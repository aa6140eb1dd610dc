/*
 * Controls the sheet that collects settings for a new download share of one file, and turns them
 * into a CreateDownloadShareRequest with toOptions. withConfiguration copies server settings into
 * fields before the nib is loaded. The outlet setters then set initial state and register click
 * actions, and awakeFromNib forces password protection for encrypted or classified files. The
 * click handlers enable or disable dependent fields. validate blocks the default button while the
 * password rules are unmet, and toOptions reads every control, sending null for blank or disabled
 * values.
 */
package ch.iterate.mountainduck.service.worker.dracoon;

import ch.cyberduck.binding.SheetController;
import ch.cyberduck.binding.application.NSButton;
import ch.cyberduck.binding.application.NSCell;
import ch.cyberduck.binding.application.NSDatePicker;
import ch.cyberduck.binding.application.NSSecureTextField;
import ch.cyberduck.binding.application.NSStepper;
import ch.cyberduck.binding.application.NSTextField;
import ch.cyberduck.binding.application.NSWindow;
import ch.cyberduck.binding.foundation.NSDate;
import ch.cyberduck.core.Path;
import ch.cyberduck.core.sds.SDSAttributesAdapter;
import ch.cyberduck.core.sds.io.swagger.client.model.ClassificationPoliciesConfig;
import ch.cyberduck.core.sds.io.swagger.client.model.CreateDownloadShareRequest;
import ch.cyberduck.core.sds.io.swagger.client.model.GeneralSettingsInfo;
import ch.cyberduck.core.sds.io.swagger.client.model.ObjectExpiration;
import ch.cyberduck.core.sds.io.swagger.client.model.SystemDefaults;

import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.joda.time.DateTime;
import org.joda.time.Days;
import org.joda.time.LocalTime;
import org.rococoa.Foundation;
import org.rococoa.ID;

/**
 * Requests parameters for new download share.
 */
public class SDSCreateDownloadShareController extends SheetController {

    /**
     * Its attributes decide whether the share needs a password, by encryption or by a custom
     * classification value.
     */
    private final Path file;
    /**
     * Enable share using expiry date
     */
    private NSButton expires;
    /**
     * Expiry date if enabled
     */
    private NSDatePicker expireAt;
    /**
     * Notify the creator of the share
     */
    private NSButton notifyCreator;
    /**
     * Send email
     */
    private NSButton sendMail;
    /**
     * Recipients to receive the share password by SMS
     */
    private NSTextField smsRecipients;
    /**
     * Enable password protection
     */
    private NSButton passwordCheckbox;
    /**
     * Password for sharing
     */
    private NSSecureTextField password;
    /**
     * Confirm password for sharing
     */
    private NSSecureTextField passwordConfirm;
    /**
     * Comma separated list of recipients to receive the notifications. e.g. alice@mail.example, bob@mail.example
     */
    private NSTextField mailRecipients;
    /**
     * Personal mail subject added to the notification mail sent out to share recipients, if sendMail is enabled
     */
    private NSTextField mailSubject;
    /**
     * Personal mail body added to the notification mail sent out to share recipients, if sendMail is enabled
     */
    private NSTextField mailBody;
    /**
     * Enable download limit
     */
    private NSButton maxDownloadsCheckbox;
    /**
     * The stepper sets the number and the text field only shows it; they stay in sync through
     * maxDownloadsStepperClicked.
     */
    private NSStepper maxDownloadsStepper;
    private NSTextField maxDownloads;
    /**
     * Show the name of the creator to share recipients
     */
    private NSButton showCreatorName;
    /**
     * Notes attached to the share
     */
    private NSTextField notes;

    private NSButton createButton;

    private NSButton cancelButton;

    /**
     * Set from the server's general settings; SMS recipients can be entered only when this is
     * true.
     */
    private boolean smsEnabled = false;

    /**
     * Initial state of the expires checkbox; false when the server's default expiration period is
     * 0.
     */
    private boolean defaultExpiresState = true;

    /**
     * Minimum classification level that requires a share password; 0 turns the rule off.
     */
    private int classificationRequiresSharePassword = 0;

    /**
     * Falls back to one day after the moment the controller is created, when no server default
     * replaces it.
     */
    private NSDate defaultExpiry = NSDate.dateWithTimeIntervalSinceNow(Days.ONE.toStandardSeconds().getSeconds());

    public SDSCreateDownloadShareController(final Path file) {
        this.file = file;
    }

    @Override
    protected String getBundleName() {
        return "Share";
    }

    /**
     * Has an effect only if called before the nib loads, because setExpires, setExpireAt and
     * awakeFromNib read the fields it sets.
     */
    public SDSCreateDownloadShareController withConfiguration(final GeneralSettingsInfo configuration, final SystemDefaults defaults, final ClassificationPoliciesConfig classifications) {
        this.smsEnabled = configuration.isSharePasswordSmsEnabled();
        // A default of 30 days gives 30 × 86400 = 2,592,000 seconds from now; 0 only unchecks
        // expires and keeps the one-day date in the picker.
        final Double days = (double) defaults.getDownloadShareDefaultExpirationPeriod();
        if(0 != days) {
            double seconds = days * 24 * 60 * 60;
            this.defaultExpiry = NSDate.dateWithTimeIntervalSinceNow(seconds);
        }
        else {
            this.defaultExpiresState = false;
        }
        // With no classification policies, the threshold stays 0 and classification never forces a
        // password.
        if(null != classifications) {
            this.classificationRequiresSharePassword = classifications.getShareClassificationPolicies().getClassificationRequiresSharePassword().getValue();
        }
        return this;
    }

    /**
     * Turns on the create and cancel buttons together, so the sheet cannot be dismissed while they
     * are off.
     */
    public void enable() {
        this.createButton.setEnabled(true);
        this.cancelButton.setEnabled(true);
    }

    public void disable() {
        this.createButton.setEnabled(false);
        this.cancelButton.setEnabled(false);
    }

    /**
     * Only the default (create) button is checked; any other option always passes.
     */
    @Override
    public boolean validate(final int option) {
        // Default option
        if(option == 1) {
            // With password protection on, the password must be non-blank and must equal the
            // confirmation exactly.
            if(passwordCheckbox.state() == NSCell.NSOnState) {
                if(StringUtils.isBlank(password.stringValue())) {
                    return false;
                }
                if(!StringUtils.equals(password.stringValue(), passwordConfirm.stringValue())) {
                    return false;
                }
            }
            // Encrypted files need a non-blank password even without the checkbox test, although
            // awakeFromNib already forces the checkbox on for them.
            if(SDSAttributesAdapter.isEncrypted(file.attributes())) {
                // Force password for share
                if(StringUtils.isBlank(password.stringValue())) {
                    return false;
                }
            }
        }
        return true;
    }

    @Override
    public void awakeFromNib() {
        final boolean encrypted = SDSAttributesAdapter.isEncrypted(file.attributes());
        boolean classified = false;
        // For example, with a threshold of 3, a file whose custom classification is "4" counts as
        // classified. A non-numeric value makes parseInt throw NumberFormatException.
        if(0 != classificationRequiresSharePassword) {
            if(file.attributes().getCustom().containsKey("classification")) {
                final int classification = Integer.parseInt(file.attributes().getCustom().get("classification"));
                if(classification >= classificationRequiresSharePassword) {
                    classified = true;
                }
            }
        }
        // Forced protection turns the checkbox on and locks it, so passwordCheckboxClicked cannot
        // run for these files.
        passwordCheckbox.setState(encrypted || classified ? NSCell.NSOnState : NSCell.NSOffState);
        passwordCheckbox.setEnabled(!encrypted && !classified);
        if(encrypted || classified) {
            password.setEnabled(true);
            passwordConfirm.setEnabled(true);
        }
        // SMS delivery of the password needs server support, an unencrypted file and password
        // protection on.
        this.smsRecipients.setEnabled(smsEnabled && !encrypted && passwordCheckbox.state() == NSCell.NSOnState);
        // Runs after the outlets are adjusted, so the inherited setup sees the forced state.
        super.awakeFromNib();
    }

    @Override
    public void setWindow(final NSWindow window) {
        // The sheet is closed only through its own buttons, so the title bar buttons are hidden
        // where the window has them.
        window.setTitlebarAppearsTransparent(true);
        // Do not display minimize, maximize and close buttons
        Optional.ofNullable(window.standardWindowButton(NSWindow.NSWindowCloseButton)).ifPresent(b -> b.setHidden(true));
        Optional.ofNullable(window.standardWindowButton(NSWindow.NSWindowMiniaturizeButton)).ifPresent(b -> b.setHidden(true));
        Optional.ofNullable(window.standardWindowButton(NSWindow.NSWindowZoomButton)).ifPresent(b -> b.setHidden(true));
        super.setWindow(window);
    }

    /**
     * The initial state comes from withConfiguration; clicks go to expiresClicked.
     */
    public void setExpires(NSButton expires) {
        this.expires = expires;
        this.expires.setState(defaultExpiresState ? NSCell.NSOnState : NSCell.NSOffState);
        this.expires.setTarget(this.id());
        this.expires.setAction(Foundation.selector("expiresClicked:"));
    }

    /**
     * The date picker follows the checkbox; toOptions still sends the picked date, with
     * enableExpiration taken from the checkbox.
     */
    public void expiresClicked(ID sender) {
        this.expireAt.setEnabled(expires.state() == NSCell.NSOnState);
    }

    public void setExpireAt(NSDatePicker expireAt) {
        this.expireAt = expireAt;
        this.expireAt.setDateValue(defaultExpiry);
        this.expireAt.setEnabled(true);
    }

    public void setNotifyCreator(NSButton notifyCreator) {
        this.notifyCreator = notifyCreator;
        this.notifyCreator.setState(NSCell.NSOffState);
    }

    public void setSendMail(NSButton sendMail) {
        this.sendMail = sendMail;
        this.sendMail.setState(NSCell.NSOffState);
        this.sendMail.setTarget(this.id());
        this.sendMail.setAction(Foundation.selector("sendMailClicked:"));
    }

    /**
     * Subject, recipients and body can be edited only while sending mail is checked; their setters
     * start them disabled to match the unchecked box.
     */
    public void sendMailClicked(ID sender) {
        this.mailSubject.setEnabled(sendMail.state() == NSCell.NSOnState);
        this.mailRecipients.setEnabled(sendMail.state() == NSCell.NSOnState);
        this.mailBody.setEnabled(sendMail.state() == NSCell.NSOnState);
    }

    public void setMailRecipients(NSTextField mailRecipients) {
        this.mailRecipients = mailRecipients;
        this.mailRecipients.setEnabled(false);
    }

    public void setMailSubject(NSTextField mailSubject) {
        this.mailSubject = mailSubject;
        this.mailSubject.setEnabled(false);
    }

    public void setMailBody(NSTextField mailBody) {
        this.mailBody = mailBody;
        this.mailBody.setEnabled(false);
    }

    public void setSmsRecipients(NSTextField smsRecipients) {
        this.smsRecipients = smsRecipients;
        this.smsRecipients.setEnabled(false);
    }

    public void setPasswordCheckbox(NSButton passwordCheckbox) {
        this.passwordCheckbox = passwordCheckbox;
        this.passwordCheckbox.setState(NSCell.NSOffState);
        this.passwordCheckbox.setTarget(this.id());
        this.passwordCheckbox.setAction(Foundation.selector("passwordCheckboxClicked:"));
    }

    /**
     * SMS recipients follow the checkbox only when the server allows SMS; encrypted files never
     * get here because awakeFromNib disables the checkbox.
     */
    public void passwordCheckboxClicked(ID sender) {
        this.password.setEnabled(passwordCheckbox.state() == NSCell.NSOnState);
        this.passwordConfirm.setEnabled(passwordCheckbox.state() == NSCell.NSOnState);
        this.smsRecipients.setEnabled(smsEnabled && passwordCheckbox.state() == NSCell.NSOnState);
    }

    public void setPassword(NSSecureTextField password) {
        this.password = password;
        this.password.setEnabled(false);
    }

    public void setPasswordConfirm(NSSecureTextField passwordConfirm) {
        this.passwordConfirm = passwordConfirm;
        this.passwordConfirm.setEnabled(false);
    }

    public void setMaxDownloadsCheckbox(NSButton maxDownloadsCheckbox) {
        this.maxDownloadsCheckbox = maxDownloadsCheckbox;
        this.maxDownloadsCheckbox.setState(NSCell.NSOffState);
        this.maxDownloadsCheckbox.setTarget(this.id());
        this.maxDownloadsCheckbox.setAction(Foundation.selector("maxDownloadsCheckboxClicked:"));
    }

    /**
     * Checking the box resets the count shown to "1"; unchecking clears it, so toOptions finds
     * nothing to parse.
     */
    public void maxDownloadsCheckboxClicked(ID sender) {
        this.maxDownloadsStepper.setEnabled(maxDownloadsCheckbox.state() == NSCell.NSOnState);
        this.maxDownloads.setStringValue(maxDownloadsCheckbox.state() == NSCell.NSOnState ? "1" : "");
    }

    /**
     * Display only: the value is changed through the stepper, not by typing.
     */
    public void setMaxDownloads(final NSTextField maxDownloads) {
        this.maxDownloads = maxDownloads;
        this.maxDownloads.setEnabled(true);
        this.maxDownloads.setSelectable(false);
        this.maxDownloads.setEditable(false);
    }

    /**
     * The count starts at 1 and has no practical upper bound. The stepper stays disabled until the
     * download limit box is checked.
     */
    public void setMaxDownloadsStepper(final NSStepper maxDownloadsStepper) {
        this.maxDownloadsStepper = maxDownloadsStepper;
        this.maxDownloadsStepper.setMinValue(1d);
        this.maxDownloadsStepper.setIntegerValue(0);
        this.maxDownloadsStepper.setMaxValue(Double.MAX_VALUE);
        this.maxDownloadsStepper.setTarget(this.id());
        this.maxDownloadsStepper.setAction(Foundation.selector("maxDownloadsStepperClicked:"));
        this.maxDownloadsStepper.setEnabled(false);
    }

    /**
     * Copies the stepper's integer into the text field that toOptions reads.
     */
    public void maxDownloadsStepperClicked(ID sender) {
        this.maxDownloads.setIntValue(maxDownloadsStepper.intValue());
    }

    public void setShowCreatorName(NSButton showCreatorName) {
        this.showCreatorName = showCreatorName;
        this.showCreatorName.setState(NSCell.NSOffState);
    }

    public void setNotes(NSTextField notes) {
        this.notes = notes;
    }

    public void setCreateButton(NSButton createButton) {
        this.createButton = createButton;
    }

    public void setCancelButton(NSButton cancelButton) {
        this.cancelButton = cancelButton;
    }

    /**
     * The expiry keeps the picked day but is set to midnight in the default time zone, so a date
     * picked at 15:30 expires at 00:00 that day. Mail recipients have commas replaced by
     * semicolons, so "a@x, b@y" is sent as "a@x; b@y". Blank text fields and unchecked options are
     * sent as null, and the download limit is sent only when the box is checked and the text
     * parses as a number.
     */
    public CreateDownloadShareRequest toOptions() {
        return new CreateDownloadShareRequest()
                .hideDownload(null)
                .expiration(new ObjectExpiration()
                        .expireAt(new DateTime((long) (expireAt.dateValue().timeIntervalSince1970() * 1000)).withTime(LocalTime.MIDNIGHT))
                        .enableExpiration(expires.state() == NSCell.NSOnState))
                .notifyCreator(notifyCreator.state() == NSCell.NSOnState)
                .sendMail(sendMail.state() == NSCell.NSOnState)
                .mailRecipients(sendMail.state() == NSCell.NSOnState ? StringUtils.isNotBlank(mailRecipients.stringValue()) ? StringUtils.replaceChars(mailRecipients.stringValue(), ',', ';') : null : null)
                .sendSms(StringUtils.isNotBlank(smsRecipients.stringValue()))
                .smsRecipients(StringUtils.isNotBlank(smsRecipients.stringValue()) ? smsRecipients.stringValue() : null)
                .password(passwordCheckbox.state() == NSCell.NSOnState ? StringUtils.isNotBlank(password.stringValue()) ? password.stringValue() : null : null)
                .mailSubject(StringUtils.isNotBlank(mailSubject.stringValue()) ? mailSubject.stringValue() : null)
                .mailBody(StringUtils.isNotBlank(mailBody.stringValue()) ? mailBody.stringValue() : null)
                .notes(StringUtils.isNotBlank(notes.stringValue()) ? notes.stringValue() : null)
                .maxDownloads(maxDownloadsCheckbox.state() == NSCell.NSOnState
                        && NumberUtils.isParsable(maxDownloads.stringValue())
                        ? Integer.valueOf(maxDownloads.stringValue()) : null)
                .showCreatorName(showCreatorName.state() == NSCell.NSOnState);
    }
}
