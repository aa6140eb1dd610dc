/*
 * Stand-in for Liferay Nativity, which no registry serves.
 */
package com.liferay.nativity.control;

/**
 * A message between the app and the file manager extension: a command name and its value (a
 * string, number, boolean, list or map).
 */
public class NativityMessage {
    private final String command;
    private final Object value;

    public NativityMessage(final String command, final Object value) {
        this.command = command;
        this.value = value;
    }

    public String getCommand() {
        return command;
    }

    public Object getValue() {
        return value;
    }

    @Override
    public String toString() {
        return "NativityMessage{command='" + command + "', value=" + value + '}';
    }
}
