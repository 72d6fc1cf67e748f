/*
 * Builds a content URI for a file through the androidx FileProvider. The authority comes from
 * meta-data declared on the library's FileProvider component.
 */
package library.video.utils;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.net.Uri;

import java.io.File;

import library.video.FileProvider;

public class Utils {

    public static Uri getUriForFile(Context context, File file) {
        String authorities = null;
        try {
            PackageManager pm = context.getPackageManager();
            ProviderInfo providerInfo = pm.getProviderInfo(new ComponentName(context, FileProvider.class), PackageManager.GET_META_DATA);
            // If the component lookup fails, authorities stays null and is still passed to
            // getUriForFile.
            authorities = providerInfo.metaData.getString("library.video.FILE_PROVIDER_AUTHORITIES");
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return androidx.core.content.FileProvider.getUriForFile(context, authorities, file);
    }
}
