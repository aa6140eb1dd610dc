/*
 * Stand-in for the core library, written from this project's callers.
 */
package ch.cyberduck.core;

import java.util.function.Predicate;

/**
 * Key of an entry in a {@link Cache}. Implementations define equals and hashCode; the predicate matches the
 * referenced object.
 */
public interface CacheReference<T> extends Predicate<T> {
}
