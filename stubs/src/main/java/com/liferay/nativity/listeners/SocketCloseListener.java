/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.listeners;

/**
 * Told when the file manager extension has disconnected.
 */
public interface SocketCloseListener {
    void onSocketClose();
}
