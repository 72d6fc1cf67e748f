/*
 * Wraps the platform video view so that one registered listener hears of each start() and pause()
 * call. The listener is told only after the base view has acted on the call. With no listener set,
 * both calls behave exactly as in the base view.
 */
package library.video.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.VideoView;

/**
 * VideoView that tells a listener when playback starts and when it is paused.
 */
public class HSVideoView extends VideoView {

    public interface OnPlayerStateChangeListener {
        void onStartPlaying();

        void onPause();
    }

    /**
     * Null until setOnPlayerStateChangeListener is called; each later call replaces the previous
     * listener, and passing null silences it.
     */
    private OnPlayerStateChangeListener mListener;

    public HSVideoView(Context context) {
        super(context);
    }

    public HSVideoView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public HSVideoView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnPlayerStateChangeListener(OnPlayerStateChangeListener listener) {
        mListener = listener;
    }

    @Override
    public void start() {
        // The base start runs first, so the listener is told only once playback has been
        // requested.
        super.start();
        if (mListener != null) {
            mListener.onStartPlaying();
        }
    }

    @Override
    public void pause() {
        super.pause();
        if (mListener != null) {
            mListener.onPause();
        }
    }
}
