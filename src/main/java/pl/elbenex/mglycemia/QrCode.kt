/*
 * Turns a string into a square QR code bitmap with ZXing's QRCodeWriter. The BitMatrix it returns
 * is copied pixel by pixel into a row-major ARGB array, which then becomes the Bitmap. Invalid
 * input or any encoding exception yields null instead of a throw.
 */
package pl.elbenex.mglycemia

import android.graphics.Bitmap
import android.graphics.Color

import com.google.zxing.BarcodeFormat
import com.google.zxing.EncodeHintType
import com.google.zxing.qrcode.QRCodeWriter

// ZXing core only → a plain Bitmap, no Context needed. Text conventions live at the call site,
// keeping this reusable and free of app constants.

/** Pure, dependency-light QR generation for in-app surfaces. */
object QrCode {

    /**
     * Render [text] as a square [sizePx]-pixel QR bitmap (black-on-white, `MARGIN=1`). Returns
     * null on blank input, a non-positive size or any encoding failure.
     */
    fun generate(text: String, sizePx: Int): Bitmap? {
        if (text.isBlank() || sizePx <= 0) return null
        return try {
            val matrix = QRCodeWriter().encode(
                text, BarcodeFormat.QR_CODE, sizePx, sizePx, mapOf(EncodeHintType.MARGIN to 1),
            )
            val pixels = IntArray(sizePx * sizePx)
            for (y in 0 until sizePx) {
                // Row-major layout puts pixel (x, y) at y * sizePx + x, so in a 200-pixel bitmap
                // the pixel (3, 2) is index 403.
                val row = y * sizePx
                for (x in 0 until sizePx) {
                    pixels[row + x] = if (matrix[x, y]) Color.BLACK else Color.WHITE
                }
            }
            Bitmap.createBitmap(pixels, sizePx, sizePx, Bitmap.Config.ARGB_8888)
        } catch (e: Exception) {
            null
        }
    }
}
