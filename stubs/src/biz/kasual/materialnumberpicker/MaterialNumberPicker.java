/*
 * Stand-in for the MaterialNumberPicker library, which no registry here serves: a NumberPicker
 * with the Builder that the app calls, each setting applied as far as the platform allows.
 */
package biz.kasual.materialnumberpicker;

import android.content.Context;
import android.graphics.Color;
import android.os.Build;
import android.view.ViewGroup;
import android.widget.NumberPicker;

public class MaterialNumberPicker extends NumberPicker {

	public MaterialNumberPicker(Context context) {
		super(context);
	}

	public static class Builder {
		private final MaterialNumberPicker picker;

		public Builder(Context context) {
			picker = new MaterialNumberPicker(context);
		}

		public Builder minValue(int value) {
			picker.setMinValue(value);
			return this;
		}

		public Builder maxValue(int value) {
			picker.setMaxValue(value);
			return this;
		}

		public Builder formatter(Formatter formatter) {
			picker.setFormatter(formatter);
			return this;
		}

		public Builder defaultValue(int value) {
			picker.setValue(value);
			return this;
		}

		public Builder backgroundColor(int color) {
			picker.setBackgroundColor(color);
			return this;
		}

		/**
		 * The platform has no setter for the divider's colour; a transparent one hides it.
		 */
		public Builder separatorColor(int color) {
			if (color == Color.TRANSPARENT && Build.VERSION.SDK_INT >= 29) {
				picker.setSelectionDividerHeight(0);
			}
			return this;
		}

		public Builder textColor(int color) {
			if (Build.VERSION.SDK_INT >= 29) {
				picker.setTextColor(color);
			}
			return this;
		}

		public Builder textSize(float size) {
			if (Build.VERSION.SDK_INT >= 29) {
				picker.setTextSize(size * picker.getResources().getDisplayMetrics().scaledDensity);
			}
			return this;
		}

		public Builder enableFocusability(boolean focusable) {
			picker.setDescendantFocusability(focusable ? ViewGroup.FOCUS_AFTER_DESCENDANTS : ViewGroup.FOCUS_BLOCK_DESCENDANTS);
			return this;
		}

		public Builder wrapSelectorWheel(boolean wrap) {
			picker.setWrapSelectorWheel(wrap);
			return this;
		}

		public MaterialNumberPicker build() {
			return picker;
		}
	}
}
