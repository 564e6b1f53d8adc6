package com.prilaren.crash.model;

import java.util.Objects;

/**
 * Identifies an ANR by its process and the main thread's stack while it was blocked.
 */
public class AnrKey {
    public String processName;
    public StackTraceElement[] mainThreadStack;

    public AnrKey() {
    }

    public AnrKey(String processName, StackTraceElement[] mainThreadStack) {
        this.processName = processName;
        this.mainThreadStack = mainThreadStack;
    }

    public boolean matches(AnrKey other) {
        return other != null && Objects.equals(processName, other.processName)
                && CrashKey.sameStack(mainThreadStack, other.mainThreadStack);
    }
}
