/*
 * Runs a camera2 preview into an AutoFitTextureView and hands its frames to ScanDocSDK. start
 * makes this object the view's surface listener and opens the camera at once if the surface is
 * already there; otherwise onSurfaceTextureAvailable opens it. open chains openCamera,
 * createCaptureSession and setRepeatingRequest through callbacks run on the main-looper handler,
 * and keeps the device and session for stop. Each drawn frame then reaches
 * onSurfaceTextureUpdated, which takes the view's bitmap and passes it to
 * ScanDocSDK.onImageFromCamera in a coroutine on the Default dispatcher.
 */
package com.rentalix.scandocsdk

import android.annotation.SuppressLint
import android.content.Context
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraDevice
import android.hardware.camera2.CameraManager
import android.os.Handler
import android.os.Looper
import android.view.Surface
import android.view.TextureView
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch

/**
 * Shows the first back-facing camera's preview in [textureView] and hands each preview frame to
 * the SDK. A frame that arrives while the previous one still waits to be taken is skipped.
 */
class ScanDocCamera(private val textureView: AutoFitTextureView) : TextureView.SurfaceTextureListener {

    private val handler = Handler(Looper.getMainLooper())
    private val coroutineScope = CoroutineScope(Dispatchers.Default)
    private var camera: CameraDevice? = null
    private var session: CameraCaptureSession? = null
    /**
     * The last hand-over job. Surface callbacks arrive on the main thread, so checking it and
     * replacing it never interleave.
     */
    private var handOver: Job? = null

    fun start() {
        textureView.surfaceTextureListener = this
        // If the texture already exists, onSurfaceTextureAvailable has fired before this listener
        // was set, so the camera has to be opened here.
        textureView.surfaceTexture?.let { open(it) }
    }

    fun stop() {
        session?.close()
        session = null
        camera?.close()
        camera = null
    }

    @SuppressLint("MissingPermission")
    private fun open(texture: SurfaceTexture) {
        val manager = textureView.context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        // Throws NoSuchElementException when no camera faces back.
        val cameraId = manager.cameraIdList.first {
            manager.getCameraCharacteristics(it).get(CameraCharacteristics.LENS_FACING) ==
                CameraCharacteristics.LENS_FACING_BACK
        }
        // The largest size by area wins: 1600x1200 (1,920,000 px) beats 1920x720 (1,382,400 px),
        // though it is narrower.
        val size = manager.getCameraCharacteristics(cameraId)
            .get(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP)!!
            .getOutputSizes(SurfaceTexture::class.java)
            .maxBy { it.width * it.height }
        // the sensor's sizes are landscape; a portrait screen shows them turned
        textureView.setAspectRatio(size.height, size.width)
        texture.setDefaultBufferSize(size.width, size.height)
        manager.openCamera(cameraId, object : CameraDevice.StateCallback() {
            override fun onOpened(device: CameraDevice) {
                camera = device
                // The one Surface is both the session's only output and the request's target. A
                // target that is not among the session's outputs would fail the request.
                val surface = Surface(texture)
                val request = device.createCaptureRequest(CameraDevice.TEMPLATE_PREVIEW)
                    .apply { addTarget(surface) }
                    .build()
                device.createCaptureSession(listOf(surface), object : CameraCaptureSession.StateCallback() {
                    override fun onConfigured(session: CameraCaptureSession) {
                        this@ScanDocCamera.session = session
                        session.setRepeatingRequest(request, null, handler)
                    }

                    override fun onConfigureFailed(session: CameraCaptureSession) {}
                }, handler)
            }

            override fun onDisconnected(device: CameraDevice) = device.close()

            override fun onError(device: CameraDevice, error: Int) = device.close()
        }, handler)
    }

    override fun onSurfaceTextureAvailable(surface: SurfaceTexture, width: Int, height: Int) = open(surface)

    override fun onSurfaceTextureSizeChanged(surface: SurfaceTexture, width: Int, height: Int) {}

    /**
     * Returning true lets the view release the texture itself.
     */
    override fun onSurfaceTextureDestroyed(surface: SurfaceTexture): Boolean = true

    override fun onSurfaceTextureUpdated(surface: SurfaceTexture) {
        if (handOver?.isActive == true) return
        // A null bitmap skips the frame. Otherwise the coroutine gets its own copy, which later
        // frames don't touch.
        val frame = textureView.bitmap ?: return
        handOver = coroutineScope.launch {
            ScanDocSDK.onImageFromCamera(frame)
        }
    }
}
