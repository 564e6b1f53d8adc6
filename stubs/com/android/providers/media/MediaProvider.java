// Stand-in for the host's media provider behind MediaStore: lists the image, video and audio files on the device's external storage.
package com.android.providers.media;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.BitmapFactory;
import android.media.MediaMetadataRetriever;
import android.net.Uri;
import android.os.Environment;
import android.provider.MediaStore;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

/**
 * Each query scans external storage into an in-memory table and answers from it, so selection and
 * sort order work as on a device. Newer files get higher _id values. Paths under .../images/...,
 * .../video/... and .../audio/... see only their media type; .../file sees all.
 */
public class MediaProvider extends ContentProvider {

    private static final String COLUMNS = "_id INTEGER PRIMARY KEY, _data TEXT, _display_name TEXT, title TEXT,"
            + " mime_type TEXT, media_type INTEGER, _size INTEGER, width INTEGER, height INTEGER,"
            + " duration INTEGER, date_added INTEGER, date_modified INTEGER, bucket_display_name TEXT";

    @Override
    public boolean onCreate() {
        return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
        SQLiteDatabase db = SQLiteDatabase.create(null);
        try {
            db.execSQL("CREATE TABLE files (" + COLUMNS + ")");
            List<File> files = new ArrayList<>();
            collect(Environment.getExternalStorageDirectory(), files);
            files.sort((a, b) -> Long.compare(a.lastModified(), b.lastModified()));
            for (File file : files) {
                ContentValues values = describe(file);
                if (values != null) {
                    db.insert("files", null, values);
                }
            }
            String where = typeFilter(uri);
            if (selection != null && !selection.isEmpty()) {
                where = where == null ? selection : where + " AND (" + selection + ")";
            }
            Cursor c = db.query("files", projection, where, selectionArgs, null, null, sortOrder);
            MatrixCursor result = new MatrixCursor(c.getColumnNames());
            while (c.moveToNext()) {
                Object[] row = new Object[c.getColumnCount()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = c.getType(i) == Cursor.FIELD_TYPE_INTEGER ? (Object) c.getLong(i) : c.getString(i);
                }
                result.addRow(row);
            }
            c.close();
            return result;
        } finally {
            db.close();
        }
    }

    private static String typeFilter(Uri uri) {
        List<String> segments = uri.getPathSegments();
        if (segments.contains("images")) {
            return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE;
        } else if (segments.contains("video")) {
            return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO;
        } else if (segments.contains("audio")) {
            return "media_type=" + MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO;
        }
        return null;
    }

    private static void collect(File dir, List<File> out) {
        File[] children = dir == null ? null : dir.listFiles();
        if (children == null) {
            return;
        }
        for (File child : children) {
            if (child.isDirectory()) {
                collect(child, out);
            } else {
                out.add(child);
            }
        }
    }

    /**
     * Null for a file that is not media.
     */
    private static ContentValues describe(File file) {
        String name = file.getName();
        String mime = mimeType(name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT));
        if (mime == null) {
            return null;
        }
        ContentValues values = new ContentValues();
        values.put("_data", file.getAbsolutePath());
        values.put("_display_name", name);
        values.put("title", name.contains(".") ? name.substring(0, name.lastIndexOf('.')) : name);
        values.put("mime_type", mime);
        values.put("_size", file.length());
        values.put("date_added", file.lastModified() / 1000);
        values.put("date_modified", file.lastModified() / 1000);
        values.put("bucket_display_name", file.getParentFile().getName());
        if (mime.startsWith("image/")) {
            values.put("media_type", MediaStore.Files.FileColumns.MEDIA_TYPE_IMAGE);
            BitmapFactory.Options options = new BitmapFactory.Options();
            options.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(file.getPath(), options);
            values.put("width", options.outWidth);
            values.put("height", options.outHeight);
        } else {
            values.put("media_type", mime.startsWith("video/")
                    ? MediaStore.Files.FileColumns.MEDIA_TYPE_VIDEO : MediaStore.Files.FileColumns.MEDIA_TYPE_AUDIO);
            MediaMetadataRetriever retriever = new MediaMetadataRetriever();
            try {
                retriever.setDataSource(file.getPath());
                values.put("width", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_WIDTH)));
                values.put("height", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_VIDEO_HEIGHT)));
                values.put("duration", parse(retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION)));
            } catch (RuntimeException e) {
                // unreadable media still lists, without size and duration
            } finally {
                try {
                    retriever.release();
                } catch (Exception ignored) {
                }
            }
        }
        return values;
    }

    private static long parse(String value) {
        try {
            return value == null ? 0 : Long.parseLong(value);
        } catch (NumberFormatException e) {
            return 0;
        }
    }

    private static String mimeType(String extension) {
        switch (extension) {
            case "jpg":
            case "jpeg":
                return "image/jpeg";
            case "png":
                return "image/png";
            case "gif":
                return "image/gif";
            case "webp":
                return "image/webp";
            case "bmp":
                return "image/bmp";
            case "mp4":
                return "video/mp4";
            case "3gp":
                return "video/3gpp";
            case "webm":
                return "video/webm";
            case "mkv":
                return "video/x-matroska";
            case "mov":
                return "video/quicktime";
            case "mp3":
                return "audio/mpeg";
            case "m4a":
                return "audio/mp4";
            case "aac":
                return "audio/aac";
            case "wav":
                return "audio/x-wav";
            case "ogg":
                return "audio/ogg";
            case "flac":
                return "audio/flac";
            case "amr":
                return "audio/amr";
            default:
                return null;
        }
    }

    @Override
    public String getType(Uri uri) {
        return null;
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
        return null;
    }

    @Override
    public int delete(Uri uri, String selection, String[] selectionArgs) {
        return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
        return 0;
    }
}
