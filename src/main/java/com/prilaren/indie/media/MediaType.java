package com.prilaren.indie.media;

/**
 * Kind of media being edited. MediaInfo parcels the ordinal, so the order must stay.
 */
public enum MediaType {
    IMAGE,
    VIDEO,
    IMAGE_VIDEO
}
