/*
 * Interface for getting the back-key press as a boolean callback.
 */
package library.draw;

/**
 * バックキー取得用のI/F
 *
 */
public interface OnBackPressedListener {
	public boolean onBackPressed();
}
