/*
 * Glide bitmap transformation that crops a source image to a centred square and draws it as an
 * anti-aliased circle, with a stroked ring in the configured colour on top. The constructor
 * converts the border width to pixels once and builds the border paint. transform ignores the
 * requested output size and delegates to cropCircle, which reuses a pooled bitmap when one is
 * available.
 */
package language.chat.meet.talk.widget

import android.content.Context
import android.graphics.Bitmap
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Shader
import com.bumptech.glide.load.engine.bitmap_recycle.BitmapPool
import com.bumptech.glide.load.resource.bitmap.BitmapTransformation

class CornerTransform(
  context: Context,
  width: Int,
  color: Int) : BitmapTransformation(context) {
  private val borderPaint: Paint
  private val borderWidth: Float

  init {
    val metrics = context.resources.displayMetrics
    // width is in density-independent units, so width 2 on a density-3 screen gives a 6 px stroke.
    this.borderWidth = metrics.density * width

    borderPaint = Paint()
    borderPaint.isDither = true
    borderPaint.isAntiAlias = true
    borderPaint.color = color
    borderPaint.style = Paint.Style.STROKE
    borderPaint.strokeWidth = borderWidth
  }

  override fun getId(): String {
    return javaClass.name
  }

  override fun transform(
    pool: BitmapPool?,
    toTransform: Bitmap?,
    outWidth: Int,
    outHeight: Int): Bitmap? {
    return cropCircle(pool, toTransform)
  }

  private fun cropCircle(
    pool: BitmapPool?,
    src: Bitmap?): Bitmap? {
    if (src == null) return null
    val srcWidth = src.width
    val srcHeight = src.height
    // Side of the square. For example, a 200x300 source with a 6 px border gives min(200, 300 - 3)
    // = 200, so x = 0 and y = 50.
    val size = Math.min(srcWidth, srcHeight - (borderWidth / 2).toInt())
    val x = (src.width - size) / 2
    val y = (src.height - size) / 2
    val squared = Bitmap.createBitmap(src, x, y, size, size)
    var result: Bitmap? = null
    if (pool != null) {
      result = pool.get(size, size, Bitmap.Config.ARGB_8888)
    }
    // The pool may be absent or return nothing, so a fresh ARGB_8888 bitmap of the same size is
    // created as a fallback.
    if (result == null) {
      result = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888)
    }
    val canvas = Canvas(result!!)
    val paint = Paint()
    paint.shader = BitmapShader(squared, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP)
    paint.isAntiAlias = true
    val r = size / 2f
    canvas.drawCircle(r, r, r, paint)
    if (null != borderPaint) {
      // A stroke is centred on its path, so the radius shrinks by half the border width to keep
      // the whole ring inside the bitmap.
      canvas.drawCircle(r, r, r - borderWidth / 2, borderPaint)
    }
    return result
  }
}
