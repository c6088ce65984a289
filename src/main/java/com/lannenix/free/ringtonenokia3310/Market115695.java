/*
 * Opens a store page for the link held in the Market115695_sublink string, building Amazon,
 * secondary-store or Play addresses through StoreLauncher, which receives an app-scheme URI and an
 * http URL.
 */
package com.lannenix.free.ringtonenokia3310;

import android.content.Context;
import android.widget.Toast;

public class Market115695 {
	public void runIntent(Context context) {
		String subLink = context.getApplicationContext().getResources().getString(R.string.Market115695_sublink);

		if ( StoreLauncher.isAmazonMarket() ) {
			String amazonId = StoreLauncher.amazonIdFor(subLink);

			// An empty id leaves nothing to open, so a short toast reports it instead.
			if ( amazonId.length() > 0 ) {
				String marketUri = "amzn://apps/" + amazonId;
				String marketUrl = "http://www.amazon.com/gp/mas/dl/" + amazonId;

				StoreLauncher.openStore(context, marketUri, marketUrl);
			} else {
				Toast.makeText(context, R.string.unable_to_open_market_link, Toast.LENGTH_SHORT).show();
			}
		} else if ( StoreLauncher.isSecondaryStore() ) {
			String foundUrl = StoreLauncher.findStoreId(context, subLink);
			// A null or empty result opens nothing, and no message is shown.
			if (foundUrl != null && !foundUrl.equals("")) {
				StoreLauncher.openStore(context, foundUrl, foundUrl);
			}
		} else {
			String marketUri = "market://" + subLink;
			String marketUrl = subLink.startsWith("details?") || subLink.startsWith("developer?") ?
					"http://play.google.com/store/apps/" + subLink :
					"http://play.google.com/store/" + subLink;

			StoreLauncher.openStore(context, marketUri, marketUrl);
		}
	}
}
