/*
 * Maps file extensions to MIME type strings from a fixed table that is filled once in a static
 * block. fromExtension lower-cases its argument before the lookup, so "JPG" and "jpg" give the
 * same type. Keys are stored without a leading dot, so ".jpg" finds nothing.
 */
package com.torvazo.common;

import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Extension to MIME type table, the fallback when MimeTypeMap does not know an extension.
 */
public class MimeTypes {

	/**
	 * Written only in the static initializer and only read afterwards. Keys must be lower case, or
	 * fromExtension can never reach them.
	 */
	private static final Map<String, String> TYPES = new HashMap<>();

	static {
		TYPES.put("txt", "text/plain");
		TYPES.put("log", "text/plain");
		TYPES.put("csv", "text/csv");
		// Where two spellings of an extension are in use, both map to one type, as htm and html
		// here, and jpg and jpeg below.
		TYPES.put("htm", "text/html");
		TYPES.put("html", "text/html");
		TYPES.put("xml", "text/xml");
		TYPES.put("json", "application/json");
		TYPES.put("pdf", "application/pdf");
		TYPES.put("zip", "application/zip");
		TYPES.put("gz", "application/gzip");
		TYPES.put("tar", "application/x-tar");
		TYPES.put("rar", "application/x-rar-compressed");
		TYPES.put("7z", "application/x-7z-compressed");
		TYPES.put("apk", "application/vnd.android.package-archive");
		TYPES.put("doc", "application/msword");
		TYPES.put("docx", "application/vnd.openxmlformats-officedocument.wordprocessingml.document");
		TYPES.put("xls", "application/vnd.ms-excel");
		TYPES.put("xlsx", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
		TYPES.put("ppt", "application/vnd.ms-powerpoint");
		TYPES.put("pptx", "application/vnd.openxmlformats-officedocument.presentationml.presentation");
		TYPES.put("odt", "application/vnd.oasis.opendocument.text");
		TYPES.put("rtf", "application/rtf");
		TYPES.put("vcf", "text/x-vcard");
		TYPES.put("jpg", "image/jpeg");
		TYPES.put("jpeg", "image/jpeg");
		TYPES.put("png", "image/png");
		TYPES.put("gif", "image/gif");
		TYPES.put("bmp", "image/bmp");
		TYPES.put("webp", "image/webp");
		TYPES.put("svg", "image/svg+xml");
		TYPES.put("mp3", "audio/mpeg");
		TYPES.put("wav", "audio/x-wav");
		TYPES.put("ogg", "audio/ogg");
		TYPES.put("m4a", "audio/mp4");
		TYPES.put("aac", "audio/aac");
		TYPES.put("flac", "audio/flac");
		TYPES.put("amr", "audio/amr");
		TYPES.put("mid", "audio/midi");
		TYPES.put("mp4", "video/mp4");
		TYPES.put("3gp", "video/3gpp");
		TYPES.put("mkv", "video/x-matroska");
		TYPES.put("webm", "video/webm");
		TYPES.put("avi", "video/x-msvideo");
		TYPES.put("mov", "video/quicktime");
		TYPES.put("wmv", "video/x-ms-wmv");
		TYPES.put("flv", "video/x-flv");
	}

	/**
	 * Returns null for a null or unknown extension; the case of the extension does not matter.
	 */
	public static String fromExtension(String extension) {
		// Locale.US fixes the lower-casing rules. Under a Turkish default locale, "MID" would
		// become "mıd" with a dotless i and miss its key.
		return extension == null ? null : TYPES.get(extension.toLowerCase(Locale.US));
	}
}
