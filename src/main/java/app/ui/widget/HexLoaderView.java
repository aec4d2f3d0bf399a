/*
 * Draws a looping hexagon loader: a fixed hexagon background plus six four-cornered faces in three
 * pairs. Each pair grows upward from flat while its three moving corners slide to their targets,
 * and the next pair starts once the previous one has arrived. All coordinates are fractions of the
 * view's width and height. onDraw both advances this state and paints it, then calls
 * postInvalidate, so it runs frame after frame. 500 ms after the last pair finishes,
 * restartAnimation returns the clock, flags, positions and paths to their starting state.
 */
package app.ui.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.SystemClock;
import android.util.AttributeSet;
import android.view.View;

public class HexLoaderView extends View {
    public static final long ANIMATION_DURATION = 2000L;
    /**
     * Fill colours as ARGB ints: COLOR_1 paints the background hexagon and the others paint faces
     * 2 to 7.
     */
    public static final int COLOR_1 = -2495807;
    public static final int COLOR_2 = -9523644;
    public static final int COLOR_3 = -10969788;
    public static final int COLOR_4 = -8407742;
    public static final int COLOR_5 = -9523644;
    public static final int COLOR_6 = -7814833;
    public static final int COLOR_7 = -9915579;
    public static final float HALF = 0.5f;
    /**
     * Side x positions of the background hexagon; the two sides are 0.86602 of the width apart,
     * centred on HALF.
     */
    public static final float HEX_SIDE_X_RATIO = 0.93301f;
    public static final float HEX_SIDE_X_RATIO_2 = 0.93301f;
    public static final float HALF_Y = 0.5f;
    public static final float HEX_SIDE_X_INSET = 0.06699f;
    public static final float HEX_SIDE_X_INSET_2 = 0.06699f;
    public static final float ZERO = 0.0f;
    public static final float QUARTER = 0.25f;
    public static final float THREE_QUARTER = 0.75f;
    public static final float FULL = 1.0f;
    public static final float THREE_QUARTER_2 = 0.75f;
    public static final float QUARTER_2 = 0.25f;

    /**
     * Fixed x fractions of the width: startX1 and endX1 place the first pair's outer edges, sideX1
     * and sideX3 the second pair's, topX1 and topX3 the third pair's, and midX2 or midX3 the
     * shared centre line.
     */
    public final float startX1 = 0.17777f;
    public final float startX2 = 0.17777f;
    public final float midX1 = 0.5f;
    public final float endX1 = 0.82223f;
    public final float endX2 = 0.82223f;
    public final float sideX1 = 0.23485f;
    public final float sideX2 = 0.23485f;
    public final float midX2 = 0.5f;
    public final float sideX3 = 0.76515f;
    public final float sideX4 = 0.76515f;
    public final float topX1 = 0.28641f;
    public final float topX2 = 0.28641f;
    public final float midX3 = 0.5f;
    public final float topX3 = 0.71359f;
    public final float topX4 = 0.71359f;
    /**
     * Fixed y fractions of the height. baseY1, upperLeftY and lowerBaseY, with baseY2, upperBaseY2
     * and lowerBaseY2 on the right, are the outer lower corners each pair grows up from.
     */
    public final float baseY1 = 0.81393f;
    public final float baseY2 = 0.81393f;
    public final float leftMidY = 0.56386f;
    public final float fullY = 1.0f;
    public final float quarterY = 0.75f;
    public final float baseY3 = 0.81393f;
    public final float baseY4 = 0.81393f;
    public final float rightMidY = 0.56386f;
    public final float upperBaseY = 0.59687f;
    public final float upperLeftY = 0.59687f;
    public final float upperLeftYAlt = 0.36198f;
    public final float midUpperY2 = 0.75f;
    public final float upperMidY = 0.50924f;
    public final float upperRightY = 0.59687f;
    public final float upperBaseY2 = 0.59687f;
    public final float upperRightYAlt = 0.36198f;
    public final float lowerBaseY = 0.39605f;
    public final float lowerLeftY = 0.39605f;
    public final float lowerMidY = 0.2487f;
    public final float lowerMidY2 = 0.50924f;
    public final float lowerTinyY = 0.12476f;
    public final float lowerRightY = 0.39605f;
    public final float lowerBaseY2 = 0.39605f;
    public final float lowerRightYAlt = 0.2487f;

    public Paint paintFace1;
    public Paint paintFace2;
    public Paint paintFace3;
    public Paint paintFace5;
    public Paint paintFace6;
    public Paint paintFace7;

    public Paint paintFace4;

    public Path pathFace1;
    public Path pathFace2;
    public Path pathFace3;
    public Path pathFace4;
    public Path pathFace5;
    public Path pathFace6;
    public Path pathFace7;

    /**
     * Timestamp of the current frame, kept so that the start-time update and the restart check in
     * onDraw use the same reading.
     */
    public long currentTime;
    /**
     * Stage flags, set in the order top, middle, bottom; animationFinished is set and cleared
     * together with bottomFinished.
     */
    public boolean animationFinished = false;
    public boolean middleFinished = false;
    public boolean bottomFinished = false;
    public boolean topFinished = false;
    /**
     * Moving corners, as height fractions. Each starts equal to the fixed corner or centre point
     * below it, so every face begins with zero height. They only ever move toward smaller y, which
     * is higher on screen.
     */
    public float leftTopY = 0.81393f;
    public float rightTopY = 0.81393f;
    public float leftUpperY = 0.59687f;
    public float midUpperY = 0.75f;
    public float rightUpperY = 0.59687f;
    public float middleY = 1.0f;
    public float lowerLeftYCur = 0.39605f;
    public float lowerMidYCur = 0.50924f;
    public float lowerRightYCur = 0.39605f;
    /**
     * -1 until the first draw reads the view size; after that the first values are kept, even if
     * the view is later resized.
     */
    public int viewWidth = -1;
    public int viewHeight = -1;
    /**
     * Reference time for the next step. It is set at construction and at restart, then moved to
     * each frame's time while the animation runs, so each step uses the time since the previous
     * frame.
     */
    public long startTime;

    public HexLoaderView(final Context context) {
        super(context);
        this.initPaints();
    }

    public HexLoaderView(final Context context, final AttributeSet attrs) {
        super(context, attrs);
        this.initPaints();
    }

    public HexLoaderView(final Context context, final AttributeSet attrs, final int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        this.initPaints();
    }

    /**
     * Creates one antialiased fill paint and one empty path per face and starts the clock. If the
     * first draw comes more than 500 ms later, all three stages complete on that draw.
     */
    private void initPaints() {
        this.paintFace1 = new Paint();
        this.paintFace2 = new Paint();
        this.paintFace3 = new Paint();
        this.paintFace4 = new Paint();
        this.paintFace5 = new Paint();
        this.paintFace6 = new Paint();
        this.paintFace7 = new Paint();
        this.pathFace1 = new Path();
        this.pathFace2 = new Path();
        this.pathFace3 = new Path();
        this.pathFace4 = new Path();
        this.pathFace5 = new Path();
        this.pathFace6 = new Path();
        this.pathFace7 = new Path();
        this.paintFace1.setColor(COLOR_1);
        this.paintFace2.setColor(COLOR_2);
        this.paintFace3.setColor(COLOR_3);
        this.paintFace4.setColor(COLOR_4);
        this.paintFace5.setColor(COLOR_5);
        this.paintFace6.setColor(COLOR_6);
        this.paintFace7.setColor(COLOR_7);
        this.paintFace1.setStyle(Paint.Style.FILL);
        this.paintFace1.setAntiAlias(true);
        this.paintFace2.setStyle(Paint.Style.FILL);
        this.paintFace2.setAntiAlias(true);
        this.paintFace3.setStyle(Paint.Style.FILL);
        this.paintFace3.setAntiAlias(true);
        this.paintFace4.setStyle(Paint.Style.FILL);
        this.paintFace4.setAntiAlias(true);
        this.paintFace5.setStyle(Paint.Style.FILL);
        this.paintFace5.setAntiAlias(true);
        this.paintFace6.setStyle(Paint.Style.FILL);
        this.paintFace6.setAntiAlias(true);
        this.paintFace7.setStyle(Paint.Style.FILL);
        this.paintFace7.setAntiAlias(true);
        this.startTime = SystemClock.elapsedRealtime();
    }

    /**
     * Returns to the first stage: the clock, flags, paths and moving corners are all reset, so the
     * next draw starts again from flat faces.
     */
    public void restartAnimation() {
        this.startTime = SystemClock.elapsedRealtime();
        this.topFinished = false;
        this.middleFinished = false;
        this.bottomFinished = false;
        this.animationFinished = false;
        this.pathFace1.reset();
        this.pathFace2.reset();
        this.pathFace3.reset();
        this.pathFace4.reset();
        this.pathFace5.reset();
        this.pathFace6.reset();
        this.pathFace7.reset();
        this.resetAnimationValues();
    }

    /**
     * Puts each moving corner back to the value it is declared with.
     */
    public void resetAnimationValues() {
        this.leftTopY = 0.81393f;
        this.middleY = 1.0f;
        this.rightTopY = 0.81393f;
        this.leftUpperY = 0.59687f;
        this.midUpperY = 0.75f;
        this.rightUpperY = 0.59687f;
        this.lowerLeftYCur = 0.39605f;
        this.lowerMidYCur = 0.50924f;
        this.lowerRightYCur = 0.39605f;
    }

    @Override
    public void onDraw(final Canvas canvas) {
        super.onDraw(canvas);
        if (this.viewWidth == -1 || this.viewHeight == -1) {
            this.viewWidth = this.getWidth();
            this.viewHeight = this.getHeight();
        }

        // Hexagon background
        this.pathFace1.moveTo(this.viewWidth * HALF, this.viewHeight * ZERO);
        // On a 200 by 200 view the six corners are (100,0), (186.6,50), (186.6,150), (100,200),
        // (13.4,150) and (13.4,50).
        this.pathFace1.lineTo(this.viewWidth * HEX_SIDE_X_RATIO, this.viewHeight * QUARTER);
        this.pathFace1.lineTo(this.viewWidth * HEX_SIDE_X_RATIO, this.viewHeight * THREE_QUARTER);
        this.pathFace1.lineTo(this.viewWidth * HALF, this.viewHeight * FULL);
        this.pathFace1.lineTo(this.viewWidth * HEX_SIDE_X_INSET, this.viewHeight * THREE_QUARTER);
        this.pathFace1.lineTo(this.viewWidth * HEX_SIDE_X_INSET, this.viewHeight * QUARTER);
        this.pathFace1.close();
        canvas.drawPath(this.pathFace1, this.paintFace1);

        // Animation timing
        long currentTime = SystemClock.elapsedRealtime();
        this.currentTime = currentTime;

        // First stage (left, middle, right)
        if (!this.topFinished) {
            // Each corner drops by its rate times the elapsed ms, divided by 500. The rate equals
            // the corner's full travel, so a stage takes about 500 ms of frames. For example,
            // leftTopY travels 0.25007 from 0.81393 to 0.56386 and falls by 0.00800 in a 16 ms
            // frame.
            if (this.leftTopY > 0.56386f) {
                this.leftTopY = this.leftTopY - (currentTime - this.startTime) * 0.25006998f / 500.0f;
                // Clamping assigns the exact target literal, which lets the float == test below
                // succeed; a clamp and a test using different literals would leave the stage
                // unfinished forever.
                if (this.leftTopY < 0.56386f) this.leftTopY = 0.56386f;
            }
            if (this.middleY > 0.75f) {
                this.middleY = this.middleY - (currentTime - this.startTime) * 0.25f / 500.0f;
                if (this.middleY < 0.75f) this.middleY = 0.75f;
            }
            if (this.rightTopY > 0.56386f) {
                this.rightTopY = this.rightTopY - (currentTime - this.startTime) * 0.25006998f / 500.0f;
                if (this.rightTopY < 0.56386f) this.rightTopY = 0.56386f;
            }
            if (this.leftTopY == 0.56386f && this.middleY == 0.75f && this.rightTopY == 0.56386f) {
                this.topFinished = true;
            }
        }

        // Second stage
        if (this.topFinished && !this.middleFinished) {
            // Runs in the same frame the first stage finishes, with the same elapsed time. The
            // rates again equal the travels: 0.59687 to 0.36198, and 0.75 to 0.50924.
            if (this.leftUpperY > 0.36198f) {
                this.leftUpperY = this.leftUpperY - (currentTime - this.startTime) * 0.23489001f / 500.0f;
                if (this.leftUpperY < 0.36198f) this.leftUpperY = 0.36198f;
            }
            if (this.midUpperY > 0.50924f) {
                this.midUpperY = this.midUpperY - (currentTime - this.startTime) * 0.24076003f / 500.0f;
                if (this.midUpperY < 0.50924f) this.midUpperY = 0.50924f;
            }
            if (this.rightUpperY > 0.36198f) {
                this.rightUpperY = this.rightUpperY - (currentTime - this.startTime) * 0.23489001f / 500.0f;
                if (this.rightUpperY < 0.36198f) this.rightUpperY = 0.36198f;
            }
            if (this.leftUpperY == 0.36198f && this.midUpperY == 0.50924f && this.rightUpperY == 0.36198f) {
                this.middleFinished = true;
            }
        }

        // Third stage
        if (this.topFinished && this.middleFinished && !this.bottomFinished) {
            // In the third stage the sides travel from 0.39605 to 0.2487 and the centre from
            // 0.50924 to 0.12476 (0.38448), so the centre moves more than twice as fast.
            if (this.lowerLeftYCur > 0.2487f) {
                this.lowerLeftYCur = this.lowerLeftYCur - (currentTime - this.startTime) * 0.14735001f / 500.0f;
                if (this.lowerLeftYCur < 0.2487f) this.lowerLeftYCur = 0.2487f;
            }
            if (this.lowerMidYCur > 0.12476f) {
                this.lowerMidYCur = this.lowerMidYCur - (currentTime - this.startTime) * 0.38447997f / 500.0f;
                if (this.lowerMidYCur < 0.12476f) this.lowerMidYCur = 0.12476f;
            }
            if (this.lowerRightYCur > 0.2487f) {
                this.lowerRightYCur = this.lowerRightYCur - (currentTime - this.startTime) * 0.14735001f / 500.0f;
                if (this.lowerRightYCur < 0.2487f) this.lowerRightYCur = 0.2487f;
            }
            if (this.lowerLeftYCur == 0.2487f && this.lowerMidYCur == 0.12476f && this.lowerRightYCur == 0.2487f) {
                // Finishing the last stage also marks the whole animation finished, which freezes
                // startTime and starts the pause.
                this.bottomFinished = true;
                this.animationFinished = true;
            }
        }

        // Draw hexagon faces
        if (!this.bottomFinished || this.animationFinished) {
            // Face 2
            this.pathFace2.moveTo(this.viewWidth * this.startX1, this.viewHeight * this.baseY1);
            // Face 2 spans the left column (startX1) and the centre line: its left edge runs from
            // baseY1 up to leftTopY, and its centre edge from fullY up to middleY.
            this.pathFace2.lineTo(this.viewWidth * this.startX1, this.leftTopY * this.viewHeight);
            this.pathFace2.lineTo(this.viewWidth * this.midX2, this.middleY * this.viewHeight);
            this.pathFace2.lineTo(this.viewWidth * this.midX3, this.viewHeight * this.fullY);
            this.pathFace2.close();
            canvas.drawPath(this.pathFace2, this.paintFace2);

            // Face 3
            this.pathFace3.moveTo(this.viewWidth * this.midX2, this.middleY * this.viewHeight);
            // Face 3 mirrors face 2 on the right column endX1 and shares its centre edge.
            this.pathFace3.lineTo(this.viewWidth * this.endX1, this.rightTopY * this.viewHeight);
            this.pathFace3.lineTo(this.viewWidth * this.endX1, this.viewHeight * this.baseY2);
            this.pathFace3.lineTo(this.viewWidth * this.midX2, this.viewHeight * this.fullY);
            this.pathFace3.close();
            canvas.drawPath(this.pathFace3, this.paintFace3);

            // The second pair appears only after the first has arrived. Its centre edge sits on
            // middleY, by then 0.75, and grows up to midUpperY.
            if (this.topFinished) {
                // Face 4
                this.pathFace4.moveTo(this.viewWidth * this.sideX1, this.viewHeight * this.upperLeftY);
                this.pathFace4.lineTo(this.viewWidth * this.sideX1, this.leftUpperY * this.viewHeight);
                this.pathFace4.lineTo(this.viewWidth * this.midX2, this.midUpperY * this.viewHeight);
                this.pathFace4.lineTo(this.viewWidth * this.midX3, this.middleY * this.viewHeight);
                this.pathFace4.close();
                canvas.drawPath(this.pathFace4, this.paintFace4);

                // Face 5
                this.pathFace5.moveTo(this.viewWidth * this.midX3, this.midUpperY * this.viewHeight);
                this.pathFace5.lineTo(this.viewWidth * this.sideX3, this.rightUpperY * this.viewHeight);
                this.pathFace5.lineTo(this.viewWidth * this.sideX4, this.viewHeight * this.upperBaseY2);
                this.pathFace5.lineTo(this.viewWidth * this.midX2, this.middleY * this.viewHeight);
                this.pathFace5.close();
                canvas.drawPath(this.pathFace5, this.paintFace5);
            }

            // The third pair sits on midUpperY, by then 0.50924. It grows up to lowerMidYCur at
            // the centre and to lowerLeftYCur and lowerRightYCur at topX1 and topX3.
            if (this.topFinished && this.middleFinished) {
                // Face 6
                this.pathFace6.moveTo(this.viewWidth * this.topX1, this.viewHeight * this.lowerBaseY);
                this.pathFace6.lineTo(this.viewWidth * this.topX2, this.lowerLeftYCur * this.viewHeight);
                this.pathFace6.lineTo(this.viewWidth * this.midX3, this.lowerMidYCur * this.viewHeight);
                this.pathFace6.lineTo(this.viewWidth * this.midX3, this.midUpperY * this.viewHeight);
                this.pathFace6.close();
                canvas.drawPath(this.pathFace6, this.paintFace6);

                // Face 7
                this.pathFace7.moveTo(this.viewWidth * this.midX3, this.lowerMidYCur * this.viewHeight);
                this.pathFace7.lineTo(this.viewWidth * this.topX3, this.lowerRightYCur * this.viewHeight);
                this.pathFace7.lineTo(this.viewWidth * this.topX4, this.viewHeight * this.lowerBaseY2);
                this.pathFace7.lineTo(this.viewWidth * this.midX2, this.midUpperY * this.viewHeight);
                this.pathFace7.close();
                canvas.drawPath(this.pathFace7, this.paintFace7);
            }

            // While the animation runs, the clock follows each frame. Once finished, it stays at
            // the previous frame's time, so the check below measures the pause.
            if (!this.animationFinished) {
                this.startTime = this.currentTime;
            }
        }

        // Restart the animation 500 ms after it has finished
        if (this.animationFinished && this.currentTime - this.startTime >= 500L) {
            // Three stages of about 500 ms each plus this pause make one loop of roughly 2000 ms.
            this.restartAnimation();
        }

        // Requests another draw every time, so the view keeps animating and restarting for as long
        // as it is drawn.
        this.postInvalidate();
    }
}
