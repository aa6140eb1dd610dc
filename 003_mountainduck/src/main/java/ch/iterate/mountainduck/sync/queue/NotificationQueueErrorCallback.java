/*
 * Turns some operation failures into user alerts for one bookmark, sent through a
 * notification-service alert callback. It wraps QueueCallbacks.DISABLED, so every callback except
 * operationFailed does nothing and isStopped reports false. DefaultFailureDiagnostics classifies
 * each failure. An alert is raised only for quota and application failures on an operation with a
 * local file, and only while the fs.sync.notification.error preference is true.
 */
package ch.iterate.mountainduck.sync.queue;

import ch.cyberduck.core.Host;
import ch.cyberduck.core.exception.BackgroundException;
import ch.cyberduck.core.preferences.Preferences;
import ch.cyberduck.core.preferences.PreferencesFactory;
import ch.cyberduck.core.threading.AlertCallback;
import ch.cyberduck.core.threading.DefaultFailureDiagnostics;
import ch.iterate.mountainduck.fs.NotificationServiceAlertCallback;

public class NotificationQueueErrorCallback extends ProxyQueueCallbacks {
    private final Preferences preferences = PreferencesFactory.get();
    private final AlertCallback alert = new NotificationServiceAlertCallback();

    private final Host bookmark;

    public NotificationQueueErrorCallback(final Host bookmark) {
        super(QueueCallbacks.DISABLED);
        this.bookmark = bookmark;
    }

    @Override
    public void operationFailed(final SerializableOperation operation, final BackgroundException failure) {
        switch(new DefaultFailureDiagnostics().determine(failure)) {
            case quota:
            case application:
                if(null != operation.getLocal()) {
                    // The preference is read on every failure, so changing it takes effect without
                    // recreating the callback.
                    if(preferences.getBoolean("fs.sync.notification.error")) {
                        alert.alert(bookmark, failure);
                    }
                }
                break;
        }
    }
}
