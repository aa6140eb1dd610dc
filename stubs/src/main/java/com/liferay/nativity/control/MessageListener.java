/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control;

/**
 * Handles the incoming messages of one command.
 */
public abstract class MessageListener {
    private final String command;

    public MessageListener(final String command) {
        this.command = command;
    }

    public String getCommand() {
        return command;
    }

    /**
     * @return Reply to send back, or null for none
     */
    public abstract NativityMessage onMessage(NativityMessage message);
}
