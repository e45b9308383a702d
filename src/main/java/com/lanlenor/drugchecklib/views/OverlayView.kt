/*
 * Draws a frame overlay: a pattern-filled shape with rounded top corners and an open-topped notch
 * cut into its upper middle, plus two vertical lines rising from the frame's top edge to the top
 * of the view. onSizeChanged derives all geometry from the view size and rebuilds the paths.
 * onDraw only paints them. update, green and blue swap the frame's fill shader between two tiled
 * patterns. The return to blue waits at least one second after the latest green call, so brief
 * lost detections don't make the fill flicker.
 */
package com.lanlenor.drugchecklib.views

import android.content.Context
import android.graphics.BitmapFactory
import android.graphics.BitmapShader
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.DashPathEffect
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.graphics.Shader
import android.util.AttributeSet
import android.view.View
import com.lanlenor.drugcheckappalgorithm.DCFindResult
import com.lanlenor.drugchecklib.R

class OverlayView @JvmOverloads constructor(context: Context, attrs: AttributeSet? = null,
                                            defStyle: Int = 0, defStyleRes: Int = 0) : View(context, attrs, defStyle, defStyleRes) {

    private val templateMatchingResultLock = Any()
    private val scaledTemplateBounds = Rect()
    private var mFramePaint: Paint
    private var mDarkeningPaint: Paint
    private var mGuidelinePaint: Paint
    private var mMatchingResultPaint: Paint
    private var mBluePaint: Paint
    private var mGrayPaint: Paint
    private var mTextpaint: Paint
    private val mBluePath = Path()
    private val mGrayPath = Path()
    private val mTrunkPath = Path()
    private val mSampleExtractor = Path()
    private lateinit var mFillBitmapShader: BitmapShader
    private lateinit var mFillBitmapShaderGreen: BitmapShader
    /**
     * Time in milliseconds of the latest green() call. Every green call refreshes it, so repeated
     * calls extend blue()'s hold.
     */
    private var startTimeChangedToGreen: Long = 0
    // canvas dimensions
    private var mCanvasWidth = 0
    private var mCanvasHeight = 0
    /**
     * Half the frame's width and half its height in pixels. Both scale with the view width, so the
     * frame keeps the same shape whatever the height.
     */
    private var mDx: Int = 0
    private var mDy: Int = 0

    private var mOuterLeft: Int = 0
    private var mOuterTop: Int = 0
    private var mOuterRight: Int = 0
    private var mOuterBottom: Int = 0


    private var mYTopLine = 0
    private var mYBottomLine = 0

    init {
        mFramePaint = Paint(Paint.ANTI_ALIAS_FLAG)
        mFramePaint.style = Paint.Style.STROKE
        mFramePaint.pathEffect = DashPathEffect(floatArrayOf(20f, 10f), 0f)
        mFramePaint.strokeWidth = 10f

        mDarkeningPaint = Paint()
        mDarkeningPaint.style = Paint.Style.FILL
        mDarkeningPaint.color = Color.BLACK
        mDarkeningPaint.alpha = 80


        mGuidelinePaint = Paint()
        mGuidelinePaint.style = Paint.Style.STROKE
        mGuidelinePaint.color = Color.CYAN
        mGuidelinePaint.strokeWidth = 5f
        mGuidelinePaint.alpha = 40

        mMatchingResultPaint = Paint()
        mMatchingResultPaint.color = Color.YELLOW
        mMatchingResultPaint.style = Paint.Style.STROKE
        mMatchingResultPaint.strokeWidth = 5f
        mMatchingResultPaint.alpha = 40

        mBluePaint = Paint()
        mBluePaint.style = Paint.Style.FILL
        // Both patterns are decoded once and tiled in both directions. The fill starts with the
        // first pattern, which matches isBlue = true.
        var mImageShaderBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.pattern2)

        mFillBitmapShader = BitmapShader(mImageShaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)


        mImageShaderBitmap = BitmapFactory.decodeResource(context.resources, R.drawable.overlay_pattern_green)

        mFillBitmapShaderGreen = BitmapShader(mImageShaderBitmap, Shader.TileMode.REPEAT, Shader.TileMode.REPEAT)

        mBluePaint.shader = mFillBitmapShader


        mGrayPaint = Paint()
        mGrayPaint.style = Paint.Style.STROKE
        mGrayPaint.color = Color.LTGRAY
        mGrayPaint.strokeWidth = 10f

        mTextpaint = Paint()
        mTextpaint.color = Color.WHITE
        mTextpaint.textSize = 20f
    }

    override fun onSizeChanged(w: Int, h: Int, oldw: Int, oldh: Int) {
        super.onSizeChanged(w, h, oldw, oldh)

        mCanvasWidth = w
        mCanvasHeight = h

        // Example for a 1000x2000 view: cx 500, cy 1000, mDx 235, mDy 440, so the frame spans x
        // 265..735 and y 560..1440.
        val cx = w / 2
        val cy = h / 2

        mDx = (w * ROI_SHARE_WIDTH / 2).toInt()
        mDy = (w * ROI_SHARE_HEIGHT / 2).toInt()

        mOuterLeft = cx - mDx
        mOuterRight = cx + mDx
        mOuterTop = cy - mDy
        mOuterBottom = cy + mDy

        // The notch is about 0.84 of mDx either side of center; in the example, 197 px gives
        // leftLimit 303 and rightLimit 697.
        val leftLimit = cx - (mDx * GRAY_AREA_WIDTH_PERCENTAGE).toInt()
        val rightLimit = cx + (mDx * GRAY_AREA_WIDTH_PERCENTAGE).toInt()

        // In the example, round(235 × 0.16 × 0.8387) = 32 px. The same radius serves the outer
        // corners and the notch corners.
        val cornerRadius = Math.round(mDx * 0.16 * GRAY_AREA_WIDTH_PERCENTAGE).toFloat()

        // Notch depth below the frame top: 0.627 × 880 = 551 px in the example, so the notch
        // bottom lands near y 1111.
        val upperHeight = (0.6271186440677966.toFloat() * (mOuterBottom - mOuterTop)).toInt()

        val leftMiddle = cx - (0.41935483870967744.toFloat() * mDx).toInt()
        val rightMiddle = cx + (0.41935483870967744.toFloat() * mDx).toInt()


        //path for blue area
        mBluePath.reset()
        // The outline runs clockwise: rounded top-left corner, along the top to the notch, down
        // and around its floor, back up, then on to a rounded top-right corner. Both bottom
        // corners are square.
        mBluePath.moveTo(mOuterLeft.toFloat(), mOuterTop + cornerRadius)
        mBluePath.arcTo(RectF(mOuterLeft.toFloat(), mOuterTop.toFloat(), mOuterLeft + 2 * cornerRadius, mOuterTop + 2 * cornerRadius), 180f, 90f)
        mBluePath.lineTo((leftLimit - 2).toFloat(),                (mOuterTop).toFloat())
        mBluePath.lineTo((leftLimit -2).toFloat(), (upperHeight + mOuterTop + 2) - cornerRadius)
        // Android angles grow clockwise from east, so the 180° start with a -90° sweep runs from
        // the arc's west point to its south point, rounding the notch's lower-left corner.
        mBluePath.arcTo(RectF((leftLimit - 2).toFloat(), (upperHeight + mOuterTop + 2) - (2 * cornerRadius), (leftLimit - 2) + (2 * cornerRadius), upperHeight + mOuterTop + 2f), 180f, -90f)
        mBluePath.lineTo((rightLimit+2) - cornerRadius, (upperHeight + mOuterTop + 2f))
        mBluePath.arcTo(RectF((rightLimit +2) - 2 * cornerRadius, (upperHeight + mOuterTop + 2f) - (2 * cornerRadius), (rightLimit + 2).toFloat(), upperHeight + mOuterTop + 2f), 90f, -90f)
        mBluePath.lineTo((rightLimit + 2).toFloat(), (mOuterTop).toFloat())
        mBluePath.lineTo((mOuterRight - cornerRadius).toFloat(), (mOuterTop).toFloat())
        mBluePath.arcTo(RectF(mOuterRight - 2 * cornerRadius, mOuterTop.toFloat(), mOuterRight.toFloat(), mOuterTop + 2 * cornerRadius), 270f, 90f)
        mBluePath.lineTo(mOuterRight.toFloat(), mOuterBottom.toFloat())
        mBluePath.lineTo(mOuterLeft.toFloat(), mOuterBottom.toFloat())
        mBluePath.close()


        // path for gray area
        mGrayPath.reset()
        // The gray notch outline sits 2 px inside the blue cut on each side and at the floor,
        // leaving a 4 px gap between the two outlines.
        mGrayPath.moveTo((leftLimit + 2).toFloat(), mOuterTop.toFloat())
        mGrayPath.lineTo((leftLimit + 2).toFloat(), (upperHeight + mOuterTop - 2) - cornerRadius)
        mGrayPath.arcTo(RectF((leftLimit + 2).toFloat(), (upperHeight + mOuterTop - 2) - (2 * cornerRadius), (leftLimit + 2) + (2 * cornerRadius), (upperHeight + mOuterTop - 2).toFloat()), 180f, -90f)
        mGrayPath.lineTo((rightLimit - 2) - cornerRadius, (upperHeight + mOuterTop - 2).toFloat())
        mGrayPath.arcTo(RectF((rightLimit - 2) - 2 * cornerRadius, (upperHeight + mOuterTop - 2) - (2 * cornerRadius), (rightLimit - 2).toFloat(), (upperHeight + mOuterTop - 2).toFloat()), 90f, -90f)
        mGrayPath.lineTo((rightLimit - 2).toFloat(), mOuterTop.toFloat())
        mGrayPath.close()

        //path for sample extractor
        mSampleExtractor.reset()
        // The midpoint of the notch: 500 in the example. With extractorWidth 50, lines at x 450
        // and 550 run from the frame top up to y 0.
        val sampleExtractorX = (leftLimit + 2 + rightLimit - 2) / 2
        val extractorWidth = (0.05f * w)
        mSampleExtractor.moveTo((sampleExtractorX - extractorWidth), (mOuterTop).toFloat())
        mSampleExtractor.lineTo((sampleExtractorX - extractorWidth), 0F)
        mSampleExtractor.moveTo((sampleExtractorX + extractorWidth), (mOuterTop).toFloat())
        mSampleExtractor.lineTo((sampleExtractorX + extractorWidth), 0F)
        mSampleExtractor.close()

        //path for trunk area
        mTrunkPath.reset()
        mTrunkPath.moveTo((leftMiddle).toFloat(), (mOuterTop).toFloat())
        mTrunkPath.lineTo((leftMiddle).toFloat(), 0f)
        mTrunkPath.moveTo((rightMiddle).toFloat(), (mOuterTop).toFloat())
        mTrunkPath.lineTo((rightMiddle).toFloat(), 0f)

        mYTopLine = cy - (2 * mDy * INNER_ROI_UP_SHARE).toInt()
        mYBottomLine = cy + (2 * mDy * INNER_ROI_DOWN_SHARE).toInt()

    }


    override fun onDraw(canvas: Canvas) {
        super.onDraw(canvas)

        mFramePaint.color = Color.RED
        // The frame is filled with the current pattern shader, then it and the notch are outlined
        // in 10 px light gray. The notch interior is left unpainted.
        canvas.drawPath(mBluePath, mBluePaint)
        canvas.drawPath(mBluePath, mGrayPaint)
        canvas.drawPath(mGrayPath, mGrayPaint)
        canvas.drawPath(mSampleExtractor, mGrayPaint)

    }

    private var isBlue = true
    fun green() {
        // The timestamp refreshes on every call, but the shader swap and redraw happen only on the
        // first call after being blue.
        startTimeChangedToGreen = System.currentTimeMillis()
        if (isBlue) {
            mBluePaint.shader = mFillBitmapShaderGreen
            invalidate()
            isBlue = false
        }
    }

    fun blue() {
        val now = System.currentTimeMillis()
        // Example: green at t=0 and blue at 800 ms keeps the green fill; blue at 1001 ms switches
        // back.
        if (!isBlue && now - startTimeChangedToGreen > 1000) {
            mBluePaint.shader = mFillBitmapShader
            invalidate()
            isBlue = true
        }
    }

    /**
     * Green while the test is found and neither bluriness nor brightness is being adjusted, else
     * blue.
     */
    fun update(findResult: DCFindResult, adjustingBluriness: Boolean, adjustingBrightness: Boolean) {
        // Because of blue()'s one-second hold, the fill can stay green for a while after this
        // condition fails.
        if (findResult.found && !adjustingBluriness && !adjustingBrightness) {
            green()
        } else {
            blue()
        }
    }

    companion object {

        /**
         * These are fractions of the view width. With a 1000 px view the frame is 470 px wide and
         * 880 px tall.
         */
        val ROI_SHARE_WIDTH = 0.47
        val ROI_SHARE_HEIGHT = 0.88
        val GRAY_AREA_WIDTH_PERCENTAGE = (52.0 / 62).toFloat()
        val INNER_ROI_UP_SHARE = 0.26
        val INNER_ROI_DOWN_SHARE = 0.20
    }
}
