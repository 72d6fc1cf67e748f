/*
 * Shows a grid of panels, each one a ThemeUtil key string paired with a label resource, and turns
 * a tap into the matching screen. doCreateView wires the header, grid and adapter and stores the
 * hosting MainActivity. doStartup rebuilds the panel list on every start, so the friend plaza
 * panel and the news badge follow the app's current state. The click listener passes the tapped
 * panel's key to doOpen, which either launches an Intent or hands the action to MainActivity.
 * doStartup and doOpen use mParent and mAdapter, so they depend on doCreateView having run first.
 */
package com.renvetro.ss.teamnote_chatt.ui.fragment;

import android.content.Context;
import android.content.Intent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.theme.ThemeUtil;
import com.renvetro.ss.teamnote_chatt.ui.activity.AboutFivetalkActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.AboutPremiumServiceActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.AuthenticationChoiceAppActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.BeginInviteActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.CampaignActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.FortuneActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.MainActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ProfileActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.SettingsActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.StampActivity;
import com.renvetro.ss.teamnote_chatt.ui.activity.ThemeSettingActivity;
import com.renvetro.ss.teamnote_chatt.Intents;
import com.renvetro.ss.teamnote_chatt.util.HeaderManager;

import java.util.ArrayList;
import java.util.List;

/**
 * The "others" tab: a grid of themed panels (the ThemeUtil.OTHER_* icons) that open the app's
 * further screens: profile, news, stamps, theme, fortune, drawing, draw rooms, friend plaza,
 * public accounts, ID search, invitation, campaign, recommended apps, premium, about and settings.
 * The news panel carries the unread news count.
 */
public class MainOthersFragment extends BaseBoundFragment {
    /**
     * The hosting activity, cast in doCreateView; it supplies the drawer, the footer and the
     * actions that do not open through an Intent.
     */
    private MainActivity mParent;
    private GridView myGridView;
    private PanelAdapter mAdapter;

    @Override
    protected View doCreateView(LayoutInflater inflater, ViewGroup container) {
        // Inflated with attachToRoot false, because the view is returned to the caller to attach.
        View view = inflater.inflate(R.layout.fragment_main_others, container, false);
        // The cast throws ClassCastException if this fragment is hosted by any activity other than
        // MainActivity.
        mParent = (MainActivity) getParent();
        HeaderManager header = new HeaderManager(getActivity(), view, getString(R.string.tab_others), new HeaderManager.BaseHeaderOnClickListener() {
            @Override
            public void onClickBtnLeft(View v) {
                // The header's left button, relabelled com_menu just below, opens or closes the
                // parent's left drawer.
                mParent.toggleLeftDrawer();
            }
        });
        ((TextView) header.getBtnLeft()).setText(R.string.com_menu);
        myGridView = getViewById(view, R.id.myGridView);
        // The adapter starts empty; panels appear only once doStartup fills it.
        mAdapter = new PanelAdapter(getActivity());
        myGridView.setAdapter(mAdapter);
        myGridView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                // The grid position indexes the adapter's current list, so the key comes from the
                // same list doStartup built.
                doOpen(mAdapter.getItem(position).key);
            }
        });
        return view;
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
        // The footer is made visible again on every start of this tab.
        mParent.setFooterVisible(true);
        // The friend plaza panel follows its menu setting, and the news badge its unread count.
        List<Panel> panels = new ArrayList<>();
        panels.add(new Panel(ThemeUtil.OTHER_PROFILE, R.string.others_profile));
        panels.add(new Panel(ThemeUtil.OTHER_NEWS, R.string.others_news));
        panels.add(new Panel(ThemeUtil.OTHER_STAMP, R.string.others_stamp));
        panels.add(new Panel(ThemeUtil.OTHER_THEME_SETTING, R.string.others_theme_setting));
        panels.add(new Panel(ThemeUtil.OTHER_FORTUNE, R.string.others_fortune));
        panels.add(new Panel(ThemeUtil.OTHER_DRAWING_CHAT, R.string.others_drawing_chat));
        panels.add(new Panel(ThemeUtil.OTHER_DRAWING_MAIL, R.string.others_drawing_mail));
        panels.add(new Panel(ThemeUtil.OTHER_CIRCLELAND, R.string.others_circleland));
        if (mApp.isFriendPlazaDispMenu()) {
            panels.add(new Panel(ThemeUtil.OTHER_FRIENDPLAZA, R.string.others_friendplaza));
        }
        panels.add(new Panel(ThemeUtil.OTHER_PUBLIC_ACCOUNT, R.string.others_public_account));
        panels.add(new Panel(ThemeUtil.OTHER_IDSEARCH, R.string.others_idsearch));
        panels.add(new Panel(ThemeUtil.OTHER_INVITE, R.string.others_invite));
        panels.add(new Panel(ThemeUtil.OTHER_CAMPAIGN, R.string.others_campaign));
        panels.add(new Panel(ThemeUtil.OTHER_RECOMMEND, R.string.others_recommend));
        panels.add(new Panel(ThemeUtil.OTHER_PURCHASE_SUBSCRIPTION, R.string.others_purchase_subscription));
        panels.add(new Panel(ThemeUtil.OTHER_ABOUT_FIVETALK, R.string.others_about_fivetalk));
        panels.add(new Panel(ThemeUtil.OTHER_SETTING, R.string.others_setting));
        // Clearing first keeps repeated starts from stacking copies. With the friend plaza menu
        // on, the list holds 17 panels, otherwise 16, and the friend plaza panel always sits right
        // after circle land.
        mAdapter.clear();
        mAdapter.addAll(panels);
    }

    @Override
    protected void doFinalize() {
    }

    /**
     * Compares the key against each OTHER_* constant in turn, with the constant as the receiver,
     * so a null key matches nothing. Five keys (drawing chat, drawing mail, circle land, friend
     * plaza, public account) call MainActivity and leave intent null; the others build an Intent.
     */
    private void doOpen(String key) {
        // Used only to build the Intents; the launch itself still goes through the fragment's
        // startActivity.
        Context ctx = getApplicationContext();
        Intent intent = null;
        if (ThemeUtil.OTHER_PROFILE.equals(key)) {
            intent = new Intent(ctx, ProfileActivity.class);
        } else if (ThemeUtil.OTHER_NEWS.equals(key)) {
            // The app builds the news Intent; if it returns null, the check below opens nothing.
            intent = mApp.getNewsIntent();
        } else if (ThemeUtil.OTHER_STAMP.equals(key)) {
            intent = new Intent(ctx, StampActivity.class);
        } else if (ThemeUtil.OTHER_THEME_SETTING.equals(key)) {
            intent = new Intent(ctx, ThemeSettingActivity.class);
        } else if (ThemeUtil.OTHER_FORTUNE.equals(key)) {
            intent = new Intent(ctx, FortuneActivity.class);
        } else if (ThemeUtil.OTHER_DRAWING_CHAT.equals(key)) {
            mParent.doStartDrawingChat();
        } else if (ThemeUtil.OTHER_DRAWING_MAIL.equals(key)) {
            mParent.doStartPainterSelect();
        } else if (ThemeUtil.OTHER_CIRCLELAND.equals(key)) {
            mParent.doStartCircleLand();
        } else if (ThemeUtil.OTHER_FRIENDPLAZA.equals(key)) {
            mParent.doStartFriendPlaza();
        } else if (ThemeUtil.OTHER_PUBLIC_ACCOUNT.equals(key)) {
            mParent.doStartPublicAccount();
        } else if (ThemeUtil.OTHER_IDSEARCH.equals(key)) {
            intent = Intents.getSearchActivity(ctx);
        } else if (ThemeUtil.OTHER_INVITE.equals(key)) {
            intent = new Intent(ctx, BeginInviteActivity.class);
        } else if (ThemeUtil.OTHER_CAMPAIGN.equals(key)) {
            intent = new Intent(ctx, CampaignActivity.class);
        } else if (ThemeUtil.OTHER_RECOMMEND.equals(key)) {
            intent = new Intent(ctx, AuthenticationChoiceAppActivity.class);
        } else if (ThemeUtil.OTHER_PURCHASE_SUBSCRIPTION.equals(key)) {
            intent = new Intent(ctx, AboutPremiumServiceActivity.class);
        } else if (ThemeUtil.OTHER_ABOUT_FIVETALK.equals(key)) {
            intent = new Intent(ctx, AboutFivetalkActivity.class);
        } else if (ThemeUtil.OTHER_SETTING.equals(key)) {
            intent = new Intent(ctx, SettingsActivity.class);
        }
        // Null here means either a MainActivity action has already run or the key matched no
        // branch.
        if (intent != null) {
            startActivity(intent);
        }
    }

    /**
     * One panel a theme key: its icon for the current theme on the panel background, and its name.
     */
    private class PanelAdapter extends ArrayAdapter<Panel> {
        /**
         * Resource 0 is never inflated by the adapter, because getView below inflates
         * griditem_main_others itself.
         */
        PanelAdapter(Context context) {
            super(context, 0);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = convertView;
            // A recycled view is reused as it is; every part below is set again, so nothing
            // carries over from the panel it showed before.
            if (view == null) {
                view = LayoutInflater.from(getContext()).inflate(R.layout.griditem_main_others, parent, false);
            }
            String key = getItem(position).key;
            // The theme id is read on each bind, so a theme change applies to every row bound
            // after it.
            int themeId = mApp.getThemeId();
            view.setBackgroundResource(ThemeUtil.getResourceId(themeId, ThemeUtil.OTHER_GRID_PANEL));
            ImageView myImage = getViewById(view, R.id.myImage);
            TextView myText = getViewById(view, R.id.myText);
            TextView myBadge = getViewById(view, R.id.myBadge);
            // The profile icon exists for the default theme only.
            myImage.setImageResource(ThemeUtil.getResourceId(
                    ThemeUtil.OTHER_PROFILE.equals(key) ? ThemeUtil.THEME_DEFAULT_INDEX : themeId, key));
            myText.setText(getItem(position).label);
            // Only the news panel has a count. For example, 3 unread shows a badge reading 3,
            // while a count of 0, or any other panel, hides the badge with GONE so it takes no
            // space.
            int unread = ThemeUtil.OTHER_NEWS.equals(key) ? mApp.getNewsUnreadCount() : 0;
            myBadge.setText(String.valueOf(unread));
            myBadge.setVisibility(0 < unread ? View.VISIBLE : View.GONE);
            return view;
        }
    }

    /**
     * A panel: its theme key and its name.
     */
    private static class Panel {
        /**
         * One of the ThemeUtil OTHER_* keys; it selects both the icon resource and the branch
         * taken in doOpen.
         */
        final String key;
        /**
         * String resource id of the panel's name.
         */
        final int label;

        Panel(String key, int label) {
            this.key = key;
            this.label = label;
        }
    }
}
