/*
 * Static helpers that work out a package's install state through PackageManager, derive a
 * package-name prefix, and map web-view asset paths to asset names.
 */
package com.norratro.utils.android;

import android.content.Context;
import android.content.pm.PackageManager;

/**
 * How games are installed and where bundled files live in the APK's assets.
 */
public class AssetResolver {

    private static final String ASSET_ROOT = "/android_asset/";

    /**
     * 2 when the package (null: this application) was installed from a store, so games are
     * launched directly through the store; 1 when it is not installed; 0 otherwise (run by the
     * ticket loader).
     */
    public static int getInstallMode(Context context, String packageName) {
        try {
            String name = (packageName != null) ? packageName : context.getPackageName();
            // getPackageInfo throws NameNotFoundException for a missing package, which gives 1.
            // Any other exception gives 0.
            context.getPackageManager().getPackageInfo(name, 0);
            return (context.getPackageManager().getInstallerPackageName(name) != null) ? 2 : 0;
        } catch (PackageManager.NameNotFoundException e) {
            return 1;
        } catch (Exception e) {
            return 0;
        }
    }

    /** The package-name prefix of the platform's games in the store: this package's parent. */
    public static String getPrefix(Context context) {
        String name = context.getPackageName();
        // Keeps everything up to and including the last dot: "a.b.c" gives "a.b.". A name without
        // a dot gives "".
        return name.substring(0, name.lastIndexOf('.') + 1);
    }

    /**
     * The asset name of a path under file:///android_asset/ (or /android_asset/), or null when
     * the path is not in the assets. Appending an extension to the path appends it to the result.
     */
    public static String findAssetPath(String path) {
        if (path.startsWith("file://")) {
            path = path.substring("file://".length());
        }
        return path.startsWith(ASSET_ROOT) ? path.substring(ASSET_ROOT.length()) : null;
    }
}
