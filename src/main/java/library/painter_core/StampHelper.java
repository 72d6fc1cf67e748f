/*
 * Tracks the stamp views placed on a screen. Locally added stamps go into a list that also sets
 * drawing order; received stamps go into a map keyed by sender id. select marks one stamp, brings
 * it to front and moves it to the list end so drawStampByCanvas paints it last; rotate and scale
 * act only on that selected stamp. Both add methods only clear the selection instead of adding
 * when a stamp is selected. New stamps get their position on their first pre-draw pass.
 */
package library.painter_core;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.util.Log;
import android.view.MotionEvent;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;

public class StampHelper {

	String TAG = this.getClass().getSimpleName();

	/**
	 * Locally added stamps in paint order; the last one is drawn on top.
	 */
	private List<StampView> stamps = new ArrayList<StampView>();

	private StampView selected;

	private Context context;


	/**
	 * Received stamps, one entry per sender id; they never enter the stamps list.
	 */
	private HashMap<String, StampView> receiveStampMap = new HashMap<String, StampView>();
	/**
	 * Optional; only the touch-event add attaches it and notifies it.
	 */
	private StampView.DrawStampListener mListener;

	public StampHelper(Context context) {
		this.context = context;
	}

	/**
	 * スタンプを選択します。
	 */
	public void select(StampView stamp) {

		// The stamp must already be in stamps, since an indexOf of -1 would make the shift below
		// index -1.
		for (StampView s: stamps) {
			s.setSelect(false);
		}
		stamp.setSelect(true);
		stamp.bringToFront();
		selected = stamp;

		// 一番後ろに移動
		int pos = stamps.indexOf(stamp);

		// Shifts later stamps one slot left, e.g. [A, B, C] with A selected becomes [B, C, C], and
		// the next line makes it [B, C, A].
		for (int i = pos; i < stamps.size() - 1; i++)
		    stamps.set(i, stamps.get(i + 1));

		stamps.set(stamps.size() - 1, stamp);

	}

	/**
	 * スタンプ選択を解除します。
	 */
	public void notSelect() {

		for (StampView stamp : stamps)
			stamp.setSelect(false);

		selected = null;

	}

	/**
	 * スタンプが回転/移動/拡縮のモードかどうかを切り替えます。
	 */
	public void toggleMode(boolean b) {
		// Reaches only the stamps list; received stamps are made untouchable when created.
		for (StampView stamp : stamps) {
			stamp.setTouchable(b);
		}
	}

	/**
	 * スタンプを消去します。
	 */
	public void removeStamp(StampView view) {

		if (view == null) return;
		// A stamp with no parent is left in the list, since only attached views are removed.
		if (view.getParent() == null) return;

		// Clears the selection of every stamp, not just the removed one.
		notSelect();
		((ViewGroup)view.getParent()).removeView(view);
		stamps.remove(view);

	}


	public void putMapStamp(String id, StampView stamp) {
		if (id != null) {
			receiveStampMap.put(id, stamp);
		}
	}

	public void removeAllStamp() {

		// iterator.remove avoids a ConcurrentModificationException while emptying the list; every
		// stamp must still have a parent for the cast.
		for (Iterator<StampView> iterator = stamps.iterator(); iterator.hasNext();) {
			StampView stamp = iterator.next();
			notSelect();
			((ViewGroup) stamp.getParent()).removeView(stamp);
			iterator.remove();
		}
	}

	public void deleteAllStamp() {
		// Received stamps are not in the list, so removeStamp only detaches their views here.
		for (Iterator<StampView> it = receiveStampMap.values().iterator(); it.hasNext();) {
			StampView edit = it.next();
			removeStamp(edit);
		}
		removeAllStamp();
		receiveStampMap.clear();
	}

	public boolean isSelect() {
		// Needs both the helper's reference and the stamp's own selected flag.
		return (selected != null) && selected.isSelected;
	}

	/**
	 * スタンプを追加します。
	 */
	public void add(ViewGroup screen, MotionEvent event, Drawable resource) {

		int xx = (int) event.getX();
		int yy = (int) event.getY();

		// A tap while a stamp is selected only deselects it and adds nothing.
		if (isSelect()) {

			notSelect();

		} else {

			final StampView stamp;
			if (resource != null) {
				stamp = new StampView(screen.getContext(), this,resource);
			} else {
				stamp = new StampView(screen.getContext(), this);
			}
			stamps.add(stamp);

			screen.addView(stamp);

			if (mListener != null) {
				stamp.setOnDrawListener(mListener);
				// Called after the stamp is in the list and on screen, so the listener sees an
				// attached view.
				mListener.onAddStamp(stamp, event);

			}
			stampFirstPosition(stamp,xx,yy);

		}

	}


	/**
	 * スタンプを追加します。(受信した時用)
	 */
	public void add(ViewGroup screen, float xx,float yy, Drawable resource, String senderId) {

		int x = (int) xx;
		int y = (int) yy;

		if (isSelect()) {

			notSelect();

		} else {
			final StampView stamp;

			if(resource != null) {
				stamp = new StampView(screen.getContext(),this,resource);
			}else {
				stamp = new StampView(screen.getContext(), this);
			}
			// Received stamps stay untouchable and are kept only in the map, so select, toggleMode
			// and drawStampByCanvas never reach them.
			stamp.setTouchable(false);
			stampFirstPosition(stamp,x,y);
			screen.addView(stamp);
			Log.d("stampInfo","stamp" + stamp.getStampX()+"/"+stamp.getStampY());
			this.receiveStampMap.put(senderId, stamp);
		}

	}

	public void stampFirstPosition(final StampView stamp, final int x,final int y) {

		// Position is applied at the first pre-draw, when the stamp has been laid out and has its
		// size.
		stamp.getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {

				// Removed first so the callback runs only once.
				stamp.getViewTreeObserver().removeOnPreDrawListener(this);
				stamp.setFirstPosition(x,y);
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					stamp.translateFirstPositionForHoneycomb();
				}

				// Returning false cancels this drawing pass, so the next frame draws the stamp at
				// its new position.
				return false;
			}
		});
	}

	/**
	 * Canvasにスタンプを直接描きます。
	 */
	public void drawStampByCanvas(Canvas canvas) {

		// One matrix and paint are reused for all stamps; bitmap filtering smooths rotated edges.
		Matrix matrix = new Matrix();
		Paint paint = new Paint();
		paint.setFilterBitmap(true);

		for (StampView stamp: stamps) {

			// Turning the cache off and on again drops the old bitmap so getDrawingCache builds
			// one from the stamp's current content.
			stamp.mStamp.setDrawingCacheEnabled(false);
			stamp.mStamp.setDrawingCacheEnabled(true);
			Bitmap bitmap = stamp.mStamp.getDrawingCache();

			matrix.reset();

			stamp.getScale();
			float deg = stamp.getRotate();
			float x = stamp.getStampX();
			float y = stamp.getStampY();

			// Rotates about the bitmap centre, e.g. (50, 30) for a 100 by 60 bitmap, and then
			// moves it to the stamp's x and y.
			matrix.postRotate(deg, bitmap.getWidth() / 2f, bitmap.getHeight() / 2f);
			matrix.postTranslate(x, y);

			canvas.drawBitmap(bitmap, matrix, paint);

		}

	}

	/**
	 * 選択したスタンプを回転させます。
	 */
	public void rotate(float deg) {

		if (selected == null)
			return;


		// Relative turn: a stamp at 30 degrees with deg 15 ends at 45.
		selected.rotate(selected.getRotate() + deg,true);

	}

	/**
	 * 選択したスタンプを拡大縮小させます。
	 */
	public void scale(float s) {

		if (selected == null)
			return;


		// Additive, not multiplicative: a scale of 1.0 with s 0.1 becomes 1.1.
		selected.scale(selected.getScale() + s);


	}


	/**
	 * 現在選択したスタンプを取得します。
	 */
	public StampView getSelectedStamp() {

		// Returns null when the stamp's own flag is off even if the reference is still set.
		return isSelect() ? selected : null;

	}

	public void clear() {
		// Drops only the list references; the views stay on screen and the received map is
		// untouched.
		stamps.clear();
	}

	public List<StampView> getStamps() {
		// Returns the live list, so changes by the caller alter the helper's paint order.
		return stamps;
	}

	public HashMap<String, StampView> getReceiveHasMap() {
		// Returns the live map, not a copy.
		return this.receiveStampMap;
	}

	public StampView getReceiveStamp(String memberId) {
		return this.receiveStampMap.get(memberId);
	}

	public void setListener(StampView.DrawStampListener drawListener) {
		mListener = drawListener;
	}

	public void setPreviousPoint(StampView stamp, int x, int y) {
		stamp.setPreviousPoint(x, y);

	}

}
