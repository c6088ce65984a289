package com.lannenix.free.ringtonenokia3310;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

/**
 * Opens the app's page in the store the phone uses.
 */
public final class StoreLauncher {

    private StoreLauncher() {
    }

    /**
     * @return true on a phone whose maker is Amazon
     */
    public static boolean isAmazonMarket() {
        return "Amazon".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return true on a phone whose maker ships its own store in place of the usual one
     */
    public static boolean isSecondaryStore() {
        return "HUAWEI".equalsIgnoreCase(Build.MANUFACTURER);
    }

    /**
     * @return the package id that a "details?id=…" sublink names, or "" when it names none
     */
    public static String amazonIdFor(String subLink) {
        return subLink.startsWith("details?id=") ? subLink.substring("details?id=".length()) : "";
    }

    /**
     * @return the secondary store's address for the sublink, or null when it has no id or no app on
     * the phone opens it
     */
    public static String findStoreId(Context context, String subLink) {
        String id = amazonIdFor(subLink);
        String storeUri = "appmarket://details?id=" + id;
        if (id.length() == 0 || new Intent(Intent.ACTION_VIEW, Uri.parse(storeUri))
                .resolveActivity(context.getPackageManager()) == null) {
            return null;
        }
        return storeUri;
    }

    /**
     * Opens the store address, or the web address when no app on the phone opens the store's.
     */
    public static void openStore(Context context, String uri, String fallbackUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(uri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(fallbackUrl));
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
    }
}
