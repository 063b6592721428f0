package sms.purchasesdk.cartoon.ui;

import android.content.Context;
import android.widget.TextView;

/**
 * A value label that scrolls as a marquee without taking focus.
 */
public class ProductItemView extends TextView {

	public ProductItemView(Context context) {
		super(context);
	}

	@Override
	public boolean isFocused() {
		// TextView runs its marquee only while focused. Always reporting focus keeps it scrolling
		// without taking real focus.
		return true;
	}
}
