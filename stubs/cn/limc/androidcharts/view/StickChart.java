/*
 * Stand-in for limc Android-Charts (cn.limc.androidcharts), which no reachable registry serves:
 * a stick chart that really draws its data plainly: grid with value titles, one stick per entry
 * from low to high (in the entry's colour when it has one), dates along the bottom, and a
 * crosshair at the touched bar. A touch selects the bar under it; the listener set last gets the
 * touch events.
 */
package cn.limc.androidcharts.view;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import cn.limc.androidcharts.common.IQuadrant;
import cn.limc.androidcharts.entity.ColoredStickEntity;
import cn.limc.androidcharts.entity.IChartData;
import cn.limc.androidcharts.entity.IStickEntity;
import cn.limc.androidcharts.event.ITouchable;
import cn.limc.androidcharts.event.OnTouchGestureListener;

import java.text.DecimalFormat;

public class StickChart extends View implements ITouchable {
    public static final int AXIS_Y_POSITION_LEFT = 4;

    public boolean isDrawHorizontalLineAlphaTextBox = true;
    public boolean isDrawVerticalLineAlphaTextBox = true;

    int axisXColor = Color.BLACK;
    int axisYColor = Color.BLACK;
    int latitudeColor = Color.GRAY;
    int longitudeColor = Color.GRAY;
    int borderColor = Color.BLACK;
    int longitudeFontColor = Color.BLACK;
    int latitudeFontColor = Color.BLACK;
    int crossLinesColor = Color.BLUE;
    int displayNumber = 50;
    int latitudeNum = 4;
    int longitudeNum = 3;
    boolean displayLongitudeTitle = true;
    boolean displayLatitudeTitle = true;
    boolean displayLatitude = true;
    boolean displayLongitude = true;
    int latitudeFontSize = 12;
    int longitudeFontSize = 12;
    float paddingTop;
    float paddingBottom;
    float paddingLeft;
    float paddingRight;
    float axisYTitleQuadrantWidth;
    float axisXTitleQuadrantHeight;
    int axisXPosition;
    int axisYPosition = AXIS_Y_POSITION_LEFT;
    String axisYDecimalFormat = "#,##0.##";
    double maxValue;
    double minValue;

    protected IChartData<IStickEntity> stickData;
    PointF touchPoint;
    OnTouchGestureListener onTouchGestureListener = new OnTouchGestureListener();
    private PointF downPoint;

    final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public StickChart(Context context) {
        super(context);
    }

    public StickChart(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public StickChart(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    public void setAxisXColor(int color) { axisXColor = color; }
    public void setAxisYColor(int color) { axisYColor = color; }
    public void setLatitudeColor(int color) { latitudeColor = color; }
    public void setLongitudeColor(int color) { longitudeColor = color; }
    public void setBorderColor(int color) { borderColor = color; }
    public void setLongitudeFontColor(int color) { longitudeFontColor = color; }
    public void setLatitudeFontColor(int color) { latitudeFontColor = color; }
    public void setCrossLinesColor(int color) { crossLinesColor = color; }
    public void setDisplayNumber(int number) { displayNumber = number; }
    public void setLatitudeNum(int number) { latitudeNum = number; }
    public void setLongitudeNum(int number) { longitudeNum = number; }
    public void setDisplayLongitudeTitle(boolean display) { displayLongitudeTitle = display; }
    public void setDisplayLatitudeTitle(boolean display) { displayLatitudeTitle = display; }
    public void setDisplayLatitude(boolean display) { displayLatitude = display; }
    public void setDisplayLongitude(boolean display) { displayLongitude = display; }
    public void setLatitudeFontSize(int size) { latitudeFontSize = size; }
    public void setLongitudeFontSize(int size) { longitudeFontSize = size; }
    public void setDataQuadrantPaddingTop(float padding) { paddingTop = padding; }
    public void setDataQuadrantPaddingBottom(float padding) { paddingBottom = padding; }
    public void setDataQuadrantPaddingLeft(float padding) { paddingLeft = padding; }
    public void setDataQuadrantPaddingRight(float padding) { paddingRight = padding; }
    public void setAxisYTitleQuadrantWidth(float width) { axisYTitleQuadrantWidth = width; }
    public void setAxisXTitleQuadrantHeight(float height) { axisXTitleQuadrantHeight = height; }
    public void setAxisXPosition(int position) { axisXPosition = position; }
    public void setAxisYPosition(int position) { axisYPosition = position; }
    public void setAxisYDecimalFormat(String format) { axisYDecimalFormat = format; }
    public void setMaxValue(double value) { maxValue = value; }
    public void setMinValue(double value) { minValue = value; }

    public void setStickData(IChartData<IStickEntity> stickData) {
        this.stickData = stickData;
    }

    public void setOnTouchGestureListener(OnTouchGestureListener listener) {
        onTouchGestureListener = listener;
    }

    float dataStartX() {
        return paddingLeft + (axisYPosition == AXIS_Y_POSITION_LEFT ? axisYTitleQuadrantWidth : 0);
    }

    float dataWidth() {
        return Math.max(1, getWidth() - paddingLeft - paddingRight - axisYTitleQuadrantWidth);
    }

    float dataStartY() {
        return paddingTop;
    }

    float dataHeight() {
        return Math.max(1, getHeight() - paddingTop - paddingBottom - axisXTitleQuadrantHeight);
    }

    public IQuadrant getDataQuadrant() {
        return new IQuadrant() {
            public float getQuadrantPaddingWidth() {
                return dataWidth();
            }
        };
    }

    int count() {
        return stickData == null ? 0 : Math.min(displayNumber, stickData.size());
    }

    float barWidth() {
        return dataWidth() / Math.max(1, displayNumber);
    }

    /** Bar under the touch point, 0 without one. */
    public int getSelectedIndex() {
        if (touchPoint == null || count() == 0) {
            return 0;
        }
        int index = (int) Math.floor((touchPoint.x - dataStartX()) / dataWidth() * displayNumber);
        return Math.max(0, Math.min(count() - 1, index));
    }

    public void touchDown(PointF pt) {
        touchPoint = pt;
        postInvalidate();
    }

    public void touchMoved(PointF pt) {
        touchPoint = pt;
        postInvalidate();
    }

    public void touchUp(PointF pt) {
        touchPoint = pt;
        postInvalidate();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (onTouchGestureListener == null) {
            return super.onTouchEvent(event);
        }
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                downPoint = new PointF(event.getX(), event.getY());
                onTouchGestureListener.onTouchDown(this, event);
                return true;
            case MotionEvent.ACTION_MOVE:
                if (downPoint == null || Math.abs(event.getX() - downPoint.x) > 6
                        || Math.abs(event.getY() - downPoint.y) > 6) {
                    downPoint = null;
                    onTouchGestureListener.onTouchMoved(this, event);
                }
                return true;
            case MotionEvent.ACTION_UP:
                onTouchGestureListener.onTouchUp(this, event);
                return true;
            default:
                return super.onTouchEvent(event);
        }
    }

    /** Value range of what is drawn: the sticks, widened by subclasses (lines). */
    double[] valueRange() {
        double max = -Double.MAX_VALUE;
        double min = Double.MAX_VALUE;
        for (int i = 0; i < count(); i++) {
            max = Math.max(max, stickData.get(i).getHigh());
            min = Math.min(min, stickData.get(i).getLow());
        }
        return new double[]{min, max};
    }

    float yOf(double value, double min, double max) {
        return (float) (dataStartY() + dataHeight() * (max - value) / (max - min));
    }

    float xCenterOf(int index) {
        return dataStartX() + barWidth() * (index + 0.5f);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        double[] range = valueRange();
        double min = range[0];
        double max = range[1];
        if (min > max) {
            min = minValue;
            max = maxValue;
        }
        double pad = (max - min) * 0.05;
        if (pad == 0) {
            pad = Math.max(1, Math.abs(max) * 0.05);
        }
        min -= pad;
        max += pad;

        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeWidth(1);
        paint.setColor(borderColor);
        canvas.drawRect(dataStartX(), dataStartY(), dataStartX() + dataWidth(), dataStartY() + dataHeight(), paint);

        DecimalFormat format = new DecimalFormat(axisYDecimalFormat);
        paint.setTextSize(latitudeFontSize);
        for (int i = 0; i <= latitudeNum; i++) {
            double value = min + (max - min) * i / Math.max(1, latitudeNum);
            float y = yOf(value, min, max);
            if (displayLatitude) {
                paint.setStyle(Paint.Style.STROKE);
                paint.setColor(latitudeColor);
                canvas.drawLine(dataStartX(), y, dataStartX() + dataWidth(), y, paint);
            }
            if (displayLatitudeTitle) {
                paint.setStyle(Paint.Style.FILL);
                paint.setColor(latitudeFontColor);
                String title = format.format(value);
                float x = axisYPosition == AXIS_Y_POSITION_LEFT ? dataStartX() + 2
                        : dataStartX() + dataWidth() - paint.measureText(title) - 2;
                canvas.drawText(title, x, Math.max(latitudeFontSize, y - 2), paint);
            }
        }

        drawSticks(canvas, min, max);

        if (displayLongitudeTitle && count() > 0) {
            paint.setStyle(Paint.Style.FILL);
            paint.setColor(longitudeFontColor);
            paint.setTextSize(longitudeFontSize);
            int steps = Math.max(1, longitudeNum);
            for (int i = 0; i <= steps; i++) {
                int index = (count() - 1) * i / steps;
                String title = String.valueOf(stickData.get(index).getDate());
                float x = Math.min(Math.max(dataStartX(), xCenterOf(index) - paint.measureText(title) / 2),
                        dataStartX() + dataWidth() - paint.measureText(title));
                canvas.drawText(title, x, dataStartY() + dataHeight() - 2, paint);
                if (displayLongitude) {
                    paint.setColor(longitudeColor);
                    canvas.drawLine(xCenterOf(index), dataStartY(), xCenterOf(index), dataStartY() + dataHeight(), paint);
                    paint.setColor(longitudeFontColor);
                }
            }
        }

        if (touchPoint != null && count() > 0) {
            paint.setStyle(Paint.Style.STROKE);
            paint.setColor(crossLinesColor);
            float x = xCenterOf(getSelectedIndex());
            canvas.drawLine(x, dataStartY(), x, dataStartY() + dataHeight(), paint);
            if (touchPoint.y > dataStartY() && touchPoint.y < dataStartY() + dataHeight()) {
                canvas.drawLine(dataStartX(), touchPoint.y, dataStartX() + dataWidth(), touchPoint.y, paint);
            }
        }
    }

    void drawSticks(Canvas canvas, double min, double max) {
        paint.setStyle(Paint.Style.FILL);
        float width = Math.max(1, barWidth() * 0.8f);
        for (int i = 0; i < count(); i++) {
            IStickEntity stick = stickData.get(i);
            paint.setColor(stick instanceof ColoredStickEntity ? ((ColoredStickEntity) stick).getColor() : Color.RED);
            float top = yOf(stick.getHigh(), min, max);
            float bottom = yOf(stick.getLow(), min, max);
            canvas.drawRect(xCenterOf(i) - width / 2, top, xCenterOf(i) + width / 2, Math.max(bottom, top + 1), paint);
        }
    }
}
