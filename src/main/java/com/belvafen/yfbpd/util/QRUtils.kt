/*
 * Draws a QR code with a logo at its centre onto a resource image to make a share picture. It can
 * also write a bitmap to a PNG in the cache directory. The QR code's size comes from the base
 * image's width times the scale. The caller's padding lambdas decide where the code sits on the
 * base image. saveShareImage recycles the bitmap it is given, whether or not the write succeeds.
 */
package com.belvafen.yfbpd.util

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapFactory
import android.graphics.Canvas
import android.graphics.Color
import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.MultiFormatWriter
import com.google.zxing.qrcode.decoder.ErrorCorrectionLevel
import com.belvafen.yfbpd.R
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.math.roundToInt

class QRUtils {
    companion object {
        fun createQrCodeBitmap(
            context: Context,
            content: String,
            logoResId: Int,
            logoScale: Double,
            leftPadding: (containWidth: Int, qrcodeWidth: Int) -> Number,
            topPadding: (containHeight: Int, qrcodeHeight: Int) -> Number
        ): Bitmap? {
            // Any failure, such as a missing resource, encoding or allocation, yields null. The
            // base image is copied as mutable ARGB_8888 because a Canvas can only draw into a
            // mutable bitmap.
            try {
                // 1. 加载底图
                val containBitmap = BitmapFactory.decodeResource(context.resources, logoResId)
                    ?.copy(Bitmap.Config.ARGB_8888, true) ?: return null

                // 计算二维码区域大小
                val qrcodeWidth = (containBitmap.width * logoScale).roundToInt()

                // 2. 生成二维码
                val hints = hashMapOf<EncodeHintType, Any>()
                hints[EncodeHintType.CHARACTER_SET] = "UTF-8"
                // Level H tolerates roughly 30% damage, which lets the code still scan with its
                // centre blanked for the logo.
                hints[EncodeHintType.ERROR_CORRECTION] = ErrorCorrectionLevel.H
                // A margin of 1 keeps the surrounding white border to one module.
                hints[EncodeHintType.MARGIN] = 1

                // For example, a base image 800 pixels wide with logoScale 0.25 gives a 200×200
                // matrix, read one cell per pixel below.
                val bitMatrix = MultiFormatWriter().encode(content,
                    BarcodeFormat.QR_CODE, qrcodeWidth, qrcodeWidth, hints)

                // RGB_565 has no alpha channel, which is enough for the opaque black-and-white
                // code.
                val qrcodeBitmap = Bitmap.createBitmap(qrcodeWidth, qrcodeWidth, Bitmap.Config.RGB_565)

                // 设置黑白像素
                for (y in 0 until qrcodeWidth) {
                    // Pixels in the centre square from 3/8 to 5/8 of the width are forced white.
                    // For width 200 that is x and y from 75 to 124, a 50-pixel square.
                    for (x in 0 until qrcodeWidth) {
                        // 中心区域留白，用于放置Logo
                        if (bitMatrix[x, y] && !(x >= qrcodeWidth * 3 / 8 && x < qrcodeWidth * 5 / 8
                                    && y >= qrcodeWidth * 3 / 8 && y < qrcodeWidth * 5 / 8)) {
                            qrcodeBitmap.setPixel(x, y, Color.BLACK)
                        } else {
                            qrcodeBitmap.setPixel(x, y, Color.WHITE)
                        }
                    }
                }

                // 3. 加载并处理Logo
                val logoBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.home_logo)?.let {
                    // 缩放Logo
                    val scaledBitmap: Bitmap = Bitmap.createScaledBitmap(
                        it,
                        qrcodeWidth / 4,
                        qrcodeWidth / 4,
                        false
                    )

                    // 创建带白色背景的logo
                    val whiteBackground: Bitmap = Bitmap.createBitmap(
                        qrcodeWidth / 4,
                        qrcodeWidth / 4,
                        Bitmap.Config.ARGB_8888
                    )

                    val backgroundCanvas = Canvas(whiteBackground)
                    backgroundCanvas.drawColor(Color.WHITE)

                    // The logo is drawn over white, so its transparent parts show white instead of
                    // the modules behind them.
                    backgroundCanvas.drawBitmap(scaledBitmap, 0f, 0f, null)
                    whiteBackground
                }

                // 4. 将logo绘制到二维码中心
                val finalLogoBitmap = logoBitmap ?: return null
                val canvas = Canvas(qrcodeBitmap)

                // The logo is a quarter of the width and is placed at 3/8. For width 200 it is 50
                // pixels at offset 75, which exactly fills the blanked square.
                canvas.drawBitmap(finalLogoBitmap, (qrcodeWidth * 3 / 8).toFloat(), (qrcodeWidth * 3 / 8).toFloat(), null)

                // 5. 合并到底图
                val containCanvas = Canvas(containBitmap)
                // The lambdas receive the base size and the QR width and return an offset. For
                // example, (containWidth - qrcodeWidth) / 2 centres the code horizontally.
                containCanvas.drawBitmap(
                    qrcodeBitmap,
                    leftPadding(containBitmap.width, qrcodeWidth).toFloat(),
                    topPadding(containBitmap.height, qrcodeWidth).toFloat(),
                    null
                )

                // 返回结果
                return containBitmap

            } catch (e: Exception) {
                e.printStackTrace()
                return null
            }
        }

        /**
         * 保存分享图片到缓存目录
         */
        fun saveShareImage(context: Context, bitmap: Bitmap): File? {
            try {
                // 创建缓存目录
                val shareDir = File(context.applicationContext.cacheDir, "images")
                // The result of mkdirs is ignored. If the directory cannot be made, opening the
                // stream throws IOException and the method returns null.
                shareDir.mkdirs()
                // The file name is fixed, so each share overwrites the previous image.
                val shareFile = File(shareDir, "yunbao_share.png")

                FileOutputStream(shareFile).use { out ->
                    bitmap.compress(Bitmap.CompressFormat.PNG, 100, out)
                }
                return shareFile

            } catch (e: IOException) {
                e.printStackTrace()
                return null
            } finally {
                // Because this runs after a successful save too, the caller must not draw or reuse
                // the bitmap afterwards.
                bitmap.recycle()
            }
        }
    }

}
