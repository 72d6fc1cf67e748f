/*
 * Hosts an image picker that swaps two fragments in one container: a directory list shown first,
 * and a multi-select grid shown when a folder is opened. The fragments call refreshFragment to
 * switch screens and notifyToolbar to pass toolbar changes on to a registered ActionBarListener.
 * The image list from MediaPathUtil is loaded in onCreate and cached in allPaths for the fragments
 * to read through getAllPaths. onDestroy releases both fragments' adapters and clears Glide's
 * memory caches.
 */
package library.multiselector.activity;

import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.view.Menu;
import android.view.Window;
import android.view.WindowManager;

import androidx.fragment.app.FragmentActivity;

import com.bumptech.glide.Glide;

import java.util.List;

import library.multiselector.R;
import library.multiselector.common.MediaPathUtil;
import library.multiselector.entity.MediaEntity;
import library.multiselector.fragment.DirectoryFragment;
import library.multiselector.fragment.MultiSelectFragment;

public class MultiSelectActivity extends FragmentActivity{

    private ActionBarListener mActionBarListener;
    List<MediaEntity> allPaths;
    /**
     * Screen codes passed to refreshFragment: FRAGMENT_SELECT opens the multi-select grid and
     * FRAGMENT_LIST returns to the directory list.
     */
    public static int FRAGMENT_SELECT = 1;
    public static int FRAGMENT_LIST = 2;

    DirectoryFragment directoryFragment;
    MultiSelectFragment multiSelectFragment;

    private static final String TAG_DIRECTORY = "directory_fragment";
    private static final String TAG_SELECT = "multi_select_fragment";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_multi_select);

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            // Status-bar color can only be set from Lollipop on, and the
            // FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS flag must be added before setting it.
            window.setStatusBarColor(Color.BLACK);
        }

        setupToolbar();

        setupFragment(savedInstanceState);

        // The image list is queried after the fragments are set up, and the result stays cached in
        // allPaths.
        allPaths = MediaPathUtil.getMediaPath(MultiSelectActivity.this, MediaPathUtil.MediaType.IMAGE);

    }

    public List<MediaEntity> getAllPaths() {

        // If allPaths is still null, the media list is queried again and cached before it is
        // returned.
        if (allPaths != null) {

            return allPaths;
        }else{
            allPaths = MediaPathUtil.getMediaPath(MultiSelectActivity.this, MediaPathUtil.MediaType.IMAGE);

            return allPaths;
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

    }

    protected void setupFragment(Bundle savedInstanceState) {

        // After the activity is recreated, the fragment manager has already restored the fragments
        // under these tags, so they are reused instead of creating duplicates.
        directoryFragment = (DirectoryFragment) getSupportFragmentManager().findFragmentByTag(TAG_DIRECTORY);
        if (directoryFragment == null) {
            directoryFragment = new DirectoryFragment();
        }
        multiSelectFragment = (MultiSelectFragment) getSupportFragmentManager().findFragmentByTag(TAG_SELECT);
        if (multiSelectFragment == null) {
            multiSelectFragment = new MultiSelectFragment();
        }


        // The directory fragment is added only on first creation, because on recreation the
        // manager puts the restored fragment back on its own.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.container, directoryFragment, TAG_DIRECTORY)
                    .commit();
        }
    }

    public void refreshFragment(int st, List<MediaEntity> folderList) {
        // The grid gets the folder's media before it is swapped in, and the transaction goes on
        // the back stack, so Back returns to the directory list.
        if (st == FRAGMENT_SELECT) { // mediaList
            MultiSelectFragment fragment = multiSelectFragment;
            fragment.refreshList(MultiSelectActivity.this, folderList);
            getSupportFragmentManager().beginTransaction().replace(R.id.container, fragment, TAG_SELECT)
                    .addToBackStack(null)
                    .commit();
        } else if (st == FRAGMENT_LIST) {
            DirectoryFragment fragment2 = directoryFragment;

            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.container, fragment2, TAG_DIRECTORY)
                    .commit();

        }
    }

    protected void setupToolbar() {
    }

    @Override
    protected void onPostCreate(Bundle savedInstanceState) {
        super.onPostCreate(savedInstanceState);

    }

    @Override
    public void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);

    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.multi_select, menu);

        return super.onCreateOptionsMenu(menu);
    }

    public void notifyToolbar(boolean isDirectory, String title) {
        // true selects the directory toolbar; false selects the media-list toolbar with the given
        // title. With no listener registered, nothing happens.
        if (isDirectory) {
            if (null != mActionBarListener) {
                getActionBarListener().goToDirectory();
            }
        } else {
            if (null != mActionBarListener) {
                getActionBarListener().gotoMediaList(title);
            }
        }
    }

    @Override
    protected void onDestroy() {

        // Clears each fragment's adapter and drops the references before super.onDestroy, so the
        // lists are emptied while the fragments are still reachable.
        if (multiSelectFragment != null) {
            if (multiSelectFragment.getAdapter() != null) {

                multiSelectFragment.getAdapter().clear();
                multiSelectFragment.setAdapter(null);
            }

            multiSelectFragment = null;
        }

        if (directoryFragment != null) {
            if (directoryFragment.getDirectoryAdapter() != null) {

                directoryFragment.getDirectoryAdapter().clear();
                directoryFragment.setDirectoryAdapter(null);
            }

            directoryFragment = null;
        }

        // Clears both Glide's memory cache and its bitmap pool, then asks the VM to run garbage
        // collection.
        Glide.get(getApplicationContext()).clearMemory();
        Glide.get(getApplicationContext()).getBitmapPool().clearMemory();
        System.gc();

        super.onDestroy();
    }

    public MultiSelectFragment getMultiSelectFragment() {
        return multiSelectFragment;
    }

    public ActionBarListener getActionBarListener() {
        return mActionBarListener;
    }

    public void setActionBarListener(ActionBarListener listener) {
        mActionBarListener = listener;
    }

    // toolbar listener
    public interface ActionBarListener {

        void gotoMediaList(String title);

        void goToDirectory();
    }

}
