/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.sds.io.swagger.client.model;

/**
 * Options of a new download share
 */
public class CreateDownloadShareRequest {
    /**
     * Only the fluent setters are kept in this stub, while the DRACOON client model generated by
     * Swagger also has getters, plain setters, equals and hashCode.
     */
    private Boolean hideDownload;
    private ObjectExpiration expiration;
    private Boolean notifyCreator;
    private Boolean sendMail;
    private String mailRecipients;
    private Boolean sendSms;
    private String smsRecipients;
    private String password;
    private String mailSubject;
    private String mailBody;
    private String notes;
    private Integer maxDownloads;
    private Boolean showCreatorName;

    public CreateDownloadShareRequest hideDownload(final Boolean value) {
        this.hideDownload = value;
        return this;
    }

    public CreateDownloadShareRequest expiration(final ObjectExpiration value) {
        this.expiration = value;
        return this;
    }

    public CreateDownloadShareRequest notifyCreator(final Boolean value) {
        this.notifyCreator = value;
        return this;
    }

    public CreateDownloadShareRequest sendMail(final Boolean value) {
        this.sendMail = value;
        return this;
    }

    public CreateDownloadShareRequest mailRecipients(final String value) {
        this.mailRecipients = value;
        return this;
    }

    public CreateDownloadShareRequest sendSms(final Boolean value) {
        this.sendSms = value;
        return this;
    }

    public CreateDownloadShareRequest smsRecipients(final String value) {
        this.smsRecipients = value;
        return this;
    }

    public CreateDownloadShareRequest password(final String value) {
        this.password = value;
        return this;
    }

    public CreateDownloadShareRequest mailSubject(final String value) {
        this.mailSubject = value;
        return this;
    }

    public CreateDownloadShareRequest mailBody(final String value) {
        this.mailBody = value;
        return this;
    }

    public CreateDownloadShareRequest notes(final String value) {
        this.notes = value;
        return this;
    }

    public CreateDownloadShareRequest maxDownloads(final Integer value) {
        this.maxDownloads = value;
        return this;
    }

    public CreateDownloadShareRequest showCreatorName(final Boolean value) {
        this.showCreatorName = value;
        return this;
    }

    /**
     * This stub leaves the password out of the string, while the toString of the generated model
     * prints every field.
     */
    @Override
    public String toString() {
        return String.format("CreateDownloadShareRequest{expiration=%s, notifyCreator=%s, sendMail=%s, mailRecipients=%s, sendSms=%s, maxDownloads=%s, showCreatorName=%s, hideDownload=%s, notes=%s, subject=%s, body=%s, sms=%s}",
                expiration, notifyCreator, sendMail, mailRecipients, sendSms, maxDownloads, showCreatorName, hideDownload, notes, mailSubject, mailBody, smsRecipients);
    }
}
