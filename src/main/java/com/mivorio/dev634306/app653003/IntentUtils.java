package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;

/**
 * Intents the sections send: an email, and a store link. The store comes from the settings
 * "use_amazon_store", "use_alternate_store" and "alternate_store_url"; Google Play by default.
 */
public final class IntentUtils {

    static void sendEmail(Context context, String address, String subject, String text) {
        Intent intent = new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + address));
        intent.putExtra(Intent.EXTRA_EMAIL, new String[] {address});
        intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        intent.putExtra(Intent.EXTRA_TEXT, text);
        context.startActivity(intent);
    }

    /** Opens the store app's link, or the web address when no app handles it. */
    static void openMarketLink(Context context, String marketUri, String webUrl) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(marketUri));
        if (intent.resolveActivity(context.getPackageManager()) == null) {
            intent.setData(Uri.parse(webUrl));
        }
        context.startActivity(intent);
    }

    private static SharedPreferences settings() {
        return PreferenceManager.getDefaultSharedPreferences(MivorioApplication.getContext());
    }

    static boolean useAmazonStore() {
        return settings().getBoolean("use_amazon_store", false);
    }

    static boolean useAlternateStore() {
        return settings().getBoolean("use_alternate_store", false);
    }

    /** The Amazon form of a Play sublink: details?id=pkg -> android?p=pkg, developer?id=x -> android?s=x; "" otherwise. */
    static String toAmazonLinkPart(String link) {
        if (link.startsWith("details?id=")) {
            return "android?p=" + link.substring(11);
        }
        return link.startsWith("developer?id=") ? "android?s=" + link.substring(13) : "";
    }

    /** The alternate store's address for a Play sublink, or null when none is set or it is empty. */
    static String getAlternateStoreUrl(Context context, String link) {
        String base = PreferenceManager.getDefaultSharedPreferences(context).getString("alternate_store_url", null);
        return base == null || base.isEmpty() ? null : base + link;
    }
}
