/*
 * Holds the icon and title of one quick-action menu item, each passed in directly or looked up by
 * resource id through the context's resources. A package-visible weak reference to the item's view
 * lets that view be collected while the item lives.
 */
package com.braratia.QuickAction;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.View;

import java.lang.ref.WeakReference;

/**
 * Data object for a QuickAction menu item.
 */
public class QuickAction {
	/**
	 * Stores both values unchecked.
	 */
	public QuickAction(Drawable drawable, CharSequence title) {
		mDrawable = drawable;
		mTitle = title;
	}

	/**
	 * Only the icon is resolved from resources.
	 */
	public QuickAction(Context context, int drawableId, CharSequence title) {
		Resources res = context.getResources();
		mDrawable = res.getDrawable(drawableId);
		mTitle = title;
	}

	/**
	 * Only the title is resolved, as a string resource.
	 */
	public QuickAction(Context context, Drawable drawable, int id) {
		Resources res = context.getResources();
		mDrawable = drawable;
		mTitle = res.getString(id);
	}

	/**
	 * Resolves both from resource ids.
	 */
	public QuickAction(Context context, int drawableId, int id) {
		Resources res = context.getResources();
		mDrawable = res.getDrawable(drawableId);
		mTitle = res.getString(id);
	}

	/**
	 * Icon to use
	 */
	public Drawable mDrawable;

	/**
	 * Action title
	 */
	public CharSequence mTitle;

	/**
	 * View of this action in the layout.
	 */
	WeakReference<View> mView;
}
