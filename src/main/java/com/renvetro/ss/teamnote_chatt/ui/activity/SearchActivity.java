/*
 * Hosts the main search screen: in BaseBoundActivity's doCreate hook it sets the search layout and
 * adds a new MainSearchFragment to myContainer. The other hooks do nothing.
 */
package com.renvetro.ss.teamnote_chatt.ui.activity;

import com.renvetro.ss.teamnote_chatt.R;
import com.renvetro.ss.teamnote_chatt.ui.fragment.MainSearchFragment;

/**
 * 検索用アクティビティ
 */
public class SearchActivity extends BaseBoundActivity {
    /**
     * The anonymous class's enclosing class yields "SearchActivity" without writing the name as a
     * literal.
     */
    private static final String TAG = new Object() {}.getClass().getEnclosingClass().getSimpleName();

    @Override
    protected void doCreate() {
        setContentView(R.layout.activity_search);
        MainSearchFragment mainSearchFragment = new MainSearchFragment();
        getSupportFragmentManager().beginTransaction().add(R.id.myContainer, mainSearchFragment).commit();
    }

    @Override
    protected void doInitialize() {
    }

    @Override
    protected void doStartup() {
    }

    @Override
    protected void doFinalize() {
    }
}
