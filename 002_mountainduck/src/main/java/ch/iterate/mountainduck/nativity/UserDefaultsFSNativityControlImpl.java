/*
 * Finder Sync nativity control that publishes its listening socket port in user defaults shared
 * through an application group, so another process in the group can read it. The port is written
 * on connect and removed on disconnect, and each change is flushed with synchronize. Messages pass
 * through to the base class with debug logging around them.
 */
package ch.iterate.mountainduck.nativity;

import ch.cyberduck.binding.foundation.NSBundle;
import ch.cyberduck.binding.foundation.NSUserDefaults;

import com.liferay.nativity.control.NativityMessage;
import com.liferay.nativity.control.findersync.FSNativityControlImpl;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;
import org.rococoa.cocoa.foundation.NSInteger;

/**
 * Writes the socket port to shared user defaults of the application group
 */
public class UserDefaultsFSNativityControlImpl extends FSNativityControlImpl {
    private static final Logger log = LogManager.getLogger(UserDefaultsFSNativityControlImpl.class.getName());

    private final NSUserDefaults defaults;

    public UserDefaultsFSNativityControlImpl() {
        // The suite name is the Info.plist values SharedGroupTeamIdentifier and SharedGroupName
        // joined by a dot.
        final String name = String.format("%s.%s", NSBundle.mainBundle().infoDictionary().objectForKey("SharedGroupTeamIdentifier").toString(),
                NSBundle.mainBundle().infoDictionary().objectForKey("SharedGroupName").toString());
        log.debug("Using shared defaults {}", name);
        this.defaults = NSUserDefaults.sharedUserDefaults(name);
    }

    protected void connected(final int socketPort) {
        log.info("Listening on port {}. Write to defaults {}", socketPort, defaults);
        defaults.setInteger_forKey(new NSInteger(socketPort), "nativity.socket.port");
        // Flushes the write immediately instead of waiting for a periodic save.
        defaults.synchronize();
    }

    @Override
    public boolean disconnect() {
        // The key is cleared before the base disconnect, so readers stop seeing the port of a
        // socket that is being closed.
        defaults.removeObjectForKey("nativity.socket.port");
        defaults.synchronize();
        return super.disconnect();
    }

    @Override
    public NativityMessage fireMessage(final NativityMessage message) {
        log.debug("Received message {}", message.getCommand());
        NativityMessage reply = super.fireMessage(message);
        // The base may return no reply, so the value is logged only when a reply exists.
        log.debug("Reply with message value {}", null == reply ? null : reply.getValue());
        return reply;
    }
}
