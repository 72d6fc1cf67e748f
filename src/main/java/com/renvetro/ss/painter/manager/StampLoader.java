/*
 * Finds the key image of the first available stamp by walking the pack list in order and loading
 * each pack's entry list until one pack has at least one entry. getFirstStamp loads the pack list,
 * resets the shared index downloadedNum, and starts deployFirstStamp, which calls itself again
 * from each entry-list callback. The first entry of the first non-empty pack gives the key file
 * name, and that image is loaded and handed to the listener. If no pack yields an entry, the
 * listener gets false and null. If the pack list itself fails to load, the listener is never
 * called.
 */
package com.renvetro.ss.painter.manager;

import android.content.Context;

import com.renvetro.ss.teamnote_chatt.App;
import com.renvetro.ss.teamnote_chatt.database.DbStampEntry;
import com.renvetro.ss.teamnote_chatt.database.DbStampPack;
import com.renvetro.ss.teamnote_chatt.manager.StampManager;

import java.util.List;

public class StampLoader extends StampManager {

    App mApp;

    public StampLoader(Context context) {
        super(context);
    }


    /**
     *
     * loadPackList ->
     * loadEntryList ->
     * StampLoader.loadLocalEntryImage(code, keyFileName, listener)
     */

    public void getFirstStamp(final OnLocalStampLoadListener listener) {
        loadPackList(true, true, new OnStampPackListLoadListener() {
            @Override
            public void onStampPackListLoaded(boolean success, List<DbStampPack> packList) {
                if (!success) return;
                downloadedNum = 0;
                deployFirstStamp(packList, listener);
            }
        });
    }


    /**
     * Index of the next pack to try. It is reset each time getFirstStamp receives the pack list,
     * so a later call starts again from the first pack.
     */
    int downloadedNum = 0;

    private void deployFirstStamp(final List<DbStampPack> packList, final OnLocalStampLoadListener listener) {
        // Once every pack has been tried, this check fails and control falls through to the
        // failure callback.
        if (downloadedNum < packList.size()) {
            if (packList != null && packList.size() >= 1) {
                final DbStampPack pack = packList.get(downloadedNum);
                loadEntryList(pack.code, new OnStampEntryListLoadListener() {
                    @Override
                    public void onStampEntryListLoaded(boolean success, List<DbStampEntry> entryList) {
                        // Advanced before branching so that a retry moves on to the next pack.
                        // With packs A (empty) and B, A's callback sets the index to 1 and the
                        // recursion loads B.
                        downloadedNum++;
                        if (success && entryList.size() > 0) {
                            DbStampEntry entry = entryList.get(0);
                            // Same naming rule as the pager's grid adapter, so "a.gif" becomes
                            // "a_key.png".
                            int length = entry.file.indexOf(".png");
                            if (length == -1) {
                                length = entry.file.indexOf(".gif");
                            }
                            String keyFileName = entry.file.substring(0, length) + "_key.png";
                            loadLocalEntryImage(pack.code, keyFileName, listener);
                        } else {
                            // Try the next pack, or report failure once all packs are exhausted
                            deployFirstStamp(packList, listener);
                        }
                    }
                });
                // Returning here means the failure callback below runs only when no pack is left
                // to try.
                return;
            }
        }
        listener.onLocalStampLoaded(false, null);
    }
}
