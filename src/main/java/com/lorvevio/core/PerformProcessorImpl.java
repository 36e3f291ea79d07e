/*
 * Runs a Performer synchronously and wraps its outcome in a MYResponse holding either the body or
 * the caught exception.
 */
package com.lorvevio.core;

import com.lorvevio.core.exception.ResponseException;
import com.lorvevio.core.server.Performer;

public class PerformProcessorImpl implements PerformProcessor<PerformProcessorImpl.MYResponse> {

    @Override
    public <T> MYResponse<T> process(Performer<T> performer) {
        MYResponse<T> response = new MYResponse<>();
        try {
            // Only ResponseException is caught: on it, body stays null and exception is set; other
            // exceptions propagate to the caller.
            response.body = performer.perform();
        } catch (ResponseException e) {
            e.printStackTrace();
            response.exception = e;
        }
        return response;
    }


    //example of response type. You can send anything type you want.
    public static class MYResponse<T> {
        public T body;
        public Exception exception;
    }
}
