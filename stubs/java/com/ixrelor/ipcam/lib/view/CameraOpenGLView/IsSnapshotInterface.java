/*
 * Stand-in for com.ixrelor.ipcam.lib.view.CameraOpenGLView.IsSnapshotInterface of the P2P camera
 * library: receives the Bitmap taken by OpenGLCameraView.takeSnapshot.
 */
package com.ixrelor.ipcam.lib.view.CameraOpenGLView;

import android.graphics.Bitmap;

public interface IsSnapshotInterface {
	void snapshotReady(Bitmap bitmap);
}
