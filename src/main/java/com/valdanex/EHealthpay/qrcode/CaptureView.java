/*
 * Draws the overlay for the QR scanning screen: a square frame sized from the screen resolution in
 * CameraScreen, marked by four corner brackets in different colours. Every constructor calls
 * initView, which creates frameRect and then fills it through computeFrame, so
 * CameraScreen.screenResolution must be set before the view is built. onDraw paints the corners,
 * measures elapsed time against a two-second cycle, and calls invalidate so the view keeps
 * redrawing. getFrameRect exposes the frame, inset by half the stroke.
 */
package com.valdanex.EHealthpay.qrcode;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.View;

import com.valdanex.EHealthpay.R;
import com.valdanex.EHealthpay.qrcode.camera.CameraScreen;

public class CaptureView extends View {
    private Rect frameRect; // 扫描的框图
    private static final int SCAN_PERIOD = 2000; // 扫描线移动周期
    private Context context; // 上下文
    private int frameWidth; // 屏幕宽度
    private int frameHeight; // 屏幕高度
    private int frameSize; // 扫描框大小
    private Paint paint; // 画笔
    private long startTime = -1; // 扫描线移动开始时间
    private int cornerLength; // 扫描框角落的边长
    private int extraCount = 100;
    private int strokeWidth = 10; // 扫描框的宽度
    private int extraX;
    private int extraY;

    public CaptureView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        initView(context);
    }

    public CaptureView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initView(context);
    }

    public CaptureView(Context context) {
        super(context);
        initView(context);
    }

    /**
     * Frame side is 90% of the screen width and is centred on both axes, with corner arms one
     * third of the side. Example for 1080x1920: frameSize 972, margins 54 and 474, cornerLength
     * 324, and frameRect left 59, right 1021, top 479, bottom 1441 after the 5-pixel half-stroke
     * inset.
     */
    private void computeFrame() {
        frameWidth = CameraScreen.screenResolution.x;
        frameHeight = CameraScreen.screenResolution.y;
        // Based on width only, so the frame fits vertically only while the height is at least 90%
        // of the width.
        frameSize = (int) (frameWidth * 0.9);
        cornerLength = frameSize / 3;
        // The half-stroke inset puts the rect edges on the inner edge of the corner strokes.
        frameRect.left = (frameWidth - frameSize) / 2 + strokeWidth / 2;
        frameRect.right = frameWidth - (frameWidth - frameSize) / 2 - strokeWidth / 2;
        frameRect.top = (frameHeight - frameSize) / 2 + strokeWidth / 2;
        frameRect.bottom = frameHeight - (frameHeight - frameSize) / 2 - strokeWidth / 2;
        paint = new Paint();
        paint.setStrokeWidth(strokeWidth);
        paint.setAntiAlias(true);
        paint.setStyle(Paint.Style.STROKE);
    }

    public void initView(Context context) {
        this.context = context;
        frameRect = new Rect();
        computeFrame();
    }

    /**
     * Returns the same Rect instance the view holds, so a caller that changes it also changes the
     * frame.
     */
    public Rect getFrameRect() {
        return frameRect;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        // Each corner takes two lines in its own colour: top-left blue, bottom-left orange_plus,
        // top-right green, bottom-right red.
        paint.setColor(getResources().getColor(R.color.blue));
        canvas.drawLine((frameWidth - frameSize) / 2, (frameHeight - frameSize) / 2, (frameWidth - frameSize) / 2, (frameHeight - frameSize) / 2 + cornerLength, paint);
        // Horizontal arms start half a stroke beyond the vertical arm, which fills the gap at the
        // join so the corner looks square.
        canvas.drawLine((frameWidth - frameSize) / 2 - strokeWidth / 2, (frameHeight - frameSize) / 2, (frameWidth - frameSize) / 2 + cornerLength, (frameHeight - frameSize) / 2, paint);
        paint.setColor(getResources().getColor(R.color.orange_plus));
        canvas.drawLine((frameWidth - frameSize) / 2, frameHeight - (frameHeight - frameSize) / 2, (frameWidth - frameSize) / 2, frameHeight - (frameHeight - frameSize) / 2 - cornerLength, paint);
        canvas.drawLine((frameWidth - frameSize) / 2 - strokeWidth / 2, frameHeight - (frameHeight - frameSize) / 2, (frameWidth - frameSize) / 2 + cornerLength, frameHeight - (frameHeight - frameSize) / 2, paint);
        paint.setColor(Color.GREEN);
        // The right-hand arms mirror the left ones, so they extend half a stroke outward to the
        // right.
        canvas.drawLine(frameWidth - (frameWidth - frameSize) / 2 + strokeWidth / 2, (frameHeight - frameSize) / 2, frameWidth - (frameWidth - frameSize) / 2 - cornerLength, (frameHeight - frameSize) / 2, paint);
        canvas.drawLine(frameWidth - (frameWidth - frameSize) / 2, (frameHeight - frameSize) / 2, frameWidth - (frameWidth - frameSize) / 2, (frameHeight - frameSize) / 2 + cornerLength, paint);
        paint.setColor(Color.RED);
        canvas.drawLine(frameWidth - (frameWidth - frameSize) / 2, frameHeight - (frameHeight - frameSize) / 2, frameWidth - (frameWidth - frameSize) / 2, frameHeight - (frameHeight - frameSize) / 2 - cornerLength, paint);
        canvas.drawLine(frameWidth - (frameWidth - frameSize) / 2 + strokeWidth / 2, frameHeight - (frameHeight - frameSize) / 2, frameWidth - (frameWidth - frameSize) / 2 - cornerLength, frameHeight - (frameHeight - frameSize) / 2, paint);
        super.onDraw(canvas);
        long now = System.currentTimeMillis();
        if (startTime < 0) {
            startTime = now;
        }
        // Time since the first draw, taken modulo SCAN_PERIOD, so it runs from 0 to 1999. For
        // example, 2700 ms after the start gives 700, which falls inside the first-half branch.
        int a = (int) ((now - startTime) % SCAN_PERIOD);
        if (a >= 0 && a <= (SCAN_PERIOD / 2)) {
            canvas.save();
            canvas.clipRect(frameRect);
            canvas.restore();
        }
        // Requesting a redraw from inside onDraw makes the view draw again on every frame while it
        // is shown.
        invalidate();
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        super.onMeasure(widthMeasureSpec, heightMeasureSpec);
        getMeasuredWidth();
        getMeasuredHeight();
    }
}
