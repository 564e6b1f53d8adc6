/*
 * Queries the device media store on a background HandlerThread and groups the results into folders
 * for the album. load posts queryMedia to that thread. queryMedia builds a selection for the
 * requested MediaType, reads rows newest id first, and files each item both under its parent
 * directory's name and in one combined folder. It then sorts the folders by item count and passes
 * them to the listener on the loader thread. Folder ids come from a counter shared across loads,
 * and quit stops the thread so later posts are not run.
 */
package com.prilaren.album.util;

import android.app.Activity;
import android.database.Cursor;
import android.net.Uri;
import android.os.Handler;
import android.os.HandlerThread;
import android.provider.MediaStore;

import com.prilaren.album.bean.GalleryMedia;
import com.prilaren.album.bean.MediaFolder;
import com.prilaren.album.bean.MediaType;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class MediaLoader {

    public interface OnLoadedListener {
        void onLoaded(List<MediaFolder> folders);
    }

    /**
     * The Files table holds images and videos together, so a single query can return both types.
     */
    private static final Uri filesUri = MediaStore.Files.getContentUri("external");

    /**
     * queryMedia reads values by their positions in this array: 1 is the path, 2 the MIME type, 3
     * the width, 4 the height and 5 the duration. Reordering the array changes which column each
     * value comes from.
     */
    private static final String[] projection = new String[]{
            MediaStore.Files.FileColumns._ID,
            MediaStore.Files.FileColumns.DATA,
            MediaStore.Files.FileColumns.MIME_TYPE,
            MediaStore.MediaColumns.WIDTH,
            MediaStore.MediaColumns.HEIGHT,
            MediaStore.Video.VideoColumns.DURATION
    };

    private Handler handler;
    private HandlerThread loaderThread;
    /**
     * This is the name of the combined folder that holds every loaded item; setFolderName changes
     * it for later loads.
     */
    private String folderName = "All";
    /**
     * The counter is never reset, so ids keep rising across repeated loads on the same loader.
     */
    private int folderCounter = 0;

    public MediaLoader() {
        loaderThread = new HandlerThread("MediaLoaderThread");
        loaderThread.start();
        handler = new Handler(loaderThread.getLooper());
    }

    public void setFolderName(String folderName) {
        this.folderName = folderName;
    }

    public void load(Activity activity, MediaType type, OnLoadedListener listener) {
        // Calls with a null activity or type are dropped without notifying the listener.
        if (handler != null && activity != null && type != null) {
            handler.post(() -> queryMedia(activity, type, listener));
        }
    }

    private void queryMedia(Activity activity, MediaType type, OnLoadedListener listener) {
        Cursor cursor = null;
        try {
            String selection;
            switch (type) {
                case IMAGE:
                    // GIFs are excluded from images, and zero-byte rows are skipped for every
                    // type.
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                            " AND " + MediaStore.Files.FileColumns.MIME_TYPE + "!='image/gif' AND " + MediaStore.MediaColumns.SIZE + ">0";
                    break;

                case VIDEO:
                    selection = MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO +
                            " AND " + MediaStore.MediaColumns.SIZE + ">0";
                    break;

                case IMAGE_AND_VIDEO:
                default:
                    // AND binds tighter than OR in SQL, so the bracket reads as (image and not
                    // GIF) or video, and the size check then applies to both.
                    selection = "(" + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE +
                            " AND " + MediaStore.Files.FileColumns.MIME_TYPE + "!='image/gif' OR " + MediaStore.Files.FileColumns.MEDIA_TYPE + "=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO + ")" +
                            " AND " + MediaStore.MediaColumns.SIZE + ">0";
                    break;
            }

            // Ordering by id descending lists the newest rows first. As a result, the first item
            // placed in each folder, which becomes its cover, is that folder's newest item.
            cursor = activity.getContentResolver().query(filesUri, projection, selection, null, MediaStore.Images.Media._ID + " DESC");
        } catch (Exception e) {
            e.printStackTrace();
        }

        // A query that threw or returned null still calls the listener, with an empty list.
        if (cursor == null) {
            if (listener != null) listener.onLoaded(new ArrayList<>(0));
            return;
        }

        List<MediaFolder> folders = new ArrayList<>();
        try {
            MediaFolder tempFolder = new MediaFolder();
            while (cursor.moveToNext()) {
                String path = cursor.getString(cursor.getColumnIndexOrThrow(projection[1]));
                String mimeType = cursor.getString(cursor.getColumnIndexOrThrow(projection[2]));
                int width = cursor.getInt(cursor.getColumnIndexOrThrow(projection[3]));
                int height = cursor.getInt(cursor.getColumnIndexOrThrow(projection[4]));
                int duration = cursor.getInt(cursor.getColumnIndexOrThrow(projection[5]));
                GalleryMedia galleryMedia = new GalleryMedia(path, duration, mimeType, width, height);

                // Items whose path has no parent directory are left out of both their folder and
                // the combined folder.
                MediaFolder folder = findOrCreateFolder(galleryMedia.getPath(), folders);
                if (folder == null) continue;

                folder.addMedia(galleryMedia);
                // The same object is added to both folders, so the combined folder holds every
                // kept item in cursor order.
                tempFolder.addMedia(galleryMedia);
            }

            // The combined folder is only added when at least one item was found. It takes its id
            // after the directory folders, so on a first load with two directories those get 1 and
            // 2 and the combined folder gets 3.
            if (tempFolder.getMedias().size() > 0) {
                tempFolder.setCoverPath(tempFolder.getMedias().get(0).getPath());
                tempFolder.setId(nextFolderId());
                tempFolder.setName(folderName);
                folders.add(tempFolder);
            }

            // The combined folder is never smaller than any directory folder. Ties keep insertion
            // order because Collections.sort is stable, so when all items share one directory,
            // that directory's folder stays ahead of the combined one.
            sortFolders(folders);
        } catch (Exception e) {
            e.printStackTrace();
        } finally {
            if (!cursor.isClosed()) {
                cursor.close();
            }
        }
        // The listener runs on the loader thread, so UI updates must be posted to the main thread.
        if (listener != null) listener.onLoaded(folders);
    }

    private int nextFolderId() {
        return ++folderCounter;
    }

    private void sortFolders(List<MediaFolder> folders) {
        Collections.sort(folders, (o1, o2) -> compareByCount(o1, o2));
    }

    private static int compareByCount(MediaFolder folder1, MediaFolder folder2) {
        if (folder1.getMedias() != null && folder2.getMedias() != null) {
            int count1 = folder1.getMedias().size();
            int count2 = folder2.getMedias().size();
            // Larger folders sort first; for example, 12 and 30 items give 18, which places the
            // 30-item folder ahead.
            return count2 - count1;
        }
        return 0;
    }

    private MediaFolder findOrCreateFolder(String mediaPath, List<MediaFolder> folders) {
        File parentPath = new File(mediaPath).getParentFile();
        if (parentPath == null) return null;

        MediaFolder targetFolder = null;
        for (MediaFolder folder : folders) {
            if (folder == null) continue;
            // Folders match by directory name only, so same-named directories in different places
            // merge into one folder. That folder's path and cover come from the first item seen.
            if (folder.getName().equals(parentPath.getName())) {
                targetFolder = folder;
                break;
            }
        }

        if (targetFolder == null) {
            targetFolder = new MediaFolder();
            targetFolder.setId(nextFolderId());
            targetFolder.setName(parentPath.getName());
            targetFolder.setPath(parentPath.getAbsolutePath());
            targetFolder.setCoverPath(mediaPath);
            folders.add(targetFolder);
        }
        return targetFolder;
    }

    public void quit() {
        if (loaderThread != null) {
            // quit discards queued queries, but a query already running still finishes and calls
            // its listener.
            loaderThread.quit();
            loaderThread = null;
        }
    }
}
