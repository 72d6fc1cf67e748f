/*
 * Host hooks for sending a bitmap image and showing toast text.
 */
package library.draw;

import android.graphics.Bitmap;

public interface DrawFragmentCallback {
	void sendImage(Bitmap image);

	void showToast(CharSequence text);
}
