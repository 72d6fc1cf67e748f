/*
 * Backs a grid of saved media items, drawing each cell as a cropped thumbnail with an optional
 * play badge and a check mark, and tracks which items are selected. getView reuses cells through a
 * holder, fills the picture through setRow, then shows the check mark when the item is in the
 * selection set. Taps, touches and long presses go to an OnGridEventListener. Selection is capped
 * at ten items unless the adapter is premium, and OnLimitListener is told when the cap blocks an
 * add.
 */
package com.renvetro.ss.teamnote_chatt.ui.adapter;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.activity.info.ScrapInfo;
import com.renvetro.ss.teamnote_chatt.util.LruStampCache;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class ScrapAdapter extends ArrayAdapter<ScrapInfo>  {
	 Context mContext;
	 /**
	  * Selected items in the order they were picked; membership uses ScrapInfo's equals and
	  * hashCode, and adding an item twice leaves one entry.
	  */
	 Set<ScrapInfo> selectSet = new LinkedHashSet<ScrapInfo>();
	 /**
	  * Same list handed to ArrayAdapter, so getCount, getItem and remove all work on one set of
	  * contents.
	  */
	 ArrayList<ScrapInfo> items;
	 OnGridEventListener listener;
	 OnLimitListener limitListener;
	 /**
	  * When true, multiSelect ignores the ten-item cap.
	  */
	 private boolean isPremiumScrap;

	public ScrapAdapter(Context context, int layoutResourceId, ArrayList<ScrapInfo> items, boolean isPremiumScrap) {
        super(context, layoutResourceId, items);
        mContext =context;
        this.items = items;
        this.isPremiumScrap = isPremiumScrap;
    }
	
	public int getCount() {
		return items.size();
	}
	
	public ArrayList<ScrapInfo> getItems() {
		return this.items;
	}
	
	/**
	 * Cell size is applied only when a new cell is inflated; set width and height before the grid
	 * first draws, or cells get a size of 0.
	 */
	int contentWidth;
	public void setContentWidth(int _width) {
		contentWidth = _width;
	}
	
	int contentHeight;
	public void setContentHeight(int _height) {
		contentHeight = _height;
	}
	
	public void setListener(OnGridEventListener _listener) {
		listener = _listener;
	}
	
	public void setLimitListener(OnLimitListener _limitListener) {
		limitListener = _limitListener;
	}
	
	@Override
    public View getView(final int position, View convertView, ViewGroup parent) {

			final ScrapInfo item = getItem(position);
			ViewHolder holder = null;
			
			if (convertView == null) {
				convertView = View.inflate(mContext.getApplicationContext(), R.layout.grid_images, null);
				convertView.setLayoutParams(new AbsListView.LayoutParams(contentWidth, contentHeight));
				holder = new ViewHolder(convertView);
				convertView.setTag(holder);
			} else {
				holder = (ViewHolder)convertView.getTag();
			}
			
			setRow(item, holder);
			
			// A recycled cell keeps the previous item's check state, so visibility is set both
			// ways on every bind.
			if (selectSet.contains(getItem(position))){
				holder.myCheck.setVisibility(View.VISIBLE);
				holder.myCheck.setBackgroundResource(R.drawable.check_bg_checked);
			} else {
				holder.myCheck.setVisibility(View.INVISIBLE);
			}
			
			// Listeners are rebound on each call so a recycled cell reports its current position,
			// not the one it showed before.
			if (listener != null) {
				holder.myTouch.setOnTouchListener(new View.OnTouchListener() {
					@Override
					public boolean onTouch(View v, MotionEvent event) {
						return listener.onTouch(v, event);
					}
				});

				final ViewHolder finalHolder = holder;
				holder.myTouch.setOnClickListener(new View.OnClickListener() {
					@Override
					public void onClick(View v) {
						listener.onClick(v, position, finalHolder.myCheck);
					}
				});
				holder.myTouch.setOnLongClickListener(new View.OnLongClickListener() {
					
					@Override
					public boolean onLongClick(View v) {
						listener.onLongClick(v, position);
						// Returning true consumes the long press so a click is not also delivered.
						return true;
					}
				});
			}
			return convertView;
	}

	/**
	 * Chooses image, video or blank rendering from the MIME type or else the file extension, e.g.
	 * a name ending in ".JPG" takes the image branch whatever its type. Thumbnails are cached by
	 * tid, so the thumbnail bytes are decoded only on a cache miss.
	 */
	private void setRow(ScrapInfo scrapInfo, ViewHolder holder) {
		//ファイル名取得
		String filePath = scrapInfo.getName();
		String tid = scrapInfo.getTid();

		holder.myMedia.setScaleType(ImageView.ScaleType.CENTER_CROP);

		if (scrapInfo.getType().equals("image/png") || scrapInfo.getType().equals("image/jpeg")
				|| scrapInfo.getType().equals("image/gif") || filePath.endsWith(".png") || filePath.endsWith(".jpeg")
				|| filePath.endsWith(".jpg") || filePath.endsWith(".gif") || filePath.endsWith(".PNG")
				|| filePath.endsWith(".JPEG") || filePath.endsWith(".JPG") || filePath.endsWith(".GIF")) {
			Bitmap bitmapThumb = LruStampCache.getBitmap(tid);
			if (bitmapThumb == null) {
				bitmapThumb = BitmapFactory.decodeByteArray(scrapInfo.getThumbnail(), 0, scrapInfo.getThumbnail().length);
				LruStampCache.putBitmap(tid, bitmapThumb);
			}
			holder.myMedia.setImageBitmap(bitmapThumb);
			// Clears the play badge a recycled video cell may still show.
			holder.myVideo.setBackgroundDrawable(null);
			holder.myVideo.setVisibility(View.GONE);
		} else if (scrapInfo.getType().equals("video/mp4") || filePath.endsWith(".mp4") || filePath.endsWith(".MP4")) {
			//サムネイル
			Bitmap bitmapThumb = LruStampCache.getBitmap(tid);
			if(bitmapThumb != null) {
				holder.myMedia.setImageBitmap(bitmapThumb);
			} else {
				bitmapThumb = BitmapFactory.decodeByteArray(scrapInfo.getThumbnail(), 0, scrapInfo.getThumbnail().length);
				LruStampCache.putBitmap(tid, bitmapThumb);
				holder.myMedia.setImageBitmap(bitmapThumb);
			}

			holder.myVideo.setVisibility(View.VISIBLE);
			holder.myVideo.setBackgroundResource(R.drawable.video_play_button);
		} else {
			// Unknown types get no picture, so a reused cell does not keep an older thumbnail.
			holder.myMedia.setImageBitmap(null);
			holder.myVideo.setBackgroundDrawable(null);
			holder.myVideo.setVisibility(View.GONE);
		}
	}

	 /**
	  * Returns the live set, not a copy; changes made by the caller alter the selection.
	  */
	 public Set<ScrapInfo> getSelected() {
		 return selectSet;
	 }
	 
	 public void clearSelected() {
		 selectSet.clear();
	 }
	 
	 public boolean isSelected(int _position) {
		 if (selectSet.contains(getItem(_position))){
			 return true;
		 }
		 return false;
	 }

	 /**
	  * Unlike clearSelected, this also redraws so check marks disappear at once.
	  */
	 public void clearSelect() {
		 selectSet.clear();
		 notifyDataSetChanged();
	 }

	 public void multiSelect(int _position, boolean _isChecked) {
		 ScrapInfo scrapInfo = getItem(_position);
		 multiSelect(scrapInfo, _isChecked);
	 }

	 /**
	  * With the cap in force, an add at nine selected succeeds, but at ten the add is refused and
	  * limitListener fires. Unchecking always removes. No redraw happens here, so the caller must
	  * refresh the grid.
	  */
	 public void multiSelect(ScrapInfo scrapInfo, boolean _isChecked) {
		 if (_isChecked) {
			 if (isPremiumScrap) {
				 selectSet.add(scrapInfo);
			 } else if (selectSet.size() < 10) {
				 selectSet.add(scrapInfo);
			 } else {
				 if (limitListener != null) {
					 limitListener.onLimitSelect();
				 }
			 }
		 } else {
			 selectSet.remove(scrapInfo);
		 }
	 }

	public interface OnGridEventListener{
		void onClick(View v, int position, View check);
		boolean onTouch(View v, MotionEvent event);
		void onLongClick(View v, int position);
	}

	public interface OnLimitListener{
		void onLimitSelect();
	}

	/**
	 * Copies the selection into a new list in selection order, so the caller may change it without
	 * touching the set.
	 */
	public ArrayList<ScrapInfo> getMultipleScrap() {
		ArrayList<ScrapInfo> arrayList = new ArrayList<>();
		for (ScrapInfo scrapInfo : selectSet) {
			arrayList.add(scrapInfo);
		}
		return arrayList;
	}

	@Override
	public void remove(ScrapInfo object) {
		super.remove(object);
		selectSet.remove(object);
	}

	/**
	 * Removes the first item whose raw body equals the given one; the break is needed because
	 * remove changes the list being iterated, which would throw ConcurrentModificationException on
	 * the next step.
	 */
	public void previewReturnRemove(ScrapInfo scrapInfo) {
		if (items != null) {
			for (ScrapInfo s : items) {
				if (s.getToRawBody().equals(scrapInfo.getToRawBody())) {
					remove(s);
					break;
				}
			}
		}
	}


	private class ViewHolder {
		ImageView myMedia = null;
		ImageView myCheck = null;
		ImageView myVideo = null;
		View myTouch;
		ViewHolder(View v) {
			myMedia = v.findViewById(R.id.myImage);
			myCheck = v.findViewById(R.id.myCheck);
			myTouch = v.findViewById(R.id.myTouch);
			myVideo = v.findViewById(R.id.myVideo);
		}
	}
	 /**
	  * Replaces contents in place rather than swapping the list, so items and the ArrayAdapter
	  * backing list stay the same object.
	  */
	 public void refreshList(List<ScrapInfo> scrapInfoList) {
		 items.clear();
		 for (ScrapInfo s : scrapInfoList) {
			 items.add(s);
		 }
		 notifyDataSetChanged();
	 }

	@Override
	public ScrapInfo getItem(int position) {
		return super.getItem(position);
	}

	 public int getSelectedSize() {
		 return selectSet == null ? 0: selectSet.size();
	 }
}
