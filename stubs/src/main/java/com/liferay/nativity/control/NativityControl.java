/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control;

import com.liferay.nativity.listeners.SocketCloseListener;
import com.liferay.nativity.listeners.SocketOpenListener;

import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.logging.log4j.LogManager;
import org.apache.logging.log4j.Logger;

/**
 * Connection to the file manager extension. Keeps one message listener per command and the socket
 * listeners. What the extension sends is handed to {@link #fireMessage(NativityMessage)}, which
 * answers with the listener's reply; a test hands messages in the same way, and announces a
 * connected or disconnected extension with {@link #fireSocketOpenListeners()} and
 * {@link #fireSocketCloseListeners()}.
 */
public abstract class NativityControl {
    private static final Logger log = LogManager.getLogger(NativityControl.class.getName());

    private final Map<String, MessageListener> commands = new ConcurrentHashMap<>();
    private final List<SocketOpenListener> openListeners = new CopyOnWriteArrayList<>();
    private final List<SocketCloseListener> closeListeners = new CopyOnWriteArrayList<>();

    /**
     * Start accepting the extension. Calling it again while connected does nothing.
     *
     * @return False when no connection could be set up
     */
    public abstract boolean connect();

    /**
     * @return False when there was no connection
     */
    public abstract boolean disconnect();

    /**
     * @return Absolute paths of the folders the extension currently shows
     */
    public abstract Set<String> getAllObservedFolders();

    /**
     * Limit the extension to files within these folders.
     */
    public abstract void setFilterFolders(String[] folders);

    /**
     * File to write the listening port to, for the extension to find.
     */
    public abstract void setPortFilePath(String path);

    /**
     * Send a message to the extension.
     *
     * @return Reply, or null when there is none
     */
    public abstract String sendMessage(NativityMessage message);

    /**
     * Register the listener for its command, replacing any earlier listener for that command.
     */
    public void registerMessageListener(final MessageListener listener) {
        commands.put(listener.getCommand(), listener);
    }

    public void addSocketOpenListener(final SocketOpenListener listener) {
        openListeners.add(listener);
    }

    public void addSocketCloseListener(final SocketCloseListener listener) {
        closeListeners.add(listener);
    }

    /**
     * Deliver an incoming message to the listener registered for its command.
     *
     * @return The listener's reply, or null when no listener handles the command
     */
    public NativityMessage fireMessage(final NativityMessage message) {
        final MessageListener listener = commands.get(message.getCommand());
        if(null == listener) {
            log.warn("No listener for command {}", message.getCommand());
            return null;
        }
        return listener.onMessage(message);
    }

    public void fireSocketOpenListeners() {
        for(SocketOpenListener listener : openListeners) {
            listener.onSocketOpen();
        }
    }

    public void fireSocketCloseListeners() {
        for(SocketCloseListener listener : closeListeners) {
            listener.onSocketClose();
        }
    }
}
