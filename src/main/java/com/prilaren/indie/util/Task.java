package com.prilaren.indie.util;

/**
 * A step to run later, e.g. after a countdown.
 */
public interface Task {
    void execute();
}
