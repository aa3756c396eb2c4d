/*
 * Keeps a cached configuration value for one endpoint only while it passes a caller-supplied
 * Checker. When the ConfigFetcher reports the entry expired for the level range, verify requests a
 * fresh value, sending the key, the package name and the language; otherwise it rechecks the value
 * already cached. A value that fails the checker leads to the cached entry being cleared.
 */
package com.torvazo.common;

import android.content.ContextWrapper;

import com.torvazo.common.beans.Request;
import com.torvazo.common.beans.RequestKeys;
import com.torvazo.common.beans.RequestParam;
import com.torvazo.common.chooser.BodyType;

public class RequestVerifier {
		private static final String TAG = RequestVerifier.class.getName();

		private final ContextWrapper context;
		private final String key;
		private final Checker checker;
		private final ConfigFetcher requester;
		private final RequestKeys endpoint;
		private int minLevel = 1, maxLevel = 1;
		
		public RequestVerifier(ContextWrapper context, String key, String url, Checker checker) {
			this.context = context;
			this.key = key;
			this.checker = checker;
			this.requester = new ConfigFetcher(context);
			this.endpoint = new RequestKeys(url);
		}
		
		public RequestVerifier setMinLevel(int minLevel) {
			this.minLevel = minLevel;
			return this;
		}
		
		public ConfigFetcher getRequester() {
			return requester;
		}
		
		public void verify() {
			// Both levels default to 1; only the minimum can be changed through setMinLevel.
			if (requester.isExpired(endpoint, minLevel, maxLevel)) {
				Request r = Request.create(AppUtils.getConfigString(), BodyType.ENCODED)
						     .addParam(new RequestParam("key", key))
							 .addParam(new RequestParam("pkg", context.getPackageName()))
							 .addParam(new RequestParam("lang", AppUtils.getLanguage(context.getResources(), "en")))
							 .addToken();
				
				requester.fetch(r, endpoint, new ConfigFetcher.Callback() {
					@Override
					public void onSuccess() {
					}

					@Override
					public void onFailure() {
						clearCache();
					}

					@Override
					public boolean accept(String s) {
						// Returning false rejects the fetched string; clearCache then also drops
						// the stored entry if that entry fails the checker.
						if (checkResult(s)) {
							return true;
						} else {
							clearCache();
							return false;
						}
					}
				});
			} else {
				clearCache();
			}
		}
		
		/**
		 * Clears only when the cached value fails the checker, so a valid cached entry survives a
		 * failed fetch.
		 */
		private void clearCache() {
			if (!checkResult(requester.getCachedValue(endpoint))) {
				requester.clear(endpoint);
			}
		}
		
		
		private boolean checkResult(String s) {
			return checker.check(s);
		}
		
		public interface Checker {
			boolean check(String value);
		}
}
