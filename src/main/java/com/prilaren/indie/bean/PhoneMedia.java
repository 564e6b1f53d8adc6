package com.prilaren.indie.bean;

/**
 * An audio file on the device; duration in ms.
 */
public class PhoneMedia {

    public String path;
    public String title;
    public long duration;
}
