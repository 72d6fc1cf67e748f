/*
 * Implements a movable, rotatable and scalable sticker made of a stamp image, a delete button, a
 * scale/rotate handle and a corner frame, all inflated from one layout. On the first pre-draw pass
 * it records the stamp's measured size and sizes the tool containers and frame around it. A later
 * layout pass measures the distance from the handle to the stamp's center, and handle drags divide
 * by that distance to get a scale factor. A touch on the stamp selects it through the helper and
 * drags it, while a drag on the handle rotates and scales it. previousPoint carries the last raw
 * touch between events so each move applies a delta; older SDKs move by layout margins and newer
 * ones by the inner container's X/Y.
 */
package library.painter_core;

import android.annotation.TargetApi;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import com.nineoldandroids.view.ViewHelper;

import java.util.UUID;

public class StampView extends RelativeLayout implements View.OnTouchListener, View.OnClickListener {
	ViewGroup parent;
	ImageView mStamp;
	ImageView mDelete;
	ImageView mScaleButton;
	ImageView corner;
	StampHelper helper;

	private String uuid;

	/**
	 * Both bounds are set only in the global layout callback inside adjustCornerImages and stay 0
	 * before it runs.
	 */
	private float MIN_SCALE;
	private float MAX_SCALE;
	private float scale = 1;
	private float rotate = 0;
	/**
	 * Pixel distance from the stamp's center to the handle's center at first layout. Handle drags
	 * divide the live distance by it, so a finger 150 px from the center with this at 100 asks for
	 * scale 1.5.
	 */
	float mDistance;

	/**
	 * Base sizes captured once after layout. scale() adds the same pixel growth to each base so
	 * the stamp, tool containers and frame grow together.
	 */
	int defaultParentWidth;
	int defaultParentHeight;
	int defaultWidth;
	int defaultHeight;
	int toolBtnWidth;
	int toolBtnHeight;
	int cornerWidth;
	int cornerHeight;

	private final String TAG = getClass().getSimpleName();

	private Drawable mStampDrawable;

	boolean isTouchable = true;
	boolean isSelected = false;
	private DrawStampListener mListener;

	int firstPositionX;
	int firstPositionY;
	
	/**
	 * Last raw screen touch, rewritten after every event. translate() moves by the difference from
	 * it, so it must be seeded by setPreviousPoint or a DOWN event before the first move.
	 */
	Point previousPoint = new Point();

	public StampView(Context context, StampHelper helper) {
		super(context);
		this.helper = helper;
		bindView(context);
	}

	public StampView(Context context, StampHelper helper, Drawable stampDrawable) {
		super(context);
		this.helper = helper;
		mStampDrawable = stampDrawable;
		bindView(context);
	}

	private void bindView(Context context) {
		// Inflating with this view as root attaches the layout's children here. Clipping is off at
		// both levels so children drawn past their parent's bounds are not cut off.
		ViewGroup layout = (ViewGroup) LayoutInflater.from(context).inflate(R.layout.painter_stamp, this);
		layout.setClipChildren(false);
		setClipChildren(false);

		parent = (ViewGroup) layout.findViewById(R.id.stampParent);
		mStamp = (ImageView) layout.findViewById(R.id.myStamp);
		mDelete = (ImageView) layout.findViewById(R.id.myStampDelete);
		mScaleButton = (ImageView) layout.findViewById(R.id.myStampChangeScale);
		corner = (ImageView) layout.findViewById(R.id.corner);

		// Random per instance and exposed through getUuid to tell stamps apart.
		uuid = UUID.randomUUID().toString();

		mDelete.setOnClickListener(this);
		mStamp.setOnTouchListener(this);
		mScaleButton.setOnTouchListener(this);
		
		if (mStampDrawable != null) mStamp.setImageDrawable(mStampDrawable);

		// One-shot listener that removes itself first, so it runs only on the first frame, when
		// children are measured and getWidth returns real sizes.
		getViewTreeObserver().addOnPreDrawListener(new ViewTreeObserver.OnPreDrawListener() {
			@Override
			public boolean onPreDraw() {
				getViewTreeObserver().removeOnPreDrawListener(this);

				parent.setBackgroundColor(Color.TRANSPARENT);
				setBackgroundColor(Color.TRANSPARENT);

				// Params go to wrap content first. On SDKs newer than GINGERBREAD_MR1 this view
				// and the inner container are then switched to match parent, so the container
				// spans the whole parent area.
				LayoutParams param = (LayoutParams) getLayoutParams();
				param.width = LayoutParams.WRAP_CONTENT;
				param.height = LayoutParams.WRAP_CONTENT;
				setLayoutParams(param);
				
				if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
					param.width = LayoutParams.MATCH_PARENT;
					param.height = LayoutParams.MATCH_PARENT;
					setLayoutParams(param);
					
					ViewGroup.LayoutParams parentParams = parent.getLayoutParams();
					parentParams.width = LayoutParams.MATCH_PARENT;
					parentParams.height = LayoutParams.MATCH_PARENT;
					parent.setLayoutParams(parentParams);
		        }

				// adjustCornerImages and the two base sizes both read the stamp's measured size,
				// which is only valid at this point.
				adjustCornerImages();

				defaultWidth = mStamp.getWidth();
				defaultHeight = mStamp.getHeight();

				return true;
			}
		});
	}

	public void onClick(View v) {
		if (v.getId() == R.id.myStampDelete) {
			doDeleteStamp();
			if (mListener != null) {
				mListener.onDeleteStamp(this);
			}
		}
	}

    /**
     * Always returns true, so every event is consumed. UP reports an edit for the stamp or the
     * handle, DOWN on the stamp selects it, and MOVE either drags the stamp or rotates and scales
     * from the handle.
     */
    public synchronized boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_UP:
			if (mListener != null) {
				if (v.getId() == R.id.myStamp && mListener != null) {
					mListener.onEditStamp(this);
				}
				if (v.getId() == R.id.myStampChangeScale) {
					mListener.onEditStamp(this);
				}
			}
			break;
		case MotionEvent.ACTION_DOWN:
			if (v.getId() == R.id.myStamp) {
				helper.select(this);
			}
			break;
		case MotionEvent.ACTION_MOVE:
			if (v.getId() == R.id.myStamp) {
				translate((int) event.getRawX(), (int) event.getRawY());
			}
			if (v.getId() == R.id.myStampChangeScale) {
				Point centerPoint = getCenterPosition(mStamp);
				// Gives the angle of the vector from the finger to the center in degrees, from
				// -180 to 180. With the finger directly right of center, dx is negative and dy is
				// 0, giving 180, and rotate() then adds 135 for 315.
				float degree = (float) ((float) Math.atan2(centerPoint.getY() - event.getRawY(), centerPoint.getX() - event.getRawX()) * 180 / Math.PI);
				rotate(degree, false);

				float distance;
				// On old SDKs the center is taken from the stamp's screen rect plus half of the
				// outer view size recorded at layout.
				if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
					Point point = getInitialCenterPosition(mStamp);
					distance = getDistance(event.getRawX(), event.getRawY(), point.getX(), point.getY());
				} else {					
					distance = getDistance(event.getRawX(), event.getRawY(), centerPoint.getX(), centerPoint.getY());
				}
				float distanceDeff = distance / mDistance;
				scale(distanceDeff);
			}
			break;
		}
		// Recorded after UP and DOWN as well as MOVE, so the next drag starts from where the
		// finger actually is.
		previousPoint.setX((int) event.getRawX());
		previousPoint.setY((int) event.getRawY());
		return true;
	}

	public void setFirstPosition(int X, int Y) {
		firstPositionX = X;
		firstPositionY = Y;
	}
	
	@TargetApi(Build.VERSION_CODES.GINGERBREAD_MR1)
	public void translateFirstPositionForGingerbread() {
		// Offset is the left/top the stamp would have if centered in the parent. With parent width
		// 1000, stamp 200 and first X 700: offset 400, so translate gets 700 - 400 - 100 = 200.
		// translate then subtracts previousPoint from that.
		if (getParent() == null || mStamp == null) {
			return;
		}
		
		int offsetX = ((ViewGroup) getParent()).getWidth() / 2 - mStamp.getWidth() / 2;
		int offsetY = ((ViewGroup) getParent()).getHeight() / 2 - mStamp.getHeight() / 2;

		translate(firstPositionX - offsetX - mStamp.getWidth() / 2, firstPositionY - offsetY - mStamp.getHeight() / 2);
		
		display();
	}
	
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public void translateFirstPositionForHoneycomb() {
		if (mStamp == null) {
			return;
		}
		
		// The target is the first position shifted by half the stamp size, and translate() treats
		// it relative to previousPoint.
		translate(firstPositionX - mStamp.getWidth() / 2, firstPositionY - mStamp.getHeight() / 2);
		
		display();
	}

	public void adjustCornerImages() {
		// Handle and delete containers become the stamp size plus one tool-button width, and both
		// containers share the same params object.
		ViewGroup.LayoutParams params = ((ViewGroup) mScaleButton.getParent()).getLayoutParams();
		params.width = mStamp.getWidth() + getContext().getResources().getDimensionPixelOffset(R.dimen.stamp_tool_btn_width);
		params.height = mStamp.getHeight() + getContext().getResources().getDimensionPixelOffset(R.dimen.stamp_tool_btn_width);
		((ViewGroup) mScaleButton.getParent()).setLayoutParams(params);
		((ViewGroup) mDelete.getParent()).setLayoutParams(params);

		toolBtnWidth = mStamp.getWidth() + getContext().getResources().getDimensionPixelOffset(R.dimen.stamp_tool_btn_width);
		toolBtnHeight = mStamp.getHeight() + getContext().getResources().getDimensionPixelOffset(R.dimen.stamp_tool_btn_width);

		// One-shot global layout listener so the distance and limits are measured after the size
		// changes above have been applied.
		mScaleButton.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
			public void onGlobalLayout() {
				mScaleButton.getViewTreeObserver().removeGlobalOnLayoutListener(this);

				mDistance = getDistanceForInitial();
				
				try {
					// A 60 px handle with a 150 px initial distance gives 0.82 × 60 / 150 = 0.328.
					MIN_SCALE = (float) (0.82 * mScaleButton.getWidth()) / mDistance;

					WindowManager wm = (WindowManager) getContext().getSystemService(Context.WINDOW_SERVICE);
					int screenWidth = wm.getDefaultDisplay().getWidth();
					// The width ratio is taken in float before the 0.6 factor: 1080 / 400 = 2.7,
					// giving 1.62. A zero stamp width throws ArithmeticException here.
					if (mStamp.getWidth() == 0) throw new ArithmeticException();
					MAX_SCALE = (float) screenWidth / mStamp.getWidth() * 0.6F;

					// Outer size captured for getInitialCenterPosition.
					defaultParentWidth = getWidth();
					defaultParentHeight = getHeight();
					
					if (Build.VERSION.SDK_INT > Build.VERSION_CODES.GINGERBREAD_MR1) {
						translateFirstPositionForGingerbread();
					}
				} catch (ArithmeticException e) {
					// stamp has no width yet; scale limits stay unset
				}
			}
		});

		LayoutParams cornerParams = (LayoutParams) corner.getLayoutParams();
		// The frame is the stamp plus one border width on each side, so a 200 px stamp with a 4 px
		// border gives 208.
		cornerParams.width = mStamp.getWidth() + (getResources().getDimensionPixelOffset(R.dimen.stamp_border_width) * 2);
		cornerParams.height = mStamp.getHeight() + (getResources().getDimensionPixelOffset(R.dimen.stamp_border_width) * 2);
		corner.setLayoutParams(cornerParams);

		cornerWidth = cornerParams.width;
		cornerHeight = cornerParams.height;
	}

	/**
	 * Stamp left within the parent: the X of whichever view is moved (this view on old SDKs, the
	 * inner container otherwise) plus the stamp's offset inside it.
	 */
	public float getStampX() {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return ViewHelper.getX(this) + mStamp.getLeft();
		} else {
			return ViewHelper.getX(parent) + mStamp.getLeft();
		}
	}

	public float getStampY() {		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			return ViewHelper.getY(this) + mStamp.getTop();
		} else {
			return ViewHelper.getY(parent) + mStamp.getTop();
		}
	}

	public float getStampWidth() {
		return (float) mStamp.getWidth();
	}

	public float getStampHeight() {
		return (float) mStamp.getHeight();
	}
	
	public int getCenterPointX() {
		return getCenterPosition(mStamp).getX();
	}
	
	public int getCenterPointY() {
		return getCenterPosition(mStamp).getY();
	}

	/**
	 * GONE takes the frame and tool buttons out of layout entirely when the stamp is deselected.
	 */
	public void setSelect(boolean flg) {
		isSelected = flg;
		if (flg) {
			corner.setVisibility(View.VISIBLE);
			mScaleButton.setVisibility(View.VISIBLE);
			mDelete.setVisibility(View.VISIBLE);
		} else {
			corner.setVisibility(View.GONE);
			mScaleButton.setVisibility(View.GONE);
			mDelete.setVisibility(View.GONE);
		}
	}

	private void doDeleteStamp() {
		helper.removeStamp(this);
	}

	/**
	 * Only the stamp's touch listener is toggled; the handle keeps its own. Disabling also clears
	 * the helper's selection.
	 */
	public void setTouchable(boolean flg) {
		isTouchable = flg;
		if (isTouchable) {
			mStamp.setOnTouchListener(this);
			setSelect(false);
		} else {
			mStamp.setOnTouchListener(null);
			helper.notSelect();
		}
	}

	public void display() {
		mStamp.setVisibility(View.VISIBLE);
	}

	/**
	 * Moves by the delta from previousPoint. Pre-Honeycomb clamps margins to [0, parent − own
	 * size]: leftMargin 50, delta 30, parent 500 and width 100 give min(400, 80) = 80.
	 */
	public synchronized void translate(int moveX, int moveY) {
        Rect curRect = new Rect();
        mStamp.getGlobalVisibleRect(curRect);
        
        int x = moveX - previousPoint.getX();
        int y = moveY - previousPoint.getY();
        
        int parentWidth = ((ViewGroup) getParent()).getWidth();
        int parentHeight = ((ViewGroup) getParent()).getHeight();
        
        if(Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB) {
    		RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) getLayoutParams();
    		
    		float moveToX =  Math.min(parentWidth - getWidth(), Math.max(0, params.leftMargin + x));
    		float moveToY =  Math.min(parentHeight - getHeight(), Math.max(0, params.topMargin + y));
    		
    		params.leftMargin = (int) (moveToX);
    		params.topMargin = (int) (moveToY);
    		setLayoutParams(params);
       } else {
    	   // Container X is clamped so the stamp's center stays inside the parent. With stamp left
    	   // 20 and width 100, the allowed range is -70 to parentWidth - 70.
    	   float moveToX =  Math.min(parentWidth - mStamp.getLeft() - mStamp.getWidth() / 2, Math.max(0 - mStamp.getLeft() - mStamp.getWidth() / 2, ViewHelper.getX(parent) + x));
    	   float moveToY =  Math.min(parentHeight - mStamp.getTop() - mStamp.getHeight() / 2, Math.max(0 - mStamp.getTop() - mStamp.getHeight() / 2, ViewHelper.getY(parent) + y));
    	   ViewHelper.setX(parent, moveToX);
    	   ViewHelper.setY(parent, moveToY);
    	}
	}

	/**
	 * No-op on GINGERBREAD_MR1 and older. Demand mode applies the angle as given, touch mode adds
	 * 135, and the field reads back the applied rotation.
	 */
	public void rotate(float addRotate, boolean demandLibraryMode) {
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) return;
		
		float offset;
		if (demandLibraryMode) {
			offset = 0;
		} else {
			offset = 135;
		}
		ViewHelper.setRotation(parent, addRotate + offset);
		rotate = ViewHelper.getRotation(parent);
	}

	/**
	 * Growth is int(default × factor) − default: a 200 px base at 1.5 grows by 100, so the stamp
	 * becomes 300 and each container and the frame gain 100 too.
	 */
	public void scale(float addScale) {
		addScale = Math.min(MAX_SCALE, Math.max(addScale, MIN_SCALE));
		
		ViewGroup.LayoutParams stampParams = mStamp.getLayoutParams();
		int addWidth = (int) (defaultWidth * addScale) - defaultWidth;
		int addHeight = (int) (defaultHeight * addScale) - defaultHeight;
		stampParams.width = defaultWidth + addWidth;
		stampParams.height = defaultHeight + addHeight;
		mStamp.setLayoutParams(stampParams);

		ViewGroup.LayoutParams deleteParams = ((ViewGroup) mDelete.getParent()).getLayoutParams();
		deleteParams.width = toolBtnWidth + addWidth;
		deleteParams.height = toolBtnHeight + addHeight;
		((ViewGroup) mDelete.getParent()).setLayoutParams(deleteParams);
		((ViewGroup) mScaleButton.getParent()).setLayoutParams(deleteParams);

		ViewGroup.LayoutParams cornerParams = corner.getLayoutParams();
		cornerParams.width = cornerWidth + addWidth;
		cornerParams.height = cornerHeight + addHeight;
		corner.setLayoutParams(cornerParams);

		scale = addScale;
	}

	private float getDistance(float x1, float y1, float x2, float y2) {
		return (float) Math.sqrt((Math.pow(x1 - x2, 2)) + (Math.pow(y1 - y2, 2)));
	}

	/**
	 * Measures from the handle's center to the center of the whole view on old SDKs, or of the
	 * stamp otherwise. bottom minus half the height equals the vertical center.
	 */
	private float getDistanceForInitial() {
		Rect cornerRect = new Rect();
		Rect stampRect = new Rect();
		ImageView object;
		View target;
		
		if (Build.VERSION.SDK_INT <= Build.VERSION_CODES.GINGERBREAD_MR1) {
			object = mScaleButton;
			target = this;
		} else {
			object = mScaleButton;
			target = mStamp;
		}

		object.getGlobalVisibleRect(cornerRect);
		target.getGlobalVisibleRect(stampRect);

		return getDistance(stampRect.left + target.getWidth() / 2, stampRect.bottom - target.getHeight() / 2, cornerRect.left + object.getWidth() / 2,
				cornerRect.bottom - object.getHeight() / 2);
	}

	/**
	 * Center in screen coordinates, taken from the global visible rect's origin plus half the view
	 * size.
	 */
	private Point getCenterPosition(View object) {
		Rect rect = new Rect();
		object.getGlobalVisibleRect(rect);
		return new Point(rect.left + object.getWidth() / 2, rect.top + object.getHeight() / 2);
	}
	
	/**
	 * Uses the outer size recorded at first layout instead of the live size, so the center does
	 * not follow later resizing.
	 */
	private Point getInitialCenterPosition(View object) {
		Rect rect = new Rect();
		object.getGlobalVisibleRect(rect);
		return new Point(rect.left + (int) ((float) defaultParentWidth / 2), rect.top + (int) ((float) defaultParentHeight / 2));
	}

	public float getScale() {
		return this.scale;
	}

	public float getRotate() {
		return this.rotate;
	}
	
	public Drawable getStampDrawable() {
		return mStampDrawable;
	}

	public String getUuid() {
		return uuid;
	}
	
	/**
	 * Seeds the drag origin that translate() subtracts, including for the first-position
	 * translations.
	 */
	public void setPreviousPoint(int X, int Y) {
		previousPoint.setX(X);
		previousPoint.setY(Y);
	}
	public void setOnDrawListener(DrawStampListener listener) {
		mListener = listener;
	}

	/**
	 * onDeleteStamp fires after the helper removes the stamp, and onEditStamp fires when a touch
	 * on the stamp or the handle is released.
	 */
	public interface DrawStampListener {
		public abstract void onAddStamp(View object, MotionEvent event);

		public abstract void onDeleteStamp(View object);

		public abstract void onEditStamp(View object);
	}
}
