/*
 * Shows the media directories as a list and, on a tap, tells the host MultiSelectActivity which
 * media the selection screen should show. bindView builds the directory list and its DirAdapter
 * once, from the activity's full media list, and reuses them when the view is recreated. Two rows
 * with fixed labels show either every media item or the items picked in the activity's
 * MultiSelectFragment. Any other row filters the full list by that row's directory path. onResume
 * brings the adapter's selected-photos thumbnail in line with that fragment's current selection.
 */
package library.multiselector.fragment;

import android.app.AlertDialog;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;

import java.util.List;
import java.util.Set;

import library.multiselector.R;
import library.multiselector.activity.MultiSelectActivity;
import library.multiselector.adapter.DirAdapter;
import library.multiselector.common.MediaPathUtil;
import library.multiselector.entity.DirectoryEntity;
import library.multiselector.entity.MediaEntity;

public class DirectoryFragment extends Fragment implements AdapterView.OnItemClickListener {

    /**
     * Null until the first bindView; after that it stays set, so the directory scan is not
     * repeated for this fragment instance.
     */
    List<DirectoryEntity> directoryEntities;

    ListView listView;

    DirAdapter directoryAdapter;

    /**
     * Assigned in bindView, so every use of it must come after bindView has run.
     */
    MultiSelectActivity activity;

    @Override
    public View onCreateView(final LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_dir_list, container, false);
        bindView(root);
        // Runs after bindView because activity is only assigned there.
        activity.notifyToolbar(true, null);
        return root;
    }

    private void bindView(View root) {
        activity = (MultiSelectActivity) this.getActivity();
        listView = root.findViewById(R.id.list_dir);

        // The null check builds the directory list and adapter only once; later onCreateView calls
        // just reattach the existing adapter to the new ListView.
        if(directoryEntities == null) {
            directoryEntities = MediaPathUtil.getDirectories(activity.getAllPaths());
            directoryAdapter = new DirAdapter(this.getActivity(), R.layout.list_item_drawer, directoryEntities, this.getActivity());
            directoryAdapter.insertAllImage(activity.getAllPaths());
            directoryAdapter.insertSelectedImage();
        }

        listView.setAdapter(directoryAdapter);
        listView.setOnItemClickListener(this);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        String dirPath = directoryAdapter.getItem(position).getDirPath();

        // The row's path is compared, ignoring case, against a fixed label; a match shows the
        // activity's full media list with the all-photos title.
        if(dirPath.equalsIgnoreCase("\u5168\u3066\u306e\u5199\u771f")) {

            List<MediaEntity> list = activity.getAllPaths();
            activity.refreshFragment(MultiSelectActivity.FRAGMENT_SELECT, list);
            activity.notifyToolbar(false, getResources().getString(R.string.com_photos_all));

        } else if(dirPath.equalsIgnoreCase("\u9078\u629e\u3057\u305f\u5199\u771f")) {

            // A missing fragment, a missing adapter or zero selected items all show the
            // not-selected dialog and leave the user on this list.
            if(activity.getMultiSelectFragment() == null || activity.getMultiSelectFragment().adapter == null || activity.getMultiSelectFragment().adapter.getSelectedSize() <= 0) {

                new AlertDialog.Builder(activity)
                        .setMessage(R.string.com_not_selected)
                        .setPositiveButton("OK", null)
                        .setCancelable(false)
                        .show();

                return;
            }

            Set<String> selected = activity.getMultiSelectFragment().adapter.getSelected();

            // The selected path strings are turned back into entities so the select screen can
            // show them like any other list.
            List<MediaEntity> list = MediaPathUtil.getEntitiesByPaths(activity, selected);
            activity.refreshFragment(MultiSelectActivity.FRAGMENT_SELECT, list);
            activity.notifyToolbar(false, getResources().getString(R.string.com_photos_selected));

        } else {

            // Any other row is a real directory: its path filters the full list, and its display
            // name becomes the toolbar title.
            List<MediaEntity> list = MediaPathUtil.getFilteringByDirectory(dirPath, activity.getAllPaths());
            activity.refreshFragment(MultiSelectActivity.FRAGMENT_SELECT, list);
            activity.notifyToolbar(false, directoryAdapter.getItem(position).getDirName());
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        refreshThumbnail();
    }

    private void refreshThumbnail() {

        // The first entity resolved from the selected paths becomes the thumbnail of the
        // selected-photos row; if that lookup returns nothing, the old thumbnail is kept.
        if(activity.getMultiSelectFragment() != null && activity.getMultiSelectFragment().adapter != null && activity.getMultiSelectFragment().adapter.getSelectedSize() > 0) {
            Set<String> selected = activity.getMultiSelectFragment().adapter.getSelected();

            List<MediaEntity> list = MediaPathUtil.getEntitiesByPaths(activity, selected);

            if(list != null && list.size() > 0)
                directoryAdapter.refreshSelectedThumbnail(list.get(0).getPath());

        } else if(activity.getMultiSelectFragment() != null && activity.getMultiSelectFragment().adapter != null && activity.getMultiSelectFragment().adapter.getSelectedSize() < 1) {
            // Reached only when the fragment and adapter exist and nothing is selected; if either
            // is null, neither branch runs and the thumbnail is left as it is.
            directoryAdapter.clearSelectedThumbnail();
        }
    }

    public DirAdapter getDirectoryAdapter() {
        return directoryAdapter;
    }

    public void setDirectoryAdapter(DirAdapter directoryAdapter) {
        this.directoryAdapter = directoryAdapter;
    }
}
