/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core.threading;

import java.util.concurrent.CopyOnWriteArrayList;

/**
 * Actions submitted and not yet finished. Lookup and removal use the actions' equality.
 */
@SuppressWarnings("rawtypes")
public class BackgroundActionRegistry extends CopyOnWriteArrayList<BackgroundAction> {
}
