/*
 * One-method contract for stopping work that is already under way.
 */
package com.lorvevio.core.interfaces;

public interface Cancelable {

    void cancel();
}
