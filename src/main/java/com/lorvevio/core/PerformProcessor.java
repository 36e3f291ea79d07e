/*
 * Turns a Performer into a result of whatever type R the implementation picks.
 */
package com.lorvevio.core;

import com.lorvevio.core.server.Performer;

public interface PerformProcessor<R> {
    public <T> R process(Performer<T> performer);
}
