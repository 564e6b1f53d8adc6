package com.prilaren.crash.model;

/**
 * One entry of debug_crash_record.json: a crash (type 0) or an ANR (type 1) and how often it
 * happened.
 */
public class CrashRecord {
    public int type;
    public long time;
    public int count;
    public boolean reported;
    public CrashKey crashKey;
    public AnrKey anrKey;

    public CrashRecord() {
    }
}
