package sms.purchasesdk.cartoon.ui;

import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;

public class BackgroundFactory {

	/** A filled rounded rectangle with corner radii radiusX by radiusY. */
	public static Drawable create(int color, int radiusX, int radiusY) {
		GradientDrawable drawable = new GradientDrawable();
		drawable.setColor(color);
		// Eight values: an x,y radius pair per corner, in the order top-left, top-right,
		// bottom-right, bottom-left.
		drawable.setCornerRadii(new float[] { radiusX, radiusY, radiusX, radiusY, radiusX, radiusY, radiusX, radiusY });
		return drawable;
	}
}
