/*
 * Describes an HTTP-style request as a URL spec, a body type, headers and named params, and turns
 * the params into either a URL-encoded string or a list of multipart body parts. Builder methods
 * change the instance and return it for chaining. resolveBodyType picks the body type from the
 * params present when it is called, so it reflects only params added before that call.
 * getQueryString encodes primitive params only, while buildBody emits a multipart sequence of
 * strings, StorageFile objects and byte arrays and adds each part's byte length to the given
 * Counter.
 */
package com.torvazo.common.beans;

import android.net.Uri;

import com.torvazo.common.AppUtils;
import com.torvazo.common.StorageFile;
import com.torvazo.common.chooser.BodyType;
import com.torvazo.common.chooser.ConnectionConfigurer;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class Request {
	private final Map<String, KeyValue> headers = new HashMap<String, KeyValue>();
	private final Map<String, RequestParam> params = new HashMap<String, RequestParam>();
	private String spec;
	private BodyType bodyType;
	private ConnectionConfigurer configurer;

	private Request(String spec, BodyType bodyType) {
		this.spec = spec;
		this.bodyType = bodyType;
	}

	public static Request create(final String spec, final BodyType bodyType) {
		return new Request(spec, bodyType);
	}

	public static Request createDefault(final String url) {
		return create(url, BodyType.NONE);
	}

	public String getSpec() {
		return spec;
	}

	public BodyType getBodyType() {
		return bodyType;
	}

	public ConnectionConfigurer getConfigurer() {
		return configurer;
	}

	/**
	 * Params are keyed by name, so adding a second param with an existing name replaces the first.
	 */
	public Request addParam(final RequestParam param) {
		params.put(param.getName(), param);
		return this;
	}

	/**
	 * Re-parses spec with Android's Uri on every call and appends the encoded name=value pair, so
	 * spec must be parseable as a URI; repeating a name appends another pair rather than replacing
	 * the first.
	 */
	public Request appendQueryParam(final String name, final String value) {
		Uri.Builder builder = Uri.parse(spec).buildUpon();
		builder.appendQueryParameter(name, value);
		spec = builder.build().toString();
		return this;
	}

	public Request addToken() {
		return appendQueryParam("token", AppUtils.generateRandomToken());
	}

	/**
	 * The checks run in order: no params gives EMPTY, any reference param gives MULTIPART, and
	 * otherwise ENCODED. For example, two primitive params plus one StorageFile reference yields
	 * MULTIPART.
	 */
	public Request resolveBodyType() {
		if (hasParams()) {
			if (hasFsFileParams()) {
				bodyType = BodyType.MULTIPART;
			} else {
				bodyType = BodyType.ENCODED;
			}
		} else {
			bodyType = BodyType.EMPTY;
		}
		return this;
	}

	public KeyValue[] getHeaders() {
		Collection<KeyValue> collection = headers.values();
		return collection.toArray(new KeyValue[collection.size()]);
	}

	public boolean hasParams() {
		return !params.isEmpty();
	}

	/**
	 * Stops at the first param whose isReference is true.
	 */
	public boolean hasFsFileParams() {
		boolean hasRef = false;
		for (RequestParam p : params.values()) {
			if (p.isReference()) {
				hasRef = true;
				break;
			}
		}
		return hasRef;
	}

	/**
	 * Values come from a HashMap, so param order in the query string and the body does not follow
	 * insertion order.
	 */
	public RequestParam[] getParams() {
		Collection<RequestParam> collection = params.values();
		return collection.toArray(new RequestParam[collection.size()]);
	}

	public String getQueryString() throws UnsupportedEncodingException {
		return encodeParams(getParams());
	}

	public List buildBody(Counter counter) throws UnsupportedEncodingException {
		return buildMultipartParts(getParams(), counter);
	}

	@Override
	public String toString() {
		return bodyType + ":\nSpec:" + spec + "\nParams:" + Arrays.toString(getParams());
	}

	/**
	 * Returns null, not an empty string, for null or empty input, and throws
	 * IllegalArgumentException at the first non-primitive param. Values go through String.valueOf
	 * and are then UTF-8 form-encoded, but names are appended as they are. For example, a=1 and
	 * b="x y" give a=1&b=x+y.
	 */
	private static String encodeParams(final RequestParam[] params) throws UnsupportedEncodingException {
		String data = null;
		if (params != null && params.length != 0) {
			StringBuilder sb = new StringBuilder();
			for (int i = 0; i < params.length; i++) {
				RequestParam dp = params[i];
				if (!dp.isPrimitive()) {
					throw new IllegalArgumentException("Invalid param (must be Primitive): " + dp);
				}
				sb.append(dp.getName());
				sb.append("=");
				sb.append(URLEncoder.encode(String.valueOf(dp.getValue()), "UTF-8"));
				if (i < params.length - 1) {
					sb.append("&");
				}
			}
			data = sb.toString();
		}
		return data;
	}

	/**
	 * Returns null when there are no params. All primitives go into one form part named params
	 * that holds their encoded query string, placed before one part per reference param. A param
	 * that is neither primitive nor reference throws. Every part uses the fixed boundary *****,
	 * and the list ends with the closing --*****-- marker.
	 */
	private static List buildMultipartParts(final RequestParam[] params, final Counter counter) throws UnsupportedEncodingException {
		List data = null;
		if (params == null || params.length == 0) {
			return data;
		}
		List<RequestParam> primitives = new ArrayList<RequestParam>();
		List<RequestParam> references = new ArrayList<RequestParam>();
		for (RequestParam dp : params) {
			if (dp.isPrimitive()) {
				primitives.add(dp);
			} else if (dp.isReference()) {
				references.add(dp);
			} else {
				throw new IllegalArgumentException("Invalid param (must be Primitive, FsFile or Binary): " + dp);
			}
		}
		data = new ArrayList();
		String paramEncodedData = encodeParams(primitives.toArray(new RequestParam[primitives.size()]));
		if (paramEncodedData != null) {
			addPart(data, counter, "--*****\r\n");
			addPart(data, counter, "Content-Disposition: form-data; name=\"params\"\r\n");
			addPart(data, counter, "\r\n");
			addPart(data, counter, paramEncodedData);
			addPart(data, counter, "\r\n");
		}
		for (RequestParam ff : references) {
			Object val = ff.getValue();
			String oname = null;
			Object ovalue = null;
			// A reference value is either a StorageFile, sent as the file itself under its name,
			// or else cast to KeyedBlob and sent as its data under its key; any other type fails
			// with ClassCastException.
			if (val instanceof StorageFile) {
				StorageFile f = ((StorageFile) val);
				oname = f.getName();
				ovalue = f;
			} else {
				KeyedBlob kb = ((KeyedBlob) val);
				oname = kb.getKey();
				ovalue = kb.getData();
			}
			addPart(data, counter, "--*****\r\n");
			addPart(data, counter, "Content-Disposition: form-data; name=\"" + ff.getName() + "\";filename=\"" + oname + "\"\r\n");
			addPart(data, counter, "\r\n");
			addPart(data, counter, ovalue);
			addPart(data, counter, "\r\n");
		}
		addPart(data, counter, "--*****--\r\n");
		return data;
	}

	/**
	 * Values of any other type are dropped without being added or counted. Strings are counted in
	 * bytes of the platform default charset, so "\r\n" adds 2.
	 */
	private static void addPart(List parts, Counter counter, Object value) {
		if (value instanceof String) {
			String val = (String) value;
			parts.add(val);
			counter.add(val.getBytes().length);
		} else if (value instanceof StorageFile) {
			StorageFile f = (StorageFile) value;
			parts.add(f);
			counter.add(f.length());
		} else if (value instanceof byte[]) {
			byte[] bs = (byte[]) value;
			parts.add(bs);
			counter.add(bs.length);
		}
	}
}
