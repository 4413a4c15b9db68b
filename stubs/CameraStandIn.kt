/*
 * Stand-in for the camera device under Robolectric: a back camera with one preview size added to
 * Robolectric's ShadowCameraManager; a capture session shadow that notes the running repeating
 * (preview) request; and a TextureView shadow whose getBitmap returns the picture being shown. The
 * surface callbacks fire as a device's preview fires them: available once the view's surface is
 * there, updated for each picture shown while a preview request runs. Register the two shadows
 * with @Config(shadows = [ShadowPreviewTextureView::class, ShadowPreviewSession::class]).
 */
package com.rentalix.scandocsdk.stubs

import android.content.Context
import android.graphics.Bitmap
import android.graphics.SurfaceTexture
import android.hardware.camera2.CameraCaptureSession
import android.hardware.camera2.CameraCharacteristics
import android.hardware.camera2.CameraManager
import android.hardware.camera2.CaptureRequest
import android.os.Handler
import android.util.Size
import android.view.TextureView
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowCameraCaptureSessionImpl
import org.robolectric.shadows.ShadowCameraCharacteristics
import org.robolectric.shadows.ShadowCameraManager
import org.robolectric.shadows.ShadowTextureView
import org.robolectric.shadows.StreamConfigurationMapBuilder

object CameraStandIn {
    @Volatile
    internal var previewRunning = false

    fun addBackCamera(context: Context, previewSize: Size) {
        val characteristics = ShadowCameraCharacteristics.newCameraCharacteristics()
        val shadowCharacteristics = Shadow.extract<ShadowCameraCharacteristics>(characteristics)
        shadowCharacteristics.set(CameraCharacteristics.LENS_FACING, CameraCharacteristics.LENS_FACING_BACK)
        shadowCharacteristics.set(
            CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP,
            StreamConfigurationMapBuilder.newBuilder().addOutputSize(previewSize).build()
        )
        val manager = context.getSystemService(Context.CAMERA_SERVICE) as CameraManager
        Shadow.extract<ShadowCameraManager>(manager).addCamera("0", characteristics)
    }

    /** The view's surface is there, as when a shown view is first drawn. */
    fun surfaceAvailable(view: TextureView) {
        val shadow = Shadow.extract<ShadowPreviewTextureView>(view)
        val texture = SurfaceTexture(false).also { shadow.texture = it }
        view.surfaceTextureListener?.onSurfaceTextureAvailable(texture, view.width, view.height)
    }

    /** The camera sees [picture]; the view shows it while a preview request runs. */
    fun show(view: TextureView, picture: Bitmap) {
        val shadow = Shadow.extract<ShadowPreviewTextureView>(view)
        val texture = shadow.texture ?: return
        if (!previewRunning) return
        shadow.picture = picture
        view.surfaceTextureListener?.onSurfaceTextureUpdated(texture)
    }
}

@Implements(TextureView::class)
class ShadowPreviewTextureView : ShadowTextureView() {
    internal var texture: SurfaceTexture? = null
    internal var picture: Bitmap? = null

    @Implementation
    protected fun getSurfaceTexture(): SurfaceTexture? = texture

    /**
     * Returns a copy of the picture at the picture's own size, whatever the view's size. Android's
     * TextureView.getBitmap() returns a bitmap with the view's width and height.
     */
    @Implementation
    protected fun getBitmap(): Bitmap? = picture?.copy(Bitmap.Config.ARGB_8888, false)
}

@Implements(className = "android.hardware.camera2.impl.CameraCaptureSessionImpl")
class ShadowPreviewSession : ShadowCameraCaptureSessionImpl() {
    @Implementation
    override fun setRepeatingRequest(
        request: CaptureRequest,
        listener: CameraCaptureSession.CaptureCallback?,
        handler: Handler?
    ): Int {
        CameraStandIn.previewRunning = true
        return super.setRepeatingRequest(request, listener, handler)
    }

    @Implementation
    override fun close() {
        CameraStandIn.previewRunning = false
        super.close()
    }
}
