/*
 * Fills a grid with greeting background thumbnails, inflating one image cell per BgInfo and asking
 * GreetingManager to load the named thumbnail into it.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.manager.GreetingManager;
import com.renvetro.ss.teamnote_chatt.ui.activity.greeting.BgInfo;

import java.util.List;

public class BgGridAdapter extends ArrayAdapter<BgInfo> {
	
	private GreetingManager mGreetingManager;
	/** レイアウトインフレーター. */
	private LayoutInflater		inflater;

	public BgGridAdapter(Context context, List<BgInfo> thumbList){
		// Resource id 0 is passed because getView inflates griditem_greeting_bg itself and never
		// uses ArrayAdapter's default row.
		super(context, 0, thumbList);
		inflater = (LayoutInflater)context.getSystemService(
				Context.LAYOUT_INFLATER_SERVICE);
		mGreetingManager = new GreetingManager(context);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent){
		// Recycled cells are reused as they are, and the image view is looked up again on each
		// call.
		if (convertView == null){
			convertView = inflater.inflate(R.layout.griditem_greeting_bg,
					parent, false);
		}

		BgInfo bgInfo = getItem(position);

		// A null item leaves the cell's previous image in place.
		if (null != bgInfo) {
			ImageView imgView = (ImageView) convertView.findViewById(R.id.myImage);

			mGreetingManager.loadGreetingImage(bgInfo.getThumbName(), imgView, null);
		}

		return convertView;
	}

}
