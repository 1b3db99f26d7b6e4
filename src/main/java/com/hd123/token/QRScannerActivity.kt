/*
 * Shows the camera preview on a full-screen SurfaceView and tries to decode a QR code from every
 * preview frame. The first frame that decodes returns its text as the "result" extra with
 * RESULT_OK and finishes the activity. The camera is opened in onResume and released in onPause.
 * surfaceCreated uses the camera field, so it relies on onResume having opened the camera first.
 */
package com.hd123.token

import android.app.Activity
import android.content.Intent
import android.hardware.Camera
import android.os.Bundle
import android.view.*
import com.google.zxing.*
import com.google.zxing.common.HybridBinarizer
import com.google.zxing.qrcode.QRCodeReader

class QRScannerActivity : Activity(), SurfaceHolder.Callback, Camera.PreviewCallback {
    private lateinit var camera: Camera

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(SurfaceView(this).apply { holder.addCallback(this@QRScannerActivity) })
    }

    override fun onResume() {
        super.onResume()
        camera = Camera.open()
        camera.setPreviewCallback(this)
    }

    override fun onPause() {
        super.onPause()
        camera.setPreviewCallback(null)
        camera.release()
    }

    override fun surfaceCreated(holder: SurfaceHolder) {
        camera.setPreviewDisplay(holder)
        camera.startPreview()
    }

    override fun surfaceChanged(holder: SurfaceHolder, format: Int, width: Int, height: Int) {}

    override fun surfaceDestroyed(holder: SurfaceHolder) {}

    override fun onPreviewFrame(data: ByteArray, camera: Camera) {
        val size = camera.parameters.previewSize
        // The crop is the whole frame, and only the leading width*height luminance bytes are read,
        // which is where NV21 preview data keeps brightness.
        val source = PlanarYUVLuminanceSource(data, size.width, size.height, 0, 0, size.width, size.height, false)
        // A frame with no readable code throws ReaderException, which is swallowed so that the
        // next frame gets a try.
        try {
            setResult(RESULT_OK, Intent().putExtra("result", QRCodeReader().decode(BinaryBitmap(HybridBinarizer(source))).text))
            finish()
        } catch (e: ReaderException) {
        }
    }
}
