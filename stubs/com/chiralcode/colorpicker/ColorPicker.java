package com.chiralcode.colorpicker;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.view.MotionEvent;
import android.view.View;

/**
 * Stand-in for the chiralcode colour picker, which no registry serves: a grid of hues (columns)
 * in lighter and darker shades (rows) above a strip in the current colour. The cell of the
 * current colour is outlined; a touch picks the colour under the finger.
 */
public class ColorPicker extends View {
    private static final int COLUMNS = 12;
    // saturation and value of each row, from light to dark
    private static final float[][] SHADES = {{0.35f, 1f}, {0.7f, 1f}, {1f, 1f}, {1f, 0.7f}, {1f, 0.4f}};

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private int color = Color.WHITE;

    public ColorPicker(Context context) {
        super(context);
    }

    public int getColor() {
        return color;
    }

    public void setColor(int color) {
        this.color = color;
        invalidate();
    }

    private static int cellColor(int column, int row) {
        return Color.HSVToColor(new float[]{360f * column / COLUMNS, SHADES[row][0], SHADES[row][1]});
    }

    private float cellSize() {
        return (float) getWidth() / COLUMNS;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int width = MeasureSpec.getSize(widthMeasureSpec);
        // the grid's rows and one more for the strip
        setMeasuredDimension(width, width * (SHADES.length + 1) / COLUMNS);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        float size = cellSize();
        paint.setStyle(Paint.Style.FILL);
        for (int row = 0; row < SHADES.length; row++) {
            for (int column = 0; column < COLUMNS; column++) {
                paint.setColor(cellColor(column, row));
                canvas.drawRect(column * size, row * size, (column + 1) * size, (row + 1) * size, paint);
                if (cellColor(column, row) == color) {
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(size / 8);
                    paint.setColor(SHADES[row][1] < 0.5f ? Color.WHITE : Color.BLACK);
                    canvas.drawRect(column * size, row * size, (column + 1) * size, (row + 1) * size, paint);
                    paint.setStyle(Paint.Style.FILL);
                }
            }
        }
        paint.setColor(color);
        canvas.drawRect(0, SHADES.length * size, getWidth(), getHeight(), paint);
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        float size = cellSize();
        int column = (int) (event.getX() / size);
        int row = (int) (event.getY() / size);
        if (column >= 0 && column < COLUMNS && row >= 0 && row < SHADES.length) {
            setColor(cellColor(column, row));
        }
        return true;
    }
}
