package com.prilaren.crash.model;

import java.util.Objects;

/**
 * Identifies a crash by its exception class, message and stack.
 */
public class CrashKey {
    public String canonicalClassName;
    public String message;
    public StackTraceElement[] stack;

    public CrashKey() {
    }

    public CrashKey(String canonicalClassName, String message, StackTraceElement[] stack) {
        this.canonicalClassName = canonicalClassName;
        this.message = message;
        this.stack = stack;
    }

    public boolean matches(CrashKey other) {
        return other != null && Objects.equals(canonicalClassName, other.canonicalClassName)
                && Objects.equals(message, other.message) && sameStack(stack, other.stack);
    }

    /**
     * Compares class, method, file and line of each frame, the parts a frame read back from the
     * record file still has.
     */
    static boolean sameStack(StackTraceElement[] a, StackTraceElement[] b) {
        if (a == null || b == null || a.length != b.length) {
            return a == b;
        }
        for (int i = 0; i < a.length; i++) {
            if (!a[i].getClassName().equals(b[i].getClassName())
                    || !a[i].getMethodName().equals(b[i].getMethodName())
                    || !Objects.equals(a[i].getFileName(), b[i].getFileName())
                    || a[i].getLineNumber() != b[i].getLineNumber()) {
                return false;
            }
        }
        return true;
    }
}
