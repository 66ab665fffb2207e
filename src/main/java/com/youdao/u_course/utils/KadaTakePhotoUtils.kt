/*
 * Runs a CameraX photo session and turns each captured frame into a cropped JPEG byte array kept
 * under a size limit. openCameraAndPreview gets the camera provider future. Once that future
 * completes on the main thread, it resets the session and binds a Preview and an ImageCapture to
 * the lifecycle owner. The singleton keeps the provider future, both use cases and the current
 * camera selector, so takePhoto, switchCamera and close only work on a session that
 * openCameraAndPreview set up. The caller then passes the bytes to cropBitmap, which cuts a
 * centered square, mirrors front-camera shots and hands the result to compressBitmap for
 * re-encoding when it is too large.
 */
package com.youdao.u_course.utils

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Matrix
import android.graphics.Point
import android.util.Size
import android.widget.Toast
import androidx.camera.core.CameraSelector
import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException
import androidx.camera.core.ImageProxy
import androidx.camera.core.Preview
import androidx.camera.lifecycle.ProcessCameraProvider
import androidx.camera.view.PreviewView
import androidx.core.content.ContextCompat
import androidx.lifecycle.LifecycleOwner
import com.google.common.util.concurrent.ListenableFuture
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.IOException

object KadaTakePhotoUtils {
    /**
     * Size limit in bytes; compressBitmap re-encodes only arrays larger than this.
     */
    private const val maxImageSize = 348160

    // 拍照校验大小
    private var cameraProviderFuture: ListenableFuture<ProcessCameraProvider>? =
        null // 获取相机的实例
    private var imageCapture: ImageCapture? = null // 拍照
    private var preview: Preview? = null // 预览
    /**
     * Stays set across calls and changes only in switchCamera; cropBitmap reads it to decide
     * whether to mirror the image.
     */
    private var cameraSelector =
        CameraSelector.DEFAULT_FRONT_CAMERA // 默认使用前置摄像头进行拍照



    /**
     * 打开摄像头并且预览
     */
    fun openCameraAndPreview(
        context: Context,
        previewView: PreviewView,
        lifecycleOwner: LifecycleOwner
    ): ListenableFuture<ProcessCameraProvider>? {
        cameraProviderFuture = ProcessCameraProvider.getInstance(context)

        // The listener runs on the main executor after the future completes, so get() returns
        // without waiting. close() must run first because it nulls the use cases, and bindPreview
        // and bindCapture build new ones only when those are null.
        cameraProviderFuture?.addListener({
            val cameraProvider: ProcessCameraProvider = cameraProviderFuture!!.get()
            close() // 关闭相机
            bindPreview(context, cameraProvider, previewView, lifecycleOwner) // 预览
            bindCapture(context, cameraProvider, previewView, lifecycleOwner) // 拍照
        }, ContextCompat.getMainExecutor(context))

        return cameraProviderFuture
    }

    /**
     * 拍照
     */
    fun takePhoto(context: Context, onError: () -> Unit, onSuccess: (ByteArray?) -> Unit) {
        // Returns with neither callback called when no capture use case is bound.
        if (imageCapture == null) {
            return
        }

        // 创建一个用于保存图片的目录
        val rootDir = context.cacheDir
        val imageFilePath = rootDir.absolutePath + File.separator + "kadaImages"
        val imageFileDir = File(imageFilePath)
        if (!imageFileDir.exists()) {
            imageFileDir.mkdirs()
        }
        imageCapture?.takePicture(
            ContextCompat.getMainExecutor(context),
            object : ImageCapture.OnImageCapturedCallback() {
                override fun onError(error: ImageCaptureException) {
                    onError.invoke()
                }

                override fun onCaptureSuccess(image: ImageProxy) {
                    LogHelper.d(
                        "KadaTakePhotoUtils",
                        "onCaptureSuccess: width=${image.width};height=${image.height}"
                    )
                    // The helper closes the proxy, and it yields null when the image has no
                    // planes, so onSuccess can receive null.
                    val byteArray = imageProxyToByteArray(image)
                    onSuccess.invoke(byteArray)
                }
            }
        )
    }


    /**
     * 切换摄像头
     */
    fun switchCamera(context: Context, lifecycleOwner: LifecycleOwner) {
        // preview is null before the camera is opened and after close().
        if (preview == null) {
            return
        }
        cameraSelector = if (cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            CameraSelector.DEFAULT_BACK_CAMERA
        } else {
            CameraSelector.DEFAULT_FRONT_CAMERA
        }
        // Both use cases are kept, so bindPreview and bindCapture reuse them and never touch the
        // null previewView passed here.
        cameraProviderFuture?.addListener({
            val newCameraProvider = cameraProviderFuture!!.get()
            // Unbinding first lets the existing use cases be bound again under the new selector.
            newCameraProvider.unbindAll()
            bindPreview(context, newCameraProvider, null, lifecycleOwner)
            // 重新绑定拍照
            bindCapture(context, newCameraProvider, null, lifecycleOwner)
        }, ContextCompat.getMainExecutor(context))
    }


    /**
     * 裁剪图片
     */
     fun cropBitmap(
        data: ByteArray?,
        targetWidth: Int,
        targetHeight: Int,
        fromCamera: Boolean = false
    ): ByteArray? {
        if (data == null || data.isEmpty()) {
            return null
        }
        val byteOutputStream = ByteArrayOutputStream()
        var originBitmap = BitmapFactory.decodeByteArray(data, 0, data.size)
        val density = UiUtils.getScreenDensity()
        // Converts the pixel height to dp, for example 2400 px at density 3 gives 800 dp.
        val targetHeightDp = (targetHeight / density).toInt()
        if (targetHeightDp <= 0) {
            return null
        }
        // With 800 dp the square is 548 dp. With 600 dp it is 260 dp.
        val cropCircleSizeDp =
            if (targetHeightDp >= 632) 548 else 260 // 屏幕高度大于等于632dp时剪切尺寸为548*548，否则为260*260
        // 800 dp gives a top of (800-632)/2 = 84 dp. 600 dp gives (600-352)/2 = 124 dp. Heights
        // below 352 dp give a negative top.
        val cropTopDp =
            if (targetHeightDp >= 632) (targetHeightDp - 632) / 2 else (targetHeightDp - 352) / 2
        // Scales dp to bitmap pixels by the ratio of bitmap height to view height. A 1200x1600
        // bitmap at 800 dp gives top 168, size 1096 and left (1200-1096)/2 = 52, with integer
        // division truncating.
        val cropTop = originBitmap.height * cropTopDp / targetHeightDp
        val cropSize = originBitmap.height * cropCircleSizeDp / targetHeightDp
        val cropLeft = (originBitmap.width - cropSize) / 2
        // When the top or left would be negative, the bitmap is left uncropped.
        if (cropTop >= 0 && cropLeft >= 0 && cropSize >= 0) {
            originBitmap =
                Bitmap.createBitmap(originBitmap, cropLeft, cropTop, cropSize, cropSize, null, false)
        }
        // A scale of -1 on x flips the image left to right. This applies only to camera images
        // while the front selector is active.
        if (fromCamera && cameraSelector == CameraSelector.DEFAULT_FRONT_CAMERA) {
            val matrix = Matrix()
            matrix.postScale(-1f, 1f)
            originBitmap = Bitmap.createBitmap(
                originBitmap,
                0,
                0,
                originBitmap.width,
                originBitmap.height,
                matrix,
                true
            )
        }
        // Encodes at full quality, and compressBitmap then lowers the quality only if the size is
        // over the limit.
        originBitmap.compress(Bitmap.CompressFormat.JPEG, 100, byteOutputStream)
        return compressBitmap(byteOutputStream.toByteArray())
    }

    /**
     * 压缩图片文件
     */
     fun compressBitmap(buffer: ByteArray?): ByteArray? {
        if (buffer == null || buffer.isEmpty()) {
            return null
        }
        val stream = ByteArrayOutputStream()
        var compressedByteArray: ByteArray? = buffer
        var compressedBitmap: Bitmap? = null
        try {
            // Re-encodes at most once.
            if (compressedByteArray.size > maxImageSize) {
                stream.reset()
                compressedBitmap =
                    BitmapFactory.decodeByteArray(compressedByteArray, 0, compressedByteArray.size)
                // Quality scales with the overshoot. For example, 696320 bytes gives
                // 348160*100/696320 = 50. Inputs above 34,816,000 bytes give 0.
                val quality = maxImageSize * 100 / compressedByteArray.size // 设置压缩质量
                compressedBitmap.compress(Bitmap.CompressFormat.JPEG, quality, stream)
                compressedByteArray = stream.toByteArray()
            }
        } catch (e: java.lang.Exception) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
            // Any exception or out-of-memory error makes the caller receive null.
            compressedByteArray = null
        } catch (e: OutOfMemoryError) {
            compressedByteArray = null
        } finally {
            try {
                stream.close()
                // Only bytes are returned, so the decoded bitmap is recycled here.
                compressedBitmap?.recycle()
            } catch (e: IOException) {
                compressedByteArray = null
            }
        }
        return compressedByteArray
    }

    /**
     * Copies plane 0, which for the default ImageCapture format holds the encoded JPEG.
     */
    private fun imageProxyToByteArray(imageProxy: ImageProxy): ByteArray? {
        var byteArray: ByteArray? = null
        if (imageProxy.planes.isEmpty()) {
            return null
        }
        val buffer = imageProxy.planes[0].buffer
        // Rewinding makes the copy start at position 0 whatever was read before.
        buffer.rewind()
        byteArray = ByteArray(buffer.remaining())
        buffer[byteArray]
        buffer.clear()
        // Closing releases the image back to CameraX so later captures are not held up.
        imageProxy.close()
        return byteArray
    }


    /**
     * 绑定拍照所需要的相关信息
     */
    private fun bindCapture(
        context: Context,
        cameraProvider: ProcessCameraProvider,
        previewView: PreviewView?,
        lifecycleOwner: LifecycleOwner
    ) {
        // Built once and reused until close() nulls it. The target resolution is the display size
        // in pixels, which this path reads from the non-null previewView.
        if (imageCapture == null) {
            val point = Point()
            previewView?.display?.getSize(point)
            imageCapture = ImageCapture.Builder().setTargetRotation(previewView!!.display.rotation)
                .setTargetResolution(
                    Size(
                        point.x,
                        point.y
                    )
                ).setCaptureMode(ImageCapture.CAPTURE_MODE_MINIMIZE_LATENCY).build()
        }

        // Bind failures are only logged, so takePhoto can still find a non-null but unbound use
        // case.
        try {
            cameraProvider.bindToLifecycle(
                lifecycleOwner, cameraSelector, imageCapture!!
            )
        } catch (e: IllegalArgumentException) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
        } catch (e: java.lang.IllegalStateException) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
        }
    }

    /**
     * 预览
     */
    private fun bindPreview(
        context: Context,
        cameraProvider: ProcessCameraProvider,
        previewView: PreviewView?,
        lifecycleOwner: LifecycleOwner
    ) {
        // The surface provider is set only when the preview is built, so it stays on the first
        // PreviewView until close().
        if (preview == null) {
            val point = Point()
            previewView?.display?.getSize(point)
            preview = Preview.Builder()
                .setTargetRotation(previewView!!.display.rotation)
                .setTargetResolution(Size(point.x, point.y))
                .build()
            preview?.setSurfaceProvider(previewView.surfaceProvider)
        }

        try {
            cameraProvider.bindToLifecycle(
                lifecycleOwner,
                cameraSelector,
                preview!!
            )
        } catch (e: IllegalArgumentException) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
            // Binding errors are shown as short toasts in addition to the log.
            Toast.makeText(context, "摄像头不可用", Toast.LENGTH_SHORT).show()
        } catch (e: IllegalStateException) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
            Toast.makeText(context, "打开摄像头失败", Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * 关闭摄像头
     */
    fun close() {
        try {
            // If get() or unbindAll throws, both use cases keep their old values. With no future
            // yet, nothing is unbound, but both use cases are still cleared.
            cameraProviderFuture?.get()?.unbindAll()
            imageCapture = null
            preview = null
        } catch (e: Exception) {
            LogHelper.e("KadaTakePhotoUtils", "bindPreview: ", e)
        }
    }
}
