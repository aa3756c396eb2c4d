package com.welvera.components;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.widget.ProgressBar;

/**
 * <p>
 * Texto dentro de una barra de progreso.<br/>
 * There is progress text displayed in the middle.
 * </p>
 */
public class TextProgressBar extends ProgressBar {

	////
	// ATRIBUTOS
	////
	private String text = "";	
	private int textColor = Color.BLACK;
	private float textSize = 15f;
	
	////
	// CONSTRUCTORES
	////

	public TextProgressBar(Context context) {
		super(context);
	}
	
	public TextProgressBar(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public TextProgressBar(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	////
	// MÉTODOS
	////
		
	/**
	 * Obtiene el texto.
	 * 
	 * @return El texto.
	 */
	public synchronized String getTPbText() {
		return text;
	}
	
	/**
	 * Obtiene el color del texto.
	 * 
	 * @return El color del texto.
	 */
	public synchronized int getTPbTextColor() {
		return textColor;
	}

	/**
	 * Obtiene el tamaño del texto.
	 * 
	 * @return El tamaño del texto.
	 */
	public synchronized float getTPbTextSize() {
		return textSize;
	}

	/**
	 * Each draw builds a new Paint and Rect, so text appearance comes only from the three fields.
	 */
	@Override
	protected synchronized void onDraw(Canvas canvas) {
		super.onDraw(canvas);
		
		// Centramos el texto.
		Paint textPaint = new Paint();
		textPaint.setAntiAlias(true);
		textPaint.setColor(textColor);
		textPaint.setTextSize(textSize);
		
		Rect bounds = new Rect();		
		textPaint.getTextBounds(text, 0, text.length(), bounds);

		// Subtracting the bounds centre rather than half the width cancels the glyph offset; e.g.
		// a 200x40 bar with bounds centre (30,-6) draws at x=70, y=26.
		int x = (getWidth() / 2) - bounds.centerX();
		int y = (getHeight() / 2) - bounds.centerY();

		canvas.drawText(text, x, y, textPaint);
	}
	
	/**
	 * Establece el texto.
	 * 
	 * @param text El texto.
	 */
	public synchronized void setTPbText(String text) {
    	// Null becomes an empty string, so onDraw can always call text.length().
    	this.text = text != null ? text : "";
    	// postInvalidate lets these setters be called from a non-UI thread.
    	postInvalidate();
    }

	/**
	 * Establece el color del texto.
	 * 
	 * @param textColor El color del texto.
	 */
	public synchronized void setTPbTextColor(int textColor) {
        this.textColor = textColor;
        postInvalidate();
    }
	
    /**
     * Establece el tamaño del texto.
     * 
     * @param textSize El tamaño del texto.
     */
    public synchronized void setTPbTextSize(float textSize) {
        this.textSize = textSize;
        postInvalidate();
    }

}
