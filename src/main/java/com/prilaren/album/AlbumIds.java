/*
 * Copies the album's layout, view, string and style ids from the app's R into static fields, so
 * album code can look resources up through these classes. Each nested class copies its values from
 * R the first time it is initialized.
 */
package com.prilaren.album;

import com.ryzenrise.indie.cn.R;

/**
 * Resource ids the album looks up, taken from the app's R.
 */
public class AlbumIds {

    /**
     * Layouts the album inflates.
     */
    public static class LayoutIds {
        /**
         * Every field here and below is static but not final, so any code can point it at another
         * resource. Such a change only affects lookups made after it.
         */
        public static int activity_photo_list = R.layout.activity_photo_list;
        public static int album_item_folder = R.layout.album_item_folder;
        public static int album_item_camera = R.layout.album_item_camera;
        public static int album_item_photo = R.layout.album_item_photo;
        public static int album_item_select = R.layout.album_item_select;
        public static int dialog_loading = R.layout.dialog_loading;
    }

    /**
     * View ids looked up inside the album's layouts; each must exist in the layout it is searched
     * in, or findViewById returns null.
     */
    public static class ViewIds {
        public static int tv_title = R.id.tv_title;
        public static int tv_done = R.id.tv_done;
        public static int ll_folders_panel = R.id.ll_folders_panel;
        public static int rv_folders = R.id.rv_folders;
        public static int rv_photos = R.id.rv_photos;
        public static int rv_selected = R.id.rv_selected;
        public static int ll_camera_menu = R.id.ll_camera_menu;
        public static int iv_back = R.id.iv_back;
        public static int tv_take_photo = R.id.tv_take_photo;
        public static int tv_record_video = R.id.tv_record_video;
        public static int tv_menu_cancel = R.id.tv_menu_cancel;
        public static int iv_cover = R.id.iv_cover;
        public static int tv_name = R.id.tv_name;
        public static int tv_count = R.id.tv_count;
        public static int view_selected = R.id.view_selected;
        public static int iv_photo = R.id.iv_photo;
        public static int rv_duration = R.id.rv_duration;
        public static int iv_delete = R.id.iv_delete;
        public static int ll_progress = R.id.ll_progress;
        public static int tv_progress = R.id.tv_progress;
        public static int tv_tip = R.id.tv_tip;
    }

    /**
     * Texts the album shows, among them the label of the all-media folder and two error messages.
     */
    public static class StringIds {
        public static int album_all = R.string.album_all;
        public static int album_camera_not_found = R.string.album_camera_not_found;
        public static int album_file_create_fail = R.string.album_file_create_fail;
    }

    /**
     * Theme for the album's dialogs, such as the one built from dialog_loading.
     */
    public static class StyleIds {
        public static int Dialog = R.style.Dialog;
    }
}
