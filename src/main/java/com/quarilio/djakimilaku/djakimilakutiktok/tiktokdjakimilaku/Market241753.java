/*
 * Opens a store page for a link held in its own string resource. The target is an Amazon app id,
 * an external store link, or a Play Store path, depending on which store MarketHelper reports.
 * Every branch passes openMarketLink a primary URI and a web URL as its second argument.
 */
package com.quarilio.djakimilaku.djakimilakutiktok.tiktokdjakimilaku;

import android.content.Context;
import android.widget.Toast;

public class Market241753 {

	public void runIntent(final Context activity) {
		Context appContext = activity.getApplicationContext();
		String link = appContext.getResources().getString(R.string.Market241753_sublink);
		if (MarketHelper.isAmazonStore()) {
			String appId = MarketHelper.getAmazonAppId(link);
			
			// If the id is empty, no store is launched and a short toast is shown instead.
			if((appId.length() > 0)) {
				MarketHelper.openMarketLink(activity, "amzn://apps/" + appId,
						"http://www.amazon.com/gp/mas/dl/" + appId);
			} else {
				Toast.makeText(activity, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if(MarketHelper.isExternalStore()) {
			String storeLink = MarketHelper.getExternalStoreLink(activity, link);
			// A null or empty external link does nothing, not even a toast.
			if( (storeLink != null ) &&
				( !storeLink.equals("") )) {
			
				MarketHelper.openMarketLink(activity, storeLink, storeLink);
			}
		} else {
			String webLink = "";
			if(link.startsWith("details?")) {// it's a app
				webLink = "http://play.google.com/store/apps/"+link;
			} else if(link.startsWith("developer?")) {
				webLink = "http://play.google.com/store/apps/"+link;
			} else if(link.startsWith("dev?")) {
				webLink = "https://play.google.com/store/apps/"+link;
			} else {
				webLink = "http://play.google.com/store/"+link;
			}
			MarketHelper.openMarketLink(activity, "market://"+link, webLink);
		}
	}
}
