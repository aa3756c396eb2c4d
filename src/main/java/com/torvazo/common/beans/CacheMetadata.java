/*
 * Describes the source file of a cached bitmap and converts to and from a JSON string. It records
 * a type, a format code, an optional header signature, the length, the modified time and an
 * optional extra string. An instance is built from a live file, from explicit values, or from JSON
 * written by toJson. sameAs and equals then compare length, modified time and, optionally, the
 * signature. The format is kept as an int code (0 for JPEG, 1 for PNG) so that it serializes as a
 * plain number.
 */
package com.torvazo.common.beans;

import android.graphics.Bitmap;

import com.torvazo.common.AppUtils;
import com.torvazo.common.ArrayParser;
import com.torvazo.common.FileUtils;
import com.torvazo.common.Logger;
import com.torvazo.common.StorageFile;

import java.io.IOException;
import java.util.Arrays;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * JSON-serializable bitmap cache metadata.
 */
public class CacheMetadata {
    private static final String TAG = CacheMetadata.class.getName();

    private int type;
    private int format;
    private byte[] signature;
    private long length;
    private long modified;
    private String extra;

    /**
     * When src is not a regular file, length is stored as 0 but lastModified is still read. The
     * header signature is read only when it is requested and the file exists. A read failure is
     * logged and leaves signature null rather than failing construction.
     */
    public CacheMetadata(int type, Bitmap.CompressFormat format, StorageFile src,
                         boolean withSignature, String extra) {
        this.type = type;
        this.extra = extra;
        this.format = formatToCode(format);
        boolean ok = src.isFile();
        this.length = ok ? src.length() : 0;
        this.modified = src.lastModified();
        if (withSignature && ok) {
            try {
                this.signature = FileUtils.readFileHeader(src);
            } catch (IOException ex) {
                Logger.warn(TAG, "failed to get signature: " + src, ex);
            }
        }
    }

    public CacheMetadata(int type, Bitmap.CompressFormat format, byte[] signature, long length,
                         long modified, String extra) {
        this.type = type;
        this.format = formatToCode(format);
        this.signature = signature;
        this.length = length;
        this.modified = modified;
        this.extra = extra;
    }

    /**
     * Leaves every field at its default of 0 or null when json is blank.
     */
    public CacheMetadata(String json) {
        parseJson(json);
    }

    public int getType() {
        return type;
    }

    public Bitmap.CompressFormat getFormat() {
        return codeToFormat(format);
    }

    public byte[] getSignature() {
        return signature;
    }

    public long getLength() {
        return length;
    }

    public long getModified() {
        return modified;
    }

    public String getExtra() {
        return extra;
    }

    public void setSignature(byte[] signature) {
        this.signature = signature;
    }

    public String toJson() {
        String json;
        try {
            JSONObject jso = new JSONObject();
            jso.put("type", type);
            jso.put("format", format);
            if (signature != null) {
                // Arrays.toString writes the bytes as a bracketed, comma-separated decimal list
                // such as [1, -2, 3]; decodeSignature hands this form to ArrayParser.
                jso.put("signature", Arrays.toString(signature));
            }
            jso.put("length", length);
            jso.put("modified", modified);
            if (extra != null) {
                jso.put("extra", extra);
            }
            json = jso.toString();
        } catch (JSONException ex) {
            Logger.error(TAG, "json build error", ex);
            json = null;
        }
        return json;
    }

    /**
     * Ignores type, format and extra. With withSignatures false, only length and modified time
     * must match. Arrays.equals treats two null signatures as equal.
     */
    public boolean sameAs(CacheMetadata other, boolean withSignatures) {
        return length == other.length &&
                modified == other.modified &&
                (!withSignatures || Arrays.equals(signature, other.signature));
    }

    @Override
    public boolean equals(Object o) {
        // equals always includes the signature, which matches hashCode: both use length, modified
        // time and the signature.
        return this == o || o instanceof CacheMetadata && sameAs((CacheMetadata) o, true);
    }

    @Override
    public int hashCode() {
        // Folds each 64-bit long into 32 bits by XOR-ing its two halves, then combines the three
        // parts with multiplier 31.
        int r = (int) (length ^ (length >>> 32));
        r = 31 * r + (int) (modified ^ (modified >>> 32));
        r = 31 * r + Arrays.hashCode(signature);
        return r;
    }

    @Override
    public String toString() {
        return toJson();
    }

    // privates

    private void parseJson(String json) {
        // type, format, length and modified are required. If a later one is missing, the parse
        // stops after the earlier ones were already assigned, so the object is left partly filled.
        if (!AppUtils.isBlank(json)) {
            JSONObject jso;
            try {
                jso = new JSONObject(json);
                type = jso.getInt("type");
                format = jso.getInt("format");
                // The signature key is optional; when it is absent the signature stays null.
                try {
                    signature = decodeSignature(jso.getString("signature"));
                } catch (JSONException ex2) {
                    // ok, no signature
                }
                length = jso.getLong("length");
                modified = jso.getLong("modified");
            } catch (JSONException ex) {
                Logger.error(TAG, "json parse error", ex);
                return;
            }
            // extra is read only after all required keys succeed, because the error path above
            // returns early.
            try {
                extra = jso.getString("extra");
            } catch (JSONException ex2) {
                // ok, optional
            }
        }
    }

    private int formatToCode(Bitmap.CompressFormat format) {
        // PNG maps to 1; every other format, and null, maps to 0.
        int code = 0; // jpeg
        if (format != null) {
            switch (format) {
                case PNG:
                    code = 1;
                    break;
                default:
                    break;
            }
        }
        return code;
    }

    private Bitmap.CompressFormat codeToFormat(int code) {
        Bitmap.CompressFormat fmt;
        // A code other than 0 or 1 read from JSON makes getFormat throw IllegalArgumentException.
        switch (code) {
            case 0:
                fmt = Bitmap.CompressFormat.JPEG;
                break;
            case 1:
                fmt = Bitmap.CompressFormat.PNG;
                break;
            default:
                throw new IllegalArgumentException("Unk. format: " + code);
        }
        return fmt;
    }

    private byte[] decodeSignature(String signature) {
        byte[] decoded = ArrayParser.parseByteList(signature, (byte) 0);
        // A null result and an empty array both become null, so parsing never stores an empty
        // signature.
        return decoded == null || decoded.length <= 0 ? null : decoded;
    }
}
