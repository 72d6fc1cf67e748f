/*
 * Shows a list of sports in a RecyclerView under a header whose left button goes back.
 * onViewCreated binds the views, builds the header, creates the CompositeDisposable and sets up
 * the adapter over listSport. doInitialize requests the sports through GetSportTask, fills
 * listSport on success and redraws the list. doFinalize clears the subscriptions, so pending
 * results are dropped. getSport depends on initView having created mCompositeDisposable and
 * mSportAdapter.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import androidx.annotation.Nullable;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.listener.ClickItemSelectTeamListener;
import com.renvetro.ss.teamnote_chatt.ui.adapter.SportAdapter;
import com.renvetro.ss.teamnote_chatt.ui.model.Sport;
import com.renvetro.ss.teamnote_chatt.ui.model.Team;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallback;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.BaseCallbackTask;
import com.renvetro.ss.teamnote_chatt.ui.network.tasks.GetSportTask;
import com.renvetro.ss.teamnote_chatt.ui.response.SportResponse;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import io.reactivex.disposables.CompositeDisposable;

import java.util.ArrayList;

import okhttp3.Headers;

public class SportFragment extends BaseBoundFragment implements ClickItemSelectTeamListener{

    private final int MODE_VIEW = 0;
    private Context mContext;
    @BindView(R.id.rvSport)
    RecyclerView mRvSport;
    private SportAdapter mSportAdapter;
    /**
     * mMode is assigned only MODE_VIEW in this class, so doChangeMode always takes its MODE_VIEW
     * branch.
     */
    private int mMode = MODE_VIEW;
    private ArrayList<Sport> listSport = new ArrayList<>();
    private HeaderOnClickListener mHeaderOnClickListener;
    private HeaderManager mHeaderManager;

    private CompositeDisposable mCompositeDisposable;

    @Nullable
    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        return inflater.inflate(R.layout.fragment_sport, container, false);
    }

    @Override
    protected void doStartup() {

    }

    @Override
    public void onViewCreated(View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ButterKnife.bind(this, view);
        initView(view);
        initAction();
    }

    private void initView(View view) {
        // mContext is the host activity; HeaderOnClickListener later casts it to Activity to
        // trigger back navigation.
        mContext = getActivity();
        mHeaderOnClickListener = new HeaderOnClickListener();
        mHeaderManager = new HeaderManager(getActivity(), view, mContext.getResources().getString(R.string.sport_type), mHeaderOnClickListener);
        // doChangeMode reads the left button from mHeaderManager, so it must run after the header
        // is created on the line above.
        doChangeMode();
        mCompositeDisposable = new CompositeDisposable();

        // The adapter must exist before any getSport result arrives, because onSuccess calls
        // mSportAdapter.notifyDataSetChanged.
        handlerDataListSport();
    }

    private void getSport(){
        // Earlier results are cleared first, so a repeated request replaces the list instead of
        // appending duplicate sports.
        listSport.clear();
        BaseCallbackTask<SportResponse> getSportTask = new GetSportTask(getContext());
        // The subscription is added to mCompositeDisposable so that doFinalize can cancel it; a
        // result that arrives after the cancel is not delivered to these callbacks.
        mCompositeDisposable.add(getSportTask.observable(new BaseCallback.OnFinishCallbackListener<SportResponse>() {
            @Override
            public void onSuccess(SportResponse response, Headers headers) {
                // A null response is ignored and adds nothing to the list.
                if (response != null){
                    listSport.addAll(response.getmSports());
                    mSportAdapter.notifyDataSetChanged();
                }
            }

            @Override
            public void onError(Object response, Headers headers) {
                // Errors are only logged, and onFailed ignores the code entirely, so neither case
                // changes the screen.
                Log.d("Error....","...........");
            }

            @Override
            public void onFailed(Integer code) {

            }
        }));
    }

    @Override
    protected void doInitialize() {
        getSport();
    }

    @Override
    protected void doFinalize() {
        if (mCompositeDisposable != null) {
            // clear disposes every pending subscription but leaves the container usable, so
            // getSport can add new ones if doInitialize runs again.
            mCompositeDisposable.clear();
        }
    }

    private void handlerDataListSport(){
        mSportAdapter = new SportAdapter(listSport, App.mRxBus);
        mRvSport.setLayoutManager(new LinearLayoutManager(mContext));
        mRvSport.setAdapter(mSportAdapter);
    }

    private void initAction() {
    }

    private void doChangeMode() {
        Button btnLeft = (Button) mHeaderManager.getBtnLeft();

        // Only MODE_VIEW has behaviour: it shows the left button with the back label. Any other
        // mode leaves the header as HeaderManager built it.
        switch (mMode) {
            case MODE_VIEW:
                btnLeft.setVisibility(View.VISIBLE);
                btnLeft.setText(R.string.com_back);
                break;
            default:
                break;
        }
    }

    @Override
    public void onClickItemSelectTeamSuccess(Team team, boolean isApplication) {

    }

    @Override
    public void onLongClickItemSelectTeam(Team team, int position, boolean isApplication) {

    }


    /**
     * Handles header presses; only the left button is overridden here, and pressing it acts like
     * the system back key on the host activity.
     */
    private class HeaderOnClickListener extends HeaderManager.BaseHeaderOnClickListener {

        /**
         * 「戻る」ボタン押下時の処理.
         *
         * @param view 画面
         */
        @Override
        public void onClickBtnLeft(View view) {
            ((Activity) mContext).onBackPressed();
        }
    }

}
