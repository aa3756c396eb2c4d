package com.torvazo.dialog.props;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * Texto dentro de una barra de progreso.
 */
public class DialogProgressBar extends ProgressBar {

    private String text = "";
    private int color = Color.BLACK;
    private float textSize = 15f;

    // Objetos de dibujo creados de antemano y reutilizados en cada onDraw().
    private Paint paint;
    private Rect bounds;

    public DialogProgressBar(Context context) {
        super(context);
        initDrawingObjects();
    }

    public DialogProgressBar(Context context, AttributeSet attrs) {
        super(context, attrs);
        initDrawingObjects();
    }

    public DialogProgressBar(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        initDrawingObjects();
    }

    /**
     * Crea los objetos necesarios para dibujar.
     */
    private void initDrawingObjects() {
        // Every constructor calls this, so paint and bounds are never null in onDraw.
        paint = new Paint();
        bounds = new Rect();
    }

    /**
     * Obtiene el texto.
     *
     * @return El texto.
     */
    public synchronized String getDpbText() {
        return text;
    }

    /**
     * Obtiene el color del texto.
     *
     * @return El color del texto.
     */
    public synchronized int getDpbTextColor() {
        return color;
    }

    /**
     * Obtiene el tamaño del texto.
     *
     * @return El tamaño del texto.
     */
    public synchronized float getDpbTextSize() {
        return textSize;
    }

    @Override
    protected synchronized void onDraw(Canvas canvas) {
        super.onDraw(canvas);

        // Centramos el texto.
        paint.setAntiAlias(true);
        paint.setColor(color);
        paint.setTextSize(textSize);

        // Bounds are overwritten for the current text and size; the methods are synchronized so a
        // setter cannot change text mid-measure.
        paint.getTextBounds(text, 0, text.length(), bounds);

        // Centres the text by its measured bounds; e.g. width 300, height 50, bounds centre
        // (40,-7) draws at x=110, y=32, the baseline lying below the visual centre.
        int x = (getWidth() / 2) - bounds.centerX();
        int y = (getHeight() / 2) - bounds.centerY();

        canvas.drawText(text, x, y, paint);
    }

    /**
     * Establece el texto.
     *
     * @param text El texto.
     */
    public synchronized void setDpbText(String text) {
        // Null is stored as an empty string so text.length() in onDraw cannot fail.
        this.text = text != null ? text : "";
        // postInvalidate schedules a redraw and may be called from any thread.
        postInvalidate();
    }

    /**
     * Establece el color del texto.
     *
     * @param color El color del texto.
     */
    public synchronized void setDpbTextColor(int color) {
        this.color = color;
        postInvalidate();
    }

    /**
     * Establece el tamaño del texto.
     *
     * @param size El tamaño del texto.
     */
    public synchronized void setDpbTextSize(float size) {
        this.textSize = size;
        postInvalidate();
    }

}
