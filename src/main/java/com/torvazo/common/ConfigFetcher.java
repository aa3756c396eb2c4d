/*
 * Fetches a text value over HTTP(S) on a background thread and caches it in shared preferences
 * under three keys from a RequestKeys: the value, the time of the last fetch attempt and the time
 * the value was last stored. fetch stamps the attempt time, runs requestLines, joins the lines it
 * kept and hands the text to the main-thread handler, which clears the cache on a remove response
 * or saves the text if the callback accepts it. The static helpers share openConnection, which
 * resolves the body type, sets the method and headers and writes any body. readLines then reads
 * the status and, for 200, the body lines.
 */
package com.torvazo.common;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;

import com.torvazo.common.beans.CancelFlag;
import com.torvazo.common.beans.Counter;
import com.torvazo.common.beans.KeyValue;
import com.torvazo.common.beans.Request;
import com.torvazo.common.beans.RequestKeys;
import com.torvazo.common.chooser.BodyType;
import com.torvazo.common.chooser.ConnectionConfigurer;
import com.torvazo.common.chooser.ThrowingConnectionConfigurer;

import java.io.BufferedReader;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.ProtocolException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.List;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class ConfigFetcher {
	private static final String TAG = ConfigFetcher.class.getName();

	/**
	 * All three methods run on the main-thread handler. onSuccess fires only after a remove
	 * response, accept decides whether other text is saved, and onFailure fires only when an
	 * exception is thrown, so a non-200 status calls none of them.
	 */
	public interface Callback {
		void onSuccess();

		boolean accept(String response);

		void onFailure();
	}

	private final Context context;
	private final ToastHandler mainThread;
	private SharedPreferences prefs;

	public ConfigFetcher(Context context) {
		this.context = context;
		this.mainThread = new ToastHandler(context);
		this.prefs = AppUtils.getPrefs(context);
	}

	public SharedPreferences getPrefs() {
		return prefs;
	}

	/**
	 * keys is checked before the thread starts, so a missing key fails on the caller's thread
	 * instead of inside the background thread.
	 */
	public void fetch(final Request request, final RequestKeys keys, final Callback callback) {
		if (keys == null) {
			throw new IllegalArgumentException("No response key: " + request);
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				// The attempt time is written synchronously before the request, so it is recorded
				// even when the request fails or returns a non-200 status.
				prefs.edit().putLong(keys.getLrKey(), System.currentTimeMillis()).commit();
				try {
					final List<String> list = new ArrayList<>();
					int ret = requestLines(request, null, list);
					if (ret == HttpURLConnection.HTTP_OK) {
						// Lines are joined with "\n" between them and none after the last, so
						// lines "a" and "b" become "a\nb"; blank and "#" lines were already
						// dropped by readLines.
						StringBuilder builder = new StringBuilder();
						for (int i = 0; i < list.size(); i++) {
							builder.append(list.get(i));
							if (i < list.size() - 1) {
								builder.append("\n");
							}
						}
						final String text = builder.toString().trim();
						mainThread.post(new Runnable() {
							@Override
							public void run() {
								if (isRemoveToken(text)) {
									clear(keys);
									if (callback != null) {
										callback.onSuccess();
									}
								} else {
									// With no callback, every non-remove text goes to save, which
									// still refuses blank text, such as a body made only of
									// comment lines.
									if (callback == null || callback.accept(text)) {
										save(keys, text);
									}
								}
							}
						});
					}
				} catch (Exception e) {
					// Covers network and SSL errors and also the IllegalArgumentException or
					// IllegalStateException thrown by openConnection for bad requests.
					Logger.error(TAG, "request error: " + keys, e);
					mainThread.post(new Runnable() {
						@Override
						public void run() {
							if (callback != null) {
								callback.onFailure();
							}
						}
					});
				}
			}
		}).start();
	}

	public String getCachedValue(RequestKeys keys) {
		return prefs.getString(keys.getKey(), null);
	}

	public long getFetchedTime(RequestKeys keys) {
		return prefs.getLong(keys.getLrKey(), -1);
	}

	public long getUpdatedTime(RequestKeys keys) {
		return prefs.getLong(keys.getLuKey(), -1);
	}

	/**
	 * A stored-time stamp takes priority: once a value has been saved, only its age is compared to
	 * updatedLimit. For example, a value saved 3 days ago with updatedLimit 7 is not expired even
	 * if fetchedLimit is 1. Without one, the value is expired if it was never fetched or the last
	 * attempt is at least fetchedLimit days old.
	 */
	public boolean isExpired(RequestKeys keys, int updatedLimit, int fetchedLimit) {
		long ft = getFetchedTime(keys);
		long ut = getUpdatedTime(keys);
		if (ut != -1) {
			return (long) AppUtils.daysSince(ut) >= updatedLimit;
		} else {
			return ft == -1 || (long) AppUtils.daysSince(ft) >= fetchedLimit;
		}
	}

	public void clear(RequestKeys keys) {
		// The attempt time is kept, so after a clear isExpired falls back to the fetchedLimit
		// check.
		prefs.edit().remove(keys.getKey()).remove(keys.getLuKey()).apply();
	}

	// A "_REM" response asks to drop the cached value
	private boolean isRemoveToken(String str) {
		return "_REM".equals(str);
	}

	private void save(RequestKeys keys, String str) {
		if (!AppUtils.isBlank(str) && !isRemoveToken(str)) {
			prefs.edit().putString(keys.getKey(), str)
					.putLong(keys.getLuKey(), System.currentTimeMillis()).apply();
		} else {
			Logger.error(TAG, "Invalid response to save: " + str);
		}
	}

	/**
	 * Returns the HTTP status, and respList is filled only for 200 and when it is non-null. The
	 * connection is disconnected whether reading returns or throws.
	 */
	public static int requestLines(Request request, CancelFlag cancelFlag, List<String> respList)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(request, cancelFlag);
			return readLines(conn, cancelFlag, respList);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	/**
	 * configure receives the connection after any request body has been written, so it can read
	 * the response itself. The connection is disconnected when configure returns or throws.
	 */
	public static void requestWith(Request request, CancelFlag cancelFlag, ThrowingConnectionConfigurer configurer)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection conn = null;
		try {
			conn = openConnection(request, cancelFlag);
			configurer.configure(conn);
		} finally {
			if (conn != null) {
				conn.disconnect();
			}
		}
	}

	public static void requestUrl(String url, CancelFlag cancelFlag, ThrowingConnectionConfigurer configurer)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		requestWith(Request.createDefault(url), cancelFlag, configurer);
	}

	private static HttpURLConnection openConnection(Request request, CancelFlag cancelFlag)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection conn;
		// NONE is resolved by the request itself before the switch; any type other than EMPTY,
		// ENCODED or MULTIPART is rejected.
		if (request.getBodyType() == BodyType.NONE) {
			request.resolveBodyType();
		}
		conn = openUrl(new URL(request.getSpec()));
		try {
			switch (request.getBodyType()) {
				case EMPTY:
					// EMPTY is sent as a GET with no body, so any params would be dropped; that
					// case throws instead.
					if (request.hasParams()) {
						throw new IllegalStateException("Lost params: " + request);
					}
					applyHeaders(conn, request, -1);
					break;
				case ENCODED:
					String qstr = request.getQueryString();
					if (qstr == null) {
						throw new IllegalArgumentException("Malformed params: " + request);
					}
					// Content-Length is the byte length of the query string as returned by
					// getBytes().
					applyHeaders(conn, request, qstr.getBytes().length);
					writeBody(conn, cancelFlag, qstr);
					break;
				case MULTIPART:
					Counter totalLen = new Counter();
					// buildBody adds up the byte count of its parts in totalLen, which becomes the
					// Content-Length.
					List<Object> body = request.buildBody(totalLen);
					if (body == null) {
						throw new IllegalArgumentException("Malformed params: " + request);
					}
					applyHeaders(conn, request, totalLen.getTotal());
					writeBody(conn, cancelFlag, body.toArray());
					break;
				default:
					throw new IllegalArgumentException("Unk. request type: " + request.getBodyType());
			}
		} catch (IOException | RuntimeException e) {
			// The caller gets no connection to close, so a failed setup or upload closes it here.
			conn.disconnect();
			throw e;
		}
		return conn;
	}

	private static HttpURLConnection openUrl(URL sub)
			throws IOException, KeyManagementException, NoSuchAlgorithmException {
		HttpURLConnection con;
		// The scheme is compared case-insensitively; any other scheme, such as ftp, throws.
		if (sub.getProtocol().equalsIgnoreCase("http")) {
			con = (HttpURLConnection) sub.openConnection();
		} else if (sub.getProtocol().equalsIgnoreCase("https")) {
			SSLContext sc = null;
			// Below Lollipop an "SSL" context is tried first. When that algorithm is missing, or
			// on Lollipop and later, a TLSv1.2 context is used.
			if (Build.VERSION.SDK_INT < Build.VERSION_CODES.LOLLIPOP) {
				try {
					sc = SSLContext.getInstance("SSL");
				} catch (NoSuchAlgorithmException e) {
					Logger.warn(TAG, "SSL not found");
				}
			}
			if (sc == null) {
				sc = SSLContext.getInstance("TLSv1.2");
			}
			// Default trust managers: server certificates are validated by the system
			sc.init(null, null, new SecureRandom());
			// This replaces the process-wide default factory of HttpsURLConnection, so it applies
			// to HTTPS connections opened afterwards as well as this one.
			HttpsURLConnection.setDefaultSSLSocketFactory(sc.getSocketFactory());
			con = (HttpsURLConnection) sub.openConnection();
		} else {
			throw new IllegalArgumentException("No http connection: " + sub);
		}
		return con;
	}

	private static void applyHeaders(HttpURLConnection connection, Request request, long length)
			throws ProtocolException {
		// The fixed headers are set first and the request's own headers after them, so a
		// same-named request header overrides them. The request's configurer runs last and can
		// change anything. length is ignored for EMPTY.
		connection.setRequestProperty("Content-Language", "en-US");
		connection.setRequestProperty("User-Agent", "Mozilla/5.0 (Windows NT 6.1; WOW64) AppleWebKit/537.36 (KHTML, like Gecko) Chrome/27.0.1453.116 Safari/537.36");
		switch (request.getBodyType()) {
			case EMPTY:
				connection.setRequestMethod("GET");
				break;
			case ENCODED:
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
				connection.setRequestProperty("Content-Length", Long.toString(length));
				break;
			case MULTIPART:
				connection.setRequestMethod("POST");
				connection.setRequestProperty("Content-Type", "multipart/form-data;boundary=*****");
				connection.setRequestProperty("Content-Length", Long.toString(length));
				break;
			default:
				throw new IllegalArgumentException("Unk. request type: " + request.getBodyType());
		}
		connection.setDoInput(true);
		// Output is enabled only for body-carrying POSTs, so a GET never opens an output stream.
		connection.setDoOutput(request.getBodyType() == BodyType.ENCODED || request.getBodyType() == BodyType.MULTIPART);
		for (KeyValue pair : request.getHeaders()) {
			connection.setRequestProperty(pair.getKey(), pair.getValue());
		}
		ConnectionConfigurer configurer = request.getConfigurer();
		if (configurer != null) {
			configurer.configure(connection);
		}
	}

	/**
	 * Parts are written in order. Strings go through writeBytes, which writes the low byte of each
	 * char. A StorageFile is read whole in 2048-byte chunks, byte arrays are written as they are,
	 * and other types are skipped. A cancel between parts stops the remaining parts, but what was
	 * already written is still flushed.
	 */
	private static void writeBody(HttpURLConnection conn, CancelFlag cancelFlag, Object... body) throws IOException {
		if (body == null || body.length == 0) {
			return;
		}
		DataOutputStream request = null;
		try {
			request = new DataOutputStream(conn.getOutputStream());
			for (Object obj : body) {
				if (cancelFlag != null && cancelFlag.isCancelled()) {
					break;
				}
				if (obj instanceof String) {
					request.writeBytes((String) obj);
				} else if (obj instanceof StorageFile) {
					byte[] data = FileUtils.readBytes((StorageFile) obj, 2048, cancelFlag);
					request.write(data);
				} else if (obj instanceof byte[]) {
					request.write((byte[]) obj);
				}
			}
			request.flush();
		} finally {
			if (request != null) {
				try {
					// A close failure is ignored so it does not replace the result of the write.
					request.close();
				} catch (IOException e) {
				}
			}
		}
	}

	/**
	 * The body is read only for 200 and a non-null list. Each line is trimmed before filtering, so
	 * "  # x" is also skipped. A cancel stops the reading but keeps the lines already added;
	 * stopped is only logged.
	 */
	private static int readLines(HttpURLConnection conn, CancelFlag cancelFlag, List<String> respList) throws IOException {
		BufferedReader in = null;
		boolean stopped = false;
		int resp = -1;
		try {
			resp = conn.getResponseCode();
			if (resp == HttpURLConnection.HTTP_OK && respList != null) {
				in = new BufferedReader(new InputStreamReader(conn.getInputStream()));
				String inputLine;
				while ((inputLine = in.readLine()) != null) {
					boolean shouldAbort = (cancelFlag != null && cancelFlag.isCancelled());
					stopped = shouldAbort;
					if (shouldAbort) {
						break;
					}
					inputLine = inputLine.trim();
					// Skip blank lines and comment lines
					if (!inputLine.equals("") && !inputLine.startsWith("#")) {
						respList.add(inputLine);
					}
				}
			}
		} finally {
			if (in != null) {
				try {
					in.close();
				} catch (IOException e) {
				}
			}
		}
		Logger.debug(TAG, "http response code is " + resp + " - stopped is " + stopped);
		return resp;
	}
}
