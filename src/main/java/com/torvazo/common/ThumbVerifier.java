/*
 * Decides whether a cached thumbnail is out of date by comparing its stored CacheMetadata with its
 * source. The item type picks the check: file-based entries are compared with the file on disk,
 * HTTP images with a response's length, last-modified time and header bytes, and groups through
 * each member listed in their JSON extra, recursing into verify. For these checks, true means a
 * difference was found. Entries without metadata or of another type go to the ThumbChecker, giving
 * false when none is set.
 */
package com.torvazo.common;

import android.content.Context;

import com.torvazo.common.beans.CacheMetadata;
import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.ThumbSet;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThrowingConnectionConfigurer;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.util.Arrays;
import java.util.Iterator;

import org.json.JSONException;
import org.json.JSONObject;

public class ThumbVerifier {
	private static final String TAG = ThumbVerifier.class.getName();
	
	private ThumbChecker checker;
	
	private Context context;
	
	public boolean verify(ThumbSet thumb, CancelFlag cancelFlag) {
		boolean result = false;
		CacheMetadata in = thumb.getInfo();
		if (in != null) {
			ItemType type = ItemType.fromCode(in.getType());
			if (type != null) {
				if (type.isFileBased()) {
					return verifySignature(thumb);
				} else if (type == ItemType.HTTP_IMAGE) {
					return verifyHttpImage(thumb, cancelFlag);
				} else if (type == ItemType.GROUP) {
					return verifyGroup(thumb, cancelFlag);
				}
			}
		}

		if (checker == null) {
			Logger.error(TAG, "Unverifiable thumb: " + thumb);
		} else {
			result = checker.check(thumb);
		}

		return result;
	}

	/**
	 * Returns true when the file is missing or its metadata differs. When the metadata matches,
	 * the header is read only if a signature was stored, and any difference from that signature
	 * gives true; with no stored signature both sides are null and the result is false.
	 */
	private boolean verifySignature(ThumbSet thumb) {
		boolean result = true;
		StorageFile file = new StorageFile(thumb.getKey());
		if (file.exists()) {
			CacheMetadata in = thumb.getInfo();
			boolean fileUnchanged = in.sameAs(new CacheMetadata(0, null, file, false, null), false);
			if (fileUnchanged) {
				byte[] thumbSignature = null;
				if (in.getSignature() != null) {
					try {
						thumbSignature = FileUtils.readFileHeader(file);
					} catch (IOException e) {
						Logger.warn(TAG, "failed to get signature: " + thumb.getKey(), e);
					}
				}
				// If reading the header fails, thumbSignature stays null and differs from a stored
				// signature, so the thumb counts as changed.
				result = !Arrays.equals(thumbSignature, in.getSignature());
			}
		}
		return result;
	}
	
	private boolean verifyHttpImage(final ThumbSet thumb, final CancelFlag cancelFlag) {
		// Serves only as a boolean that the callback can set: cancelled here means a mismatch.
		final CancelFlag mismatch = new CancelFlag();
		// Without a connection, or if the request throws before the callback sets anything, the
		// result is false and the thumb counts as current.
		if (NetworkUtils.isConnected(context)) {
			try {
				ConfigFetcher.requestUrl(thumb.getKey(), cancelFlag, new ThrowingConnectionConfigurer(){
					
					@Override
					public void configure(HttpURLConnection conn) throws IOException {
						if (cancelFlag != null && cancelFlag.isCancelled()) {
							return;
						}
						
						// Any response other than 200 counts as a mismatch.
						if (conn.getResponseCode() != HttpURLConnection.HTTP_OK) {
							mismatch.setCancelled(true);
							return;
						}
						
						CacheMetadata in = thumb.getInfo();
						long contentLength = AppUtils.getContentLength(conn);
						long lastModified = conn.getLastModified();
						// Both the length and the modified time must equal the stored values
						// before the header bytes are compared.
						if (contentLength == in.getLength() && lastModified == in.getModified()) {
							byte[] thumbSignature = null;
							if (in.getSignature() != null) {
								try {
									thumbSignature = FileUtils.readHeader(conn.getInputStream(), true);
								} catch (IOException e) {
									Logger.warn(TAG, "failed to get signature: " + thumb.getKey(), e);
								}
							}
							
							boolean result = Arrays.equals(thumbSignature, in.getSignature());
							mismatch.setCancelled(result ? false : true);
						} else {
							mismatch.setCancelled(true);
						}
					}
					
				});
			} catch (Exception e) {
				Logger.error(TAG, "isMissingExternal error", e);
			}
		}
	 	
		return mismatch.isCancelled();
	}
	
	private boolean verifyGroup(ThumbSet thumb, CancelFlag cancelFlag) {
		String json = thumb.getInfo().getExtra();
		boolean result = false;
		boolean hasInfo = !AppUtils.isBlank(json);
		try {
			if (hasInfo) {
				JSONObject thumbInfo = new JSONObject(json);
				// The loop stops at the first member that reports true, so one changed member
				// marks the whole group; bad JSON is logged and the result found so far is
				// returned.
				for (Iterator iterator = thumbInfo.keys(); iterator.hasNext() && !result;) {
					if (cancelFlag != null && cancelFlag.isCancelled()) {
						break;
					}

					// Verify individual thumbs in set
					String thumbKey = (String) iterator.next();
					CacheMetadata in = new CacheMetadata(thumbInfo.getString(thumbKey));
					ThumbSet t = new ThumbSet(thumbKey, in);
					result = verify(t, cancelFlag);
				}
			}
		} catch (JSONException e) {
			Logger.error(TAG, "parse thumb info extra json error", e);
		}
		
		return result;
	}
	
	public interface ThumbChecker {
		boolean check(ThumbSet result);
	}

}
