package com.prilaren.indie.util.download;

/**
 * Where a download stands: running, done, or failed (or never started).
 */
public enum DownloadState {
    ING,
    SUCCESS,
    FAIL
}
