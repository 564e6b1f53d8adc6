/*
 * Gates the picker's folder loading and camera launch behind runtime permissions and routes
 * results back to PhotoListActivity. Storage requests use code 0 and call loadFolders once
 * granted; camera requests use code 1 and park a CaptureRequest in a static field until the result
 * arrives. The activity must forward onRequestPermissionsResult here, or neither path continues
 * after a prompt.
 */
package com.prilaren.album.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import java.lang.ref.WeakReference;

import com.prilaren.album.bean.MediaType;

import permissions.dispatcher.GrantableRequest;
import permissions.dispatcher.PermissionUtils;

final class PhotoListPermissions {
    private static final String[] STORAGE_PERMISSIONS = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Capture needs the camera plus read and write storage, since the camera writes to a file that
     * is then scanned and listed.
     */
    private static final String[] CAMERA_PERMISSIONS = new String[]{Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE};
    /**
     * Holds at most one camera request; a new one replaces the old, and any code-1 result clears
     * it.
     */
    private static GrantableRequest pendingRequest;

    /**
     * 申请读取权限并加载文件夹。
     */
    static void loadFoldersWithPermission(PhotoListActivity activity) {
        if (PermissionUtils.hasSelfPermissions(activity, STORAGE_PERMISSIONS)) {
            activity.loadFolders();
        } else {
            // onRequestPermissionsResult loads the folders once the permission is granted.
            ActivityCompat.requestPermissions(activity, STORAGE_PERMISSIONS, 0);
        }
    }

    /**
     * 申请相机权限并拉起相机。
     */
    static void launchCaptureWithPermission(PhotoListActivity activity, MediaType mediaType) {
        if (PermissionUtils.hasSelfPermissions(activity, CAMERA_PERMISSIONS)) {
            activity.onCaptureTypeSelected(mediaType);
        } else {
            // CaptureRequest keeps only a weak reference, so this static field does not keep a
            // finished activity alive.
            pendingRequest = new CaptureRequest(activity, mediaType);
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
        }
    }

    /**
     * PhotoListActivity forwards its permission results here. verifyPermissions is false for an
     * empty grantResults, as happens when the request is cancelled, so nothing runs then.
     */
    static void onRequestPermissionsResult(PhotoListActivity activity, int requestCode, int[] grantResults) {
        if (requestCode == 0 && PermissionUtils.verifyPermissions(grantResults)) {
            activity.loadFolders();
        } else if (requestCode == 1 && pendingRequest != null) {
            if (PermissionUtils.verifyPermissions(grantResults)) {
                pendingRequest.grant();
            }
            pendingRequest = null;
        }
    }

    private static final class CaptureRequest implements GrantableRequest {
        private final WeakReference<PhotoListActivity> activityRef;
        private final MediaType captureType;

        private CaptureRequest(PhotoListActivity activity, MediaType mediaType) {
            activityRef = new WeakReference<>(activity);
            captureType = mediaType;
        }

        @Override
        public void proceed() {
            PhotoListActivity activity = activityRef.get();
            if (activity == null) {
                return;
            }
            // Asks for the same permissions again with code 1, so the result lands in the same
            // branch.
            ActivityCompat.requestPermissions(activity, CAMERA_PERMISSIONS, 1);
        }

        @Override
        public void grant() {
            PhotoListActivity activity = activityRef.get();
            // If the activity has been collected, the grant is dropped silently.
            if (activity == null) {
                return;
            }
            activity.onCaptureTypeSelected(captureType);
        }

        @Override
        public void cancel() {
        }
    }

}
