// Stand-in for a class of SimonVT's MessageBar, outside code that no registry serves: written from
// this app's calls, with the members they use.
package net.simonvt.messagebar;

import android.os.Handler;
import android.os.Looper;
import android.os.Parcelable;
import android.view.View;
import android.widget.TextView;

/**
 * A bar over the bottom of a screen that shows a short message with an action button for a few
 * seconds. It works on the views of the mb__messagebar layout inflated into the given view.
 */
public class MessageBar {
    /** How long a message stays, in milliseconds. */
    private static final int DURATION = 5000;

    /** Receives the click of the action button. */
    public interface OnMessageClickListener {
        void onMessageClick(Parcelable token);
    }

    private final View mContainer;
    private final TextView mTextView;
    private final TextView mButton;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private OnMessageClickListener mClickListener;

    private final Runnable mHideRunnable = new Runnable() {
        @Override
        public void run() {
            mContainer.setVisibility(View.GONE);
        }
    };

    public MessageBar(View v) {
        mContainer = v.findViewById(R.id.mbContainer);
        mContainer.setVisibility(View.GONE);
        mTextView = (TextView) v.findViewById(R.id.mbMessage);
        mButton = (TextView) v.findViewById(R.id.mbButton);
        mButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                hide();
                if (mClickListener != null) {
                    // Messages are shown without a token.
                    mClickListener.onMessageClick(null);
                }
            }
        });
    }

    /**
     * Shows the bar. A null message keeps the text already in getTextView(); a null action text
     * hides the button.
     */
    public void show(String message, String actionMessage) {
        if (message != null) {
            mTextView.setText(message);
        }
        if (actionMessage != null) {
            mButton.setText(actionMessage);
            mButton.setVisibility(View.VISIBLE);
        } else {
            mButton.setVisibility(View.GONE);
        }
        mContainer.setVisibility(View.VISIBLE);
        mHandler.removeCallbacks(mHideRunnable);
        mHandler.postDelayed(mHideRunnable, DURATION);
    }

    private void hide() {
        mHandler.removeCallbacks(mHideRunnable);
        mContainer.setVisibility(View.GONE);
    }

    public TextView getTextView() {
        return mTextView;
    }

    public void setOnClickListener(OnMessageClickListener listener) {
        mClickListener = listener;
    }
}
