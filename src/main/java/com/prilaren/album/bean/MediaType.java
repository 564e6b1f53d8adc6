package com.prilaren.album.bean;

/**
 * @描述 媒体类型枚举
 */
public enum MediaType {
    /**
     * Order is significant because AlbumConfig parcels the ordinal.
     */
    IMAGE, // 图片
    VIDEO, // 视频
    IMAGE_AND_VIDEO; // 图片和视频
}
