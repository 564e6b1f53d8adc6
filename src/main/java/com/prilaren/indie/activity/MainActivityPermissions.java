/*
 * Routes MainActivity's camera, camera-plus-audio and storage actions through Android runtime
 * permission checks. Each request method runs its action at once when every permission in its
 * array is already held. Otherwise it asks the system with a fixed request code: 0 for camera, 2
 * for camera and audio, 3 for storage. The activity must pass its permission callback on to
 * onRequestPermissionsResult. That method maps the code back to the matching action and runs it
 * only when every requested permission was granted.
 */
package com.prilaren.indie.activity;

import android.Manifest;

import androidx.core.app.ActivityCompat;

import permissions.dispatcher.PermissionUtils;

final class MainActivityPermissions {

  private static final String[] cameraPermissions = new String[]{Manifest.permission.CAMERA};

  private static final String[] cameraOnlyPermissions = new String[]{Manifest.permission.CAMERA};

  private static final String[] cameraAudioPermissions = new String[]{Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};

  private static final String[] storagePermissions = new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};

  /**
   * Request code 2 here must match case 2 below, or a granted result would never reach
   * onExtraHook.
   */
  static void requestCameraAndAudio(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, cameraAudioPermissions)) {
      target.onExtraHook();
    } else {
      ActivityCompat.requestPermissions(target, cameraAudioPermissions, 2);
    }
  }

  static void requestCamera(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, cameraPermissions)) {
      target.toggleRecording();
    } else {
      ActivityCompat.requestPermissions(target, cameraPermissions, 0);
    }
  }

  static void requestStorage(MainActivity target) {
    if (PermissionUtils.hasSelfPermissions(target, storagePermissions)) {
      target.openAlbum();
    } else {
      ActivityCompat.requestPermissions(target, storagePermissions, 3);
    }
  }

  /**
   * Unknown codes fall through to default and are ignored. Case 1 leads to startCamera, but none
   * of the request methods in this class send code 1.
   */
  static void onRequestPermissionsResult(MainActivity target, int requestCode, int[] grantResults) {
    switch (requestCode) {
      case 0:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.toggleRecording();
        }
        break;
      case 1:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.startCamera();
        }
        break;
      case 2:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.onExtraHook();
        } else if (!PermissionUtils.shouldShowRequestPermissionRationale(target, cameraAudioPermissions)) {
          target.onPermissionDenied();
        }
        break;
      case 3:
        if (PermissionUtils.verifyPermissions(grantResults)) {
          target.openAlbum();
        }
        break;
      default:
        break;
    }
  }
}
