/*
 * Draws a pin drawable with a short bold text label centred over it, as a map marker whose origin
 * is the pin's bottom tip.
 */
package com.talsarex.android.majorforms.maps;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;

public class RecordMarker extends Drawable {

	private final String textOnPin;
    private final Drawable pin;
    private ColorFilter cf;
    private Paint paint;
	
	public RecordMarker(String textOnPin, Drawable pin) {
		this.textOnPin = textOnPin;
		this.pin = pin;
		// Shifts the wrapped pin so its bottom centre is at (0,0), the spot the map places on the
		// location.
		pin.setBounds(-pin.getIntrinsicWidth()/2, -pin.getIntrinsicHeight(), pin.getIntrinsicWidth()/2, 0);

		paint = new Paint();
		paint.setColor(Color.BLACK);
		paint.setTextAlign(Paint.Align.CENTER);
		paint.setTextSize(18);
		paint.setTypeface(Typeface.create(paint.getTypeface(), Typeface.BOLD));
	}
	
	@Override
	public void draw(Canvas canvas) {
		// The filter is applied only for this draw and cleared afterwards, so the wrapped pin does
		// not keep it.
		pin.setColorFilter(cf);
		pin.draw(canvas);
		pin.setColorFilter(null);
		
		if(textOnPin != null) {
			paint.setColorFilter(cf);
			// Labels of up to two characters, such as "7" or "15", get 18px text two pixels above
			// mid-pin; longer ones like "105" drop to 13px four pixels above.
			if(textOnPin.length() <= 2) {
				paint.setTextSize(18);
				canvas.drawText(textOnPin, -1, - pin.getIntrinsicHeight()/2 - 2, paint);
			} else {
				paint.setTextSize(13);
				canvas.drawText(textOnPin, -1, - pin.getIntrinsicHeight()/2 - 4, paint);
			}
		}
	}

	@Override
	public int getOpacity() {
		return 0;
	}

	@Override
	public void setAlpha(int alpha) {
	}

	@Override
	public void setColorFilter(ColorFilter cf) {
		this.cf = cf;
	}
}
