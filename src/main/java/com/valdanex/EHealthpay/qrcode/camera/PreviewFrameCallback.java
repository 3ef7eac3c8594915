/*
 * Callback that receives a preview frame's raw bytes together with that frame's dimensions.
 */
package com.valdanex.EHealthpay.qrcode.camera;

public interface PreviewFrameCallback {
	void onPreviewFrame(byte[] data, CameraSize csize);
}
