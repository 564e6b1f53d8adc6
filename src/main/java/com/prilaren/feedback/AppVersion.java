package com.prilaren.feedback;

/**
 * Which variant of the feedback service the app talks to.
 */
public enum AppVersion {
    VERSION_CN,
    VERSION_INTERNATIONAL
}
