/*
 * Draws smoothed finger trails on the view and reports each gesture to a script-side callback as
 * JSON strings, with state 1 for start, 2 for move and 3 for end, and a points map keyed "1" and
 * "2". A 150 ms timer on the first down decides between single-finger mode and two-finger mode;
 * the mode decides which points the move and end reports carry. setPointsMap replays such JSON
 * into the trail paths. setPoints shows two separate overlay curves that fade out on their own.
 * The trails share one paint, and a reused fade animator dims them and then clears the paths whose
 * finger is no longer down.
 */
package com.qn.plugins.ripple;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.AttributeSet;
import android.util.Log;
import android.view.MotionEvent;
import android.view.View;

import io.dcloud.feature.uniapp.bridge.UniJSCallback;

import java.util.Arrays;
import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class SmoothDrawingView extends View {

    /**
     * Gates the overlay curves in onDraw; it is cleared when the overlay fade ends, or when the
     * delayed fade start finds enable false.
     */
    public boolean canDraw = false;
    /**
     * When false, onTouchEvent hands events to the base View, so nothing is drawn or reported, and
     * the delayed overlay fade is skipped.
     */
    public boolean enable = true;
    /**
     * Written by DoubleTapListener on each first-finger down and read by the handler 150 ms later,
     * so a double tap suppresses only the single-finger start report.
     */
    private boolean isDouble;

    /**
     * Read only when a paint is created: by init for paint and by the first draw for paint1 and
     * paint2.
     */
    public int strokeWidth = 20;

    /**
     * One paint for every trail; clearAnimator animates its alpha, so all trails dim together,
     * including those of fingers still down.
     */
    private Paint paint;
    /**
     * Touch input indexes these by pointer id (0 or 1 only); setPointsMap indexes them by its
     * numeric key.
     */
    private Path[] paths;
    /**
     * Previous point of each path, used as the control point of that path's next quadratic
     * segment.
     */
    private float[] lastX;
    private float[] lastY;
    /**
     * Decides which paths survive the end of the fade: only those marked false are reset.
     */
    private boolean[] isTouching;
    private ValueAnimator clearAnimator;

    /**
     * Created lazily on the first overlay draw; until then they stay null, and setStrokeWidth and
     * the overlay fade skip them.
     */
    private Paint paint1;
    private Paint paint2;

    private final Path pointPath1 = new Path();
    private final Path pointPath2 = new Path();
    // The pending start and the running fade of the last setPoints, which a later call cancels.
    private Runnable pointsFade;
    private ValueAnimator pointsAnimator;

    /**
     * Pending start report, built across events as {"state":1,"points":{"1":{"x":..,"y":..}}},
     * where the key is pointer id + 1; both objects are replaced with fresh ones after each send.
     */
    private JSONObject downTotalMap = new JSONObject();
    private JSONObject downDataMap = new JSONObject();
    /**
     * 0 when idle, 1 in single-finger mode, 2 in two-finger mode.
     */
    private int fingerCount = 0;
    /**
     * False until the timer or a second down picks the mode; while false, no move or end is
     * reported.
     */
    private boolean modeSettled;

    /**
     * Fires 150 ms after the first finger goes down if no second finger followed and the first
     * was not lifted. It settles single-finger mode (modeSettled true, fingerCount 1) and reports
     * the stored start point as state 1. The report is skipped when that down was a double tap.
     */
    private final Handler handler = new Handler(Looper.getMainLooper()) {
        @Override
        public void handleMessage(Message msg) {
            super.handleMessage(msg);
            try {
                downTotalMap.put("state", 1);
                downTotalMap.put("points", downDataMap);
                Log.e("SmoothDrawingView", "downDataMap-handler--> " + downDataMap + " , isDouble = " + isDouble);
                if (!isDouble) {
                    if (uniJSonStateChangedCallback != null) {
                        uniJSonStateChangedCallback.invokeAndKeepAlive(downTotalMap.toString());
                    }
                }
                downDataMap = new JSONObject();
                downTotalMap = new JSONObject();
                modeSettled = true;
                fingerCount = 1;
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    };

    /**
     * Set by the first lift of a two-finger gesture; the second lift sends the end report holding
     * both points.
     */
    private boolean upWait;
    private JSONObject upTotalMap = new JSONObject();
    private JSONObject upDataMap = new JSONObject();
    /**
     * Pointer id of the down that armed the timer, or -1 between gestures; single-finger mode
     * reports only this pointer.
     */
    private int firstPointerId = -1;

    /**
     * Receives null on each double tap; the state callback receives the JSON reports. A null
     * callback means the event is simply not sent.
     */
    protected UniJSCallback uniJSDoubleCallback;
    protected UniJSCallback uniJSonStateChangedCallback;

    public SmoothDrawingView(Context context) {
        super(context);
        init();
    }

    public SmoothDrawingView(Context context, AttributeSet attrs) {
        super(context, attrs);
        init();
    }

    public SmoothDrawingView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init();
    }

    /**
     * Every constructor runs this to set up the trail paint, ten empty paths, the fade animator
     * and the double-tap listener.
     */
    private void init() {
        paint = new Paint();
        paint.setAntiAlias(true);
        paint.setColor(Color.RED);
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(strokeWidth);

        paths = new Path[10];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = new Path();
        }

        lastX = new float[10];
        lastY = new float[10];
        isTouching = new boolean[10];

        // 初始化渐变动画
        clearAnimator = ValueAnimator.ofFloat(1, 0);
        // Maps 1 to 0 over 500 ms onto alpha; for example, a value of 0.5 gives alpha 127.
        clearAnimator.setDuration(500);
        clearAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
            @Override
            public void onAnimationUpdate(ValueAnimator animation) {
                float value = (float) animation.getAnimatedValue();
                // 根据动画值调整画笔透明度
                paint.setAlpha((int) (value * 255));
                invalidate();
            }
        });
        clearAnimator.addListener(new AnimatorListenerAdapter() {
            // Per the Animator contract, cancelling a running fade also reaches this listener. A
            // new down therefore clears the idle trails and restores full alpha at once.
            @Override
            public void onAnimationEnd(Animator animation) {
                // 清空未在触摸中的轨迹
                for (int i = 0; i < paths.length; i++) {
                    if (!isTouching[i]) {
                        paths[i].reset();
                    }
                }
                paint.setAlpha(255);
                invalidate();
            }
        });

        // A View runs its OnTouchListener before onTouchEvent, so isDouble is already set when
        // onTouchEvent arms the 150 ms timer.
        setOnTouchListener(new DoubleTapListener());
    }

    /**
     * Only paints that already exist are changed. The strokeWidth field is left as is, so paint1
     * or paint2 created later still take the field's value.
     */
    public void setStrokeWidth(int strokeWidth) {
        if (paint != null) {
            paint.setStrokeWidth(strokeWidth);
        }
        if (paint1 != null) {
            paint1.setStrokeWidth(strokeWidth);
        }
        if (paint2 != null) {
            paint2.setStrokeWidth(strokeWidth);
        }
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        // 绘制每个指针的轨迹
        if (canDraw) {
            drawLine1(canvas);
            drawLine2(canvas);
        }
        for (Path path : paths) {
            canvas.drawPath(path, paint);
        }
    }

    /**
     * Replaces both overlay paths and shows them right away. After 200 ms they fade over 500 ms
     * and are then cleared. They are drawn only while canDraw is true, so the caller must set it.
     * A fade still pending or running from an earlier call is cancelled first.
     */
    public void setPoints(List<Point> points1, List<Point> points2) {
        // Drops a fade start still queued from an earlier call, so it cannot clear the new curves
        // after only 200 ms.
        removeCallbacks(pointsFade);
        // Cancelling a running fade runs its end listener, which resets both paths, restores alpha
        // and clears canDraw. The paths are rebuilt just below, but canDraw must be set true after
        // this call.
        if (pointsAnimator != null) {
            pointsAnimator.cancel();
        }
        updatePath1(points1);
        updatePath2(points2);

        invalidate(); // 触发重绘

        // The Runnable is kept in pointsFade so that the next call can remove it.
        postDelayed(pointsFade = new Runnable() {
            @Override
            public void run() {
                // When disabled, the overlay is hidden without a fade; its paths stay until the
                // next setPoints.
                if (!enable) {
                    canDraw = false;
                    return;
                }
                // 动画渐隐消失（0.5秒）
                ValueAnimator animator = ValueAnimator.ofFloat(1.0f, 0f);
                pointsAnimator = animator;
                animator.setDuration(500);
                animator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        float alpha = (float) animation.getAnimatedValue();
                        // The paints are null if the overlay was never drawn, because canDraw was
                        // false.
                        if (paint1 != null && paint2 != null) {
                            paint1.setAlpha((int) (alpha * 255));
                            paint2.setAlpha((int) (alpha * 255));
                            invalidate();
                        }
                    }
                });

                animator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        if (paint1 != null && paint2 != null) {
                            pointPath1.reset();
                            pointPath2.reset();
                            paint1.setAlpha(255);
                            paint2.setAlpha(255);
                            invalidate();
                        }
                        // Cleared even when the paints were null, so the overlay stays hidden
                        // until the caller sets it again.
                        canDraw = false;
                    }
                });
                animator.start();

            }
        }, 200);
    }

    /**
     * Builds paint1 on first use with the current strokeWidth field, then strokes pointPath1.
     */
    private void drawLine1(Canvas canvas) {
        if (paint1 == null) {
            paint1 = new Paint();
            paint1.setAntiAlias(true);
            paint1.setColor(Color.RED);
            paint1.setStyle(Paint.Style.STROKE);
            paint1.setStrokeWidth(strokeWidth);
        }
        canvas.drawPath(pointPath1, paint1);
    }

    /**
     * Smooths the points by using each interior point as a control point and ending each curve at
     * the midpoint to the next point. For example, (0,0),(10,0),(10,10) gives moveTo(0,0),
     * quadTo(10,0,10,5), then lineTo(10,10). Null or fewer than two points leave the path empty.
     */
    private void updatePath1(List<Point> directPoints) {
        pointPath1.reset();
        if (null == directPoints || directPoints.size() < 2) {
            return;
        }
        pointPath1.moveTo(directPoints.get(0).getX(), directPoints.get(0).getY());
        for (int i = 1; i < directPoints.size() - 1; i++) {
            // Integer division: x values of 3 and 4 give a midpoint x of 3.
            int midX = (directPoints.get(i).getX() + directPoints.get(i + 1).getX()) / 2;
            int midY = (directPoints.get(i).getY() + directPoints.get(i + 1).getY()) / 2;
            pointPath1.quadTo(directPoints.get(i).getX(), directPoints.get(i).getY(), midX, midY);
        }
        // With exactly two points the loop is skipped and the path is one straight line.
        pointPath1.lineTo(directPoints.get(directPoints.size() - 1).getX(), directPoints.get(directPoints.size() - 1).getY());
    }


    /**
     * Builds paint2 on first use, the same way as drawLine1, and strokes pointPath2.
     */
    private void drawLine2(Canvas canvas) {
        if (paint2 == null) {
            paint2 = new Paint();
            paint2.setAntiAlias(true);
            paint2.setColor(Color.RED);
            paint2.setStyle(Paint.Style.STROKE);
            paint2.setStrokeWidth(strokeWidth);
        }
        canvas.drawPath(pointPath2, paint2);
    }

    /**
     * Uses the same midpoint smoothing as updatePath1, for the second overlay curve.
     */
    private void updatePath2(List<Point> rotationPoints) {
        pointPath2.reset();
        if (null == rotationPoints || rotationPoints.size() < 2) {
            return;
        }
        pointPath2.moveTo(rotationPoints.get(0).getX(), rotationPoints.get(0).getY());
        for (int i = 1; i < rotationPoints.size() - 1; i++) {
            int midX = (rotationPoints.get(i).getX() + rotationPoints.get(i + 1).getX()) / 2;
            int midY = (rotationPoints.get(i).getY() + rotationPoints.get(i + 1).getY()) / 2;
            pointPath2.quadTo(rotationPoints.get(i).getX(), rotationPoints.get(i).getY(), midX, midY);
        }
        pointPath2.lineTo(rotationPoints.get(rotationPoints.size() - 1).getX(), rotationPoints.get(rotationPoints.size() - 1).getY());
    }

    /**
     * Replays a report in the same JSON shape the touch handler sends. State 1 starts strokes,
     * state 2 extends them with the same midpoint smoothing, and state 3 marks them lifted and
     * starts the fade. Any other state only triggers a redraw.
     */
    public void setPointsMap(String data) {
        try {
            JSONObject jsonObjectData = new JSONObject(data);
            int state = jsonObjectData.getInt("state");
            JSONObject jsonObjectPoints = jsonObjectData.getJSONObject("points");
            if (state == 1) {
                // Keys must run "1" to n without gaps. A missing key throws; the catch then ends
                // the call, skipping the remaining pointers and the invalidate.
                for (int pointerIndex = 1; pointerIndex <= jsonObjectPoints.length(); pointerIndex++) {
                    JSONObject pointer = jsonObjectPoints.getJSONObject(String.valueOf(pointerIndex));
                    // getInt truncates a fractional value, so 12.7 becomes 12.
                    float x = pointer.getInt("x");
                    float y = pointer.getInt("y");
                    // Stops a running fade before the new stroke begins, so its end cannot reset a
                    // path that is about to be drawn.
                    clearAnimator.cancel();
                    // Key n draws into paths[n]. The path is not reset, so the new stroke is
                    // appended to what remains there.
                    paths[pointerIndex].moveTo(x, y); // 起始点
                    lastX[pointerIndex] = x;
                    lastY[pointerIndex] = y;
                    isTouching[pointerIndex] = true;
                }
            } else if (state == 2) {
                for (int pointerIndex = 1; pointerIndex <= jsonObjectPoints.length(); pointerIndex++) {
                    JSONObject pointer = jsonObjectPoints.getJSONObject(String.valueOf(pointerIndex));
                    float x = pointer.getInt("x");
                    float y = pointer.getInt("y");
                    // 贝塞尔曲线平滑（以上一个点为控制点，上一个点与当前点的中点为终点）
                    paths[pointerIndex].quadTo(lastX[pointerIndex], lastY[pointerIndex],
                            (lastX[pointerIndex] + x) / 2,
                            (lastY[pointerIndex] + y) / 2);
                    lastX[pointerIndex] = x;
                    lastY[pointerIndex] = y;
                }
            } else if (state == 3) {
                for (int pointerIndex = 1; pointerIndex <= jsonObjectPoints.length(); pointerIndex++) {
                    JSONObject pointer = jsonObjectPoints.getJSONObject(String.valueOf(pointerIndex));
                    // State 3 reads doubles and casts them, which also truncates toward zero.
                    int x = (int) pointer.getDouble("x");
                    int y = (int) pointer.getDouble("y");
                    lastX[pointerIndex] = x;
                    lastY[pointerIndex] = y;
                    isTouching[pointerIndex] = false;
                }
                // A fade already running is not restarted by a repeated end report.
                if (!clearAnimator.isRunning()) {
                    // 开始渐变动画
                    clearAnimator.start();
                }
            }
            invalidate();
        } catch (JSONException e) {
            e.printStackTrace();
        }

    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!enable) {
            return super.onTouchEvent(event);
        }

        // actionIndex is meaningful only for down and up actions; the move branch walks every
        // pointer by itself.
        int actionIndex = event.getActionIndex();
        int pointerId = event.getPointerId(actionIndex);
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
            case MotionEvent.ACTION_POINTER_DOWN:
                // fingerCount counts downs until the mode is settled. The first down sets it to 1
                // and arms the 150 ms timer; a second down before the timer fires sets it to 2.
                // Once modeSettled is true, later downs leave fingerCount unchanged.
                if (fingerCount > 2) {
                    fingerCount = 0;
                }
                if (!modeSettled) {
                    fingerCount++;
                }
                if (!modeSettled && fingerCount == 1) {
                    handler.sendEmptyMessageDelayed(0, 150);
                }
                if (fingerCount == 2) {
                    modeSettled = true;
                    handler.removeMessages(0);
                }

                // Only pointer ids 0 and 1 are drawn and reported; a third finger is ignored here.
                if (pointerId < 2) {
                    clearAnimator.cancel();
                    // The path is not reset, so the stroke is appended and stays until a fade end
                    // resets this path.
                    paths[pointerId].moveTo(event.getX(actionIndex), event.getY(actionIndex)); // 起始点
                    lastX[pointerId] = event.getX(actionIndex);
                    lastY[pointerId] = event.getY(actionIndex);
                    isTouching[pointerId] = true;
                    // Only the down that armed the timer becomes the tracked first pointer.
                    if (!modeSettled && fingerCount == 1) {
                        firstPointerId = pointerId;
                    }
                    JSONObject pointMap = new JSONObject();
                    try {
                        pointMap.put("x", event.getX(actionIndex));
                        pointMap.put("y", event.getY(actionIndex));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    try {
                        // Pointer id 0 is stored under key "1", and pointer id 1 under key "2".
                        downDataMap.put("" + (pointerId + 1), pointMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    // The two-finger start report goes out at once with both points; the
                    // single-finger report is sent later by the handler.
                    if (modeSettled && fingerCount == 2) {
                        try {
                            downTotalMap.put("state", 1);
                            downTotalMap.put("points", downDataMap);
                            Log.e("SmoothDrawingView", "downTotalMap-new-> " + downTotalMap);
                            if (uniJSonStateChangedCallback != null) {
                                uniJSonStateChangedCallback.invokeAndKeepAlive(downTotalMap.toString());
                            }
                            downDataMap = new JSONObject();
                            downTotalMap = new JSONObject();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }
                break;
            case MotionEvent.ACTION_MOVE:
                // Each move report is built from scratch, and the pending down data is left
                // untouched.
                JSONObject moveTotalMap = new JSONObject();
                JSONObject moveDataMap = new JSONObject();
                // 实时绘制路径
                for (int i = 0; i < event.getPointerCount(); i++) {
                    int pointerId1 = event.getPointerId(i);
                    if (pointerId1 >= 2) {
                        continue;
                    }

                    // 贝塞尔曲线平滑（以上一个点为控制点，上一个点与当前点的中点为终点）
                    paths[pointerId1].quadTo(
                            lastX[pointerId1],
                            lastY[pointerId1],
                            (lastX[pointerId1] + event.getX(i)) / 2,
                            (lastY[pointerId1] + event.getY(i)) / 2
                    );
                    lastX[pointerId1] = event.getX(i);
                    lastY[pointerId1] = event.getY(i);
                    // In single-finger mode only the first finger's points are reported. In
                    // two-finger mode every tracked finger is added. Before the mode is settled
                    // (modeSettled false) no move is reported at all.
                    if (!modeSettled || fingerCount != 1 || firstPointerId != pointerId1) {
                        if (modeSettled && fingerCount == 2) {
                            JSONObject moveMap = new JSONObject();
                            try {
                                moveMap.put("x", event.getX(i));
                                moveMap.put("y", event.getY(i));
                                moveDataMap.put("" + (pointerId1 + 1), moveMap);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                        }
                        continue;
                    }
                    try {
                        JSONObject moveMap = new JSONObject();
                        moveMap.put("x", event.getX(i));
                        moveMap.put("y", event.getY(i));
                        moveDataMap.put("" + (pointerId1 + 1), moveMap);
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
                // Nothing is sent when the pointer count differs from the settled mode, as when a
                // second finger joins single-finger mode (2 vs 1) or after the first lift of
                // two-finger mode (1 vs 2). An empty points map is skipped too.
                if (modeSettled && event.getPointerCount() == fingerCount) {
                    try {
                        moveTotalMap.put("state", 2);
                        moveTotalMap.put("points", moveDataMap);
                    } catch (JSONException e) {
                        throw new RuntimeException(e);
                    }
                    Log.e("SmoothDrawingView", "moveTotalMap---> " + moveTotalMap);
                    if (uniJSonStateChangedCallback != null && moveTotalMap.keys().hasNext()) {
                        uniJSonStateChangedCallback.invokeAndKeepAlive(moveTotalMap.toString());
                    }
                }
                break;
            case MotionEvent.ACTION_CANCEL:
                // A parent took over the gesture, so no finger is touching any more. Marking a
                // two-finger gesture's first lift as seen lets the lift below end any gesture.
                Arrays.fill(isTouching, false);
                upWait = modeSettled && fingerCount == 2;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_POINTER_UP:
                // Lifts of pointer ids of 2 or more skip all bookkeeping, but they still start the
                // fade below.
                if (pointerId < 2) {
                    lastX[pointerId] = event.getX(actionIndex);
                    lastY[pointerId] = event.getY(actionIndex);
                    isTouching[pointerId] = false;

                    // A lift of the tracked finger in single-finger mode sends the end report and
                    // returns every gesture field to its idle value.
                    if (modeSettled && fingerCount == 1 && firstPointerId == pointerId) {
                        try {
                            JSONObject pointMap = new JSONObject();
                            pointMap.put("x", event.getX(actionIndex));
                            pointMap.put("y", event.getY(actionIndex));
                            upDataMap.put("" + (pointerId + 1), pointMap);
                            upTotalMap.put("state", 3);
                            upTotalMap.put("points", upDataMap);
                            Log.e("SmoothDrawingView", "upDataMap--1-> " + upTotalMap);
                            if (uniJSonStateChangedCallback != null) {
                                uniJSonStateChangedCallback.invokeAndKeepAlive(upTotalMap.toString());
                            }
                            upDataMap = new JSONObject();
                            upTotalMap = new JSONObject();
                            // A second finger's down point, never reported in this mode, is dropped.
                            downDataMap = new JSONObject();
                            upWait = false;
                            firstPointerId = -1;
                            fingerCount = 0;
                            modeSettled = false;
                            handler.removeMessages(0);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    } else if (modeSettled && fingerCount == 2) {
                        try {
                            JSONObject pointMap = new JSONObject();
                            pointMap.put("x", event.getX(actionIndex));
                            pointMap.put("y", event.getY(actionIndex));
                            upDataMap.put("" + (pointerId + 1), pointMap);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        if (!upWait) {
                            upWait = true;
                        } else {
                            try {
                                upTotalMap.put("state", 3);
                                upTotalMap.put("points", upDataMap);
                            } catch (JSONException e) {
                                throw new RuntimeException(e);
                            }
                            Log.e("SmoothDrawingView", "upTotalMap---> " + upTotalMap);
                            if (uniJSonStateChangedCallback != null) {
                                uniJSonStateChangedCallback.invokeAndKeepAlive(upTotalMap.toString());
                            }
                            upDataMap = new JSONObject();
                            upTotalMap = new JSONObject();
                            upWait = false;
                            firstPointerId = -1;
                            fingerCount = 0;
                            modeSettled = false;
                            handler.removeMessages(0);
                        }
                    } else if (!modeSettled && firstPointerId == pointerId) {
                        // Lifted before the 150 ms timer settled the mode: the timer is dropped
                        // and the tap is not reported.
                        firstPointerId = -1;
                        fingerCount = 0;
                        handler.removeMessages(0);
                    }
                }
                // 开始渐变动画
                if (!clearAnimator.isRunning()) {
                    clearAnimator.start();
                }
                break;
        }
        invalidate();
        return true;
    }

    /**
     * Integer coordinates for setPoints, which is why the overlay midpoints are computed by
     * integer division.
     */
    public static class Point {
        int x;
        int y;

        public Point(int x, int y) {
            this.x = x;
            this.y = y;
        }

        public int getX() {
            return x;
        }

        public int getY() {
            return y;
        }
    }

    /**
     * Detects two first-finger downs less than 300 ms apart, for example at 1000 ms and 1250 ms
     * (250 < 300). It calls the double callback on the second down.
     */
    private class DoubleTapListener implements OnTouchListener {
        /**
         * Wall-clock time of the previous first-finger down, so each down is compared only with
         * the one before it.
         */
        private long lastClickTime = 0;
        private static final long DOUBLE_CLICK_TIME_DELTA = 300; // 双击间隔阈值

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            // getAction() equals ACTION_DOWN only for the first finger, so a second finger's down
            // neither counts as a tap nor resets isDouble.
            if (event.getAction() == MotionEvent.ACTION_DOWN) {
                isDouble = false;
                long clickTime = System.currentTimeMillis();
                if (clickTime - lastClickTime < DOUBLE_CLICK_TIME_DELTA) {
                    Log.e("SmoothDrawingView", "double click");
                    isDouble = true;
                    if (uniJSDoubleCallback != null) {
                        uniJSDoubleCallback.invokeAndKeepAlive(null);
                    }
                }
                lastClickTime = clickTime;
            }
            return false; // 继续传递事件给其他监听器
        }
    }
}
