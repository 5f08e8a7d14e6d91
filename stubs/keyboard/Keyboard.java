// Stand-in for the soft keyboard (the IME), which Robolectric does not have: its InputMethodManager is
// never active and a window's visible frame never shrinks. It replaces ShadowInputMethodManager and
// ShadowDisplay: Keyboard.show(activity, shown) focuses a text input and shows or hides the
// keyboard, which then covers the lower half of the window.
package keyboard;

import android.app.Activity;
import android.graphics.Rect;
import android.view.Display;
import android.view.inputmethod.InputMethodManager;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;
import org.robolectric.shadows.ShadowInputMethodManager;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.util.reflector.Direct;
import org.robolectric.util.reflector.ForType;

import static org.robolectric.util.reflector.Reflector.reflector;

@Implements(InputMethodManager.class)
public class Keyboard extends ShadowInputMethodManager {
	private static boolean active = false;
	private static boolean shown = false;

	// the user taps a text input (the keyboard comes up) or dismisses the keyboard (the input keeps its focus)
	public static void show(Activity activity, boolean visible) {
		active = true;
		shown = visible;
		activity.getWindow().getDecorView().requestLayout();
	}

	@Resetter
	public static void reset() {
		ShadowInputMethodManager.reset();
		active = false;
		shown = false;
	}

	@Implementation
	protected boolean isActive() {
		return active;
	}

	@Implementation
	protected boolean isAcceptingText() {
		return active;
	}

	// the window's visible frame (Robolectric takes it from the display) loses the keyboard's half
	@Implements(Display.class)
	public static class Screen extends ShadowDisplay {
		@RealObject
		private Display display;

		@Implementation
		protected void getRectSize(Rect outSize) {
			reflector(DisplayReflector.class, display).getRectSize(outSize);
			if (shown) {
				outSize.bottom -= outSize.height() / 2;
			}
		}
	}

	@ForType(Display.class)
	interface DisplayReflector {
		@Direct
		void getRectSize(Rect outSize);
	}
}
