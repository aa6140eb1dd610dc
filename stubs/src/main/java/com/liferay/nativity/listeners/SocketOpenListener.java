/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.listeners;

/**
 * Told when the file manager extension has connected.
 */
public interface SocketOpenListener {
    void onSocketOpen();
}
