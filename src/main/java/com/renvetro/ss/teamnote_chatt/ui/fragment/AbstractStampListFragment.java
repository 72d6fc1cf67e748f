/*
 * Base class for stamp list fragments: subclasses supply data and progress refreshes, stamp reset
 * and their ProgressBar, and show/hide toggle that bar, so getProgressBar must not return null.
 * The nested interface reports cancel clicks and deleted category ids.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.view.View;
import android.widget.ProgressBar;

import com.renvetro.ss.teamnote_chatt.entity.StampEntity;

import java.util.List;

public abstract class AbstractStampListFragment extends BaseBoundFragment {

    public abstract void refreshData(
            StampEntity.CornerResult cornerResult);

    public abstract void refreshProgress(final String cornerIdString,
            StampEntity.CornerResult cornerResult);

    public abstract void resetStamp(List<String> categoryIds);

    protected abstract ProgressBar getProgressBar();

    public void showProgressBar() {
        getProgressBar().setVisibility(View.VISIBLE);
    }

    public void hideProgressBar() {
        getProgressBar().setVisibility(View.GONE);
    }

    public interface IStampListFragmentListener {

        void onCancelClicked();

        void onStampDeleted(List<String> categoryIds);
    }

}
