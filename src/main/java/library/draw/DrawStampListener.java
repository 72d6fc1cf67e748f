/*
 * Callbacks for a stamp view being added, scaled, deleted, or lifted after a move.
 */
package library.draw;

import android.view.MotionEvent;
import android.view.View;

public interface DrawStampListener {
	void onAddStamp(View stamp, int id, int no);

	void onChangeScaleStamp(View stamp, MotionEvent event);

	void onDeleteStamp(View stamp);

	void onMoveUpStamp(View stamp, MotionEvent event);

}
