package com.prilaren.crash;

/**
 * Delivers one result of an asynchronous call.
 */
public interface ResultCallback<T> {
    void onResult(T result);
}
