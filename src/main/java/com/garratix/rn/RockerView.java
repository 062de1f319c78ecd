/*
 * Turns touches into a knob position kept inside the base circle, and into direction events.
 * onTouchEvent starts and ends each gesture. moveRocker clamps the knob and redraws, and
 * callDirection maps the angle to one of four directions and reports only changes. onSizeChanged
 * sets the centre and base radius that every calculation uses. Direction events fire only after
 * setOnShakeListener is given DIRECTION_4_ROTATE_45.
 */
package com.garratix.rn;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

/**
 * 摇杆控件：画底盘圆(areaBackground)和摇杆圆(rockerBackground，半径 rockerRadius)，两者可为颜色或图片。
 * 按下回调 onShakeStart；拖动时按摇杆相对中心的角度判断方向，方向变化时回调 onShakeDirection；
 * 抬起回调 onShakeFinish，摇杆回到中心。控件 disabled 时不响应触摸。
 */
public class RockerView extends View {
    /**
     * In pixels; used when the layout sets no rockerRadius.
     */
    private static final int DEFAULT_ROCKER_RADIUS = 50;

    private final Paint mAreaPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint mRockerPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    //非纯色背景(图片)时使用，纯色时用画笔画圆
    private final Drawable mAreaDrawable;
    private final Drawable mRockerDrawable;
    private final int mRockerRadius;
    /**
     * Half the smaller side, which gives the largest circle that fits; it stays zero until the
     * first onSizeChanged.
     */
    private int mAreaRadius;
    private final Point mCenterPoint = new Point();
    private final Point mRockerPosition = new Point();

    private OnShakeListener mOnShakeListener;
    private DirectionMode mDirectionMode;
    //本次拖动最近一次回调的方向
    private Direction lastDirection;

    public RockerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.RockerView);
        mAreaDrawable = typedArray.getDrawable(R.styleable.RockerView_areaBackground);
        mRockerDrawable = typedArray.getDrawable(R.styleable.RockerView_rockerBackground);
        mRockerRadius = typedArray.getDimensionPixelSize(R.styleable.RockerView_rockerRadius, DEFAULT_ROCKER_RADIUS);
        typedArray.recycle();
        // A colour background gives the paint its colour. For an image or a missing attribute the
        // paint gets light grey (dark grey for the knob), and drawCircle uses that paint only when
        // there is no drawable at all.
        mAreaPaint.setColor(mAreaDrawable instanceof ColorDrawable ? ((ColorDrawable) mAreaDrawable).getColor() : Color.LTGRAY);
        mRockerPaint.setColor(mRockerDrawable instanceof ColorDrawable ? ((ColorDrawable) mRockerDrawable).getColor() : Color.DKGRAY);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        mCenterPoint.set(w / 2, h / 2);
        mAreaRadius = Math.min(w, h) / 2;
        // A resize puts the knob back at the centre, dropping the offset of any drag in progress.
        mRockerPosition.set(mCenterPoint.x, mCenterPoint.y);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        drawCircle(canvas, mAreaDrawable, mAreaPaint, mCenterPoint.x, mCenterPoint.y, mAreaRadius);
        drawCircle(canvas, mRockerDrawable, mRockerPaint, mRockerPosition.x, mRockerPosition.y, mRockerRadius);
    }

    private void drawCircle(Canvas canvas, Drawable drawable, Paint paint, int cx, int cy, int radius) {
        if (drawable == null || drawable instanceof ColorDrawable) {
            canvas.drawCircle(cx, cy, radius, paint);
        } else {
            // The image fills the circle's bounding square; nothing clips it to a round shape.
            drawable.setBounds(cx - radius, cy - radius, cx + radius, cy + radius);
            drawable.draw(canvas);
        }
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (!isEnabled()) {
            // Returning false on the down event means the rest of this gesture is not delivered
            // here either.
            return false;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                // Cleared so that the first direction of each drag is reported, even when it
                // matches the last direction of the previous drag.
                lastDirection = null;
                if (mOnShakeListener != null) {
                    mOnShakeListener.onShakeStart();
                }
                // The knob jumps to the finger on touch down, so a press away from the centre
                // reports a direction at once.
                moveRocker(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_MOVE:
                moveRocker(event.getX(), event.getY());
                break;
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                if (mOnShakeListener != null) {
                    mOnShakeListener.onShakeFinish();
                }
                //摇杆回到中心
                mRockerPosition.set(mCenterPoint.x, mCenterPoint.y);
                invalidate();
                break;
        }
        return true;
    }

    private void moveRocker(float x, float y) {
        float dx = x - mCenterPoint.x;
        float dy = y - mCenterPoint.y;
        double distance = Math.sqrt(dx * dx + dy * dy);
        // 摇杆圆心最远到底盘边缘减去摇杆半径处，摇杆不会出底盘
        int maxDistance = Math.max(mAreaRadius - mRockerRadius, 0);
        if (distance > maxDistance) {
            // Here distance > maxDistance >= 0, so there is no division by zero. Example: a base
            // radius of 150 and a knob of 50 give a limit of 100; a finger 200 px right of centre
            // gives scale 0.5, so the knob sits 100 px right.
            double scale = maxDistance / distance;
            mRockerPosition.set((int) (mCenterPoint.x + dx * scale), (int) (mCenterPoint.y + dy * scale));
        } else {
            mRockerPosition.set((int) x, (int) y);
        }
        invalidate();

        // 角度以中心为原点，正右方为 0 度，顺时针增大(屏幕 y 轴向下)，范围 [0, 360)
        double angle = Math.toDegrees(Math.atan2(dy, dx));
        if (angle < 0) {
            angle += 360;
        }
        callDirection(angle);
    }

    private void callDirection(double angle) {
        if (mOnShakeListener == null || mDirectionMode != DirectionMode.DIRECTION_4_ROTATE_45) {
            return;
        }
        // 四个方向各占 90 度，以上下左右为中线(即坐标轴旋转 45 度分区)
        Direction direction;
        // Each lower bound is inclusive: exactly 45 is DOWN, and both 315 up to 360 and 0 up to 45
        // fall to RIGHT.
        if (angle >= 45 && angle < 135) {
            direction = Direction.DIRECTION_DOWN;
        } else if (angle >= 135 && angle < 225) {
            direction = Direction.DIRECTION_LEFT;
        } else if (angle >= 225 && angle < 315) {
            direction = Direction.DIRECTION_UP;
        } else {
            direction = Direction.DIRECTION_RIGHT;
        }
        // Moves within one band send nothing, so the listener hears only when the band changes.
        if (direction != lastDirection) {
            lastDirection = direction;
            mOnShakeListener.onShakeDirection(direction);
        }
    }

    public void setOnShakeListener(DirectionMode directionMode, OnShakeListener listener) {
        mDirectionMode = directionMode;
        mOnShakeListener = listener;
    }

    /**
     * 方向模式：DIRECTION_4_ROTATE_45 为上下左右四个方向，每个方向占 90 度。
     */
    public enum DirectionMode {
        DIRECTION_4_ROTATE_45
    }

    public enum Direction {
        DIRECTION_LEFT(0, "左"),
        DIRECTION_RIGHT(1, "右"),
        DIRECTION_UP(2, "上"),
        DIRECTION_DOWN(3, "下");

        private final int code;
        private final String desc;

        Direction(int code, String desc) {
            this.code = code;
            this.desc = desc;
        }

        public int getCode() {
            return code;
        }

        public String getDesc() {
            return desc;
        }
    }

    public interface OnShakeListener {
        void onShakeStart();

        void onShakeDirection(Direction direction);

        void onShakeFinish();
    }
}
