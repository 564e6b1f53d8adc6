package com.prilaren.indie.util;

/**
 * Receives one result of an asynchronous step.
 */
public interface ResultCallback<T> {
    void result(T value);
}
