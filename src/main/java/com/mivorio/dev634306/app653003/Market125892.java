/*
 * Opens the store page from its own string resource, choosing the Amazon Appstore, an alternate
 * store or Google Play as IntentUtils decides. Each choice hands a native link and a web fallback
 * to IntentUtils.openMarketLink.
 */
package com.mivorio.dev634306.app653003;

import android.content.Context;
import android.content.res.Resources;
import android.widget.Toast;

public class Market125892
{
	public void runIntent(Context context)
	{
        Context applicationContext = context.getApplicationContext();
        Resources res = applicationContext.getResources();

        String link = res.getString(R.string.Market125892_sublink);

        if (IntentUtils.useAmazonStore()) {
            // Amazon Appstore
            String linkPart = IntentUtils.toAmazonLinkPart(link);

            // With no usable Amazon link part there is no page to open, so a toast reports the
            // failure.
            if (linkPart.length() > 0) {
                String market = "amzn://apps/" + linkPart;
                String website = "http://www.amazon.com/gp/mas/dl/" + linkPart;

                IntentUtils.openMarketLink(context, market, website);
            } else {
                Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
            }
        } else if (IntentUtils.useAlternateStore()) {
            String marketUrl = IntentUtils.getAlternateStoreUrl(context, link);

            // If the alternate store yields a null or empty URL, nothing is opened and the user
            // gets no feedback.
            if (marketUrl != null && !marketUrl.equals("")) {
                IntentUtils.openMarketLink(context, marketUrl, marketUrl);
            }
        } else {
            // Google Play
            String market = "market://" + link;

            if (!link.startsWith("details?") && !link.startsWith("developer?")) {
                link = "http://play.google.com/store/" + link;
            } else {
                link = "http://play.google.com/store/apps/" + link;
            }

            IntentUtils.openMarketLink(context, market, link);
        }
        return;
	}
}
