/*
 * Holds the criteria for a file search and tests BrowserItems against them through matches. The
 * criteria are a query string, a media scope, size and date filter codes, and numeric size and
 * date bounds. A Search is passed between components as a Parcelable. The Parcel constructor must
 * read the fields in the same order that writeToParcel writes them. An upper bound of -1 removes
 * that limit, and a lower bound of -1 admits every value from -1 upward.
 */
package com.torvazo.common.beans;

import android.os.Parcel;
import android.os.Parcelable;

import com.torvazo.common.AppUtils;
import com.torvazo.common.FileUtils;
import com.torvazo.common.chooser.DateFilter;
import com.torvazo.common.chooser.MediaFilter;
import com.torvazo.common.chooser.ResettableIterator;
import com.torvazo.common.chooser.SizeFilter;

public class Search implements Parcelable {
    protected String query;
    protected MediaFilter scope = MediaFilter.ANY;
    protected SizeFilter sizeFilter = SizeFilter.ANY;
    protected DateFilter dateFilter = DateFilter.ANY;
    protected long minSize = -1;
    protected long maxSize = -1;
    protected long minDate = -1;
    protected long maxDate = -1;

    /**
     * sizeRange, ageRange and resultFilter are not written to the parcel. A restored Search
     * therefore gets fresh range objects and a null resultFilter.
     */
    private SizeRange sizeRange = new SizeRange();
    private AgeRange ageRange = new AgeRange();
    protected ResettableIterator<BrowserItem> resultFilter;

    public Search() {
    }

    protected Search(Parcel source) {
        this.query = source.readString();
        this.scope = MediaFilter.fromCode(source.readInt());
        this.sizeFilter = SizeFilter.fromCode(source.readInt());
        this.dateFilter = DateFilter.fromCode(source.readInt());
        this.minSize = source.readLong();
        this.maxSize = source.readLong();
        this.minDate = source.readLong();
        this.maxDate = source.readLong();
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeString(this.query);
        // A null scope or filter is written as code 0. On reading, fromCode on each enum decides
        // what code 0 becomes.
        dest.writeInt(this.scope != null ? this.scope.code : 0);
        dest.writeInt(this.sizeFilter != null ? this.sizeFilter.code : 0);
        dest.writeInt(this.dateFilter != null ? this.dateFilter.code : 0);
        dest.writeLong(this.minSize);
        dest.writeLong(this.maxSize);
        dest.writeLong(this.minDate);
        dest.writeLong(this.maxDate);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public static final Creator<Search> CREATOR = new Creator<Search>() {
        public Search createFromParcel(Parcel source) {
            return new Search(source);
        }

        public Search[] newArray(int size) {
            return new Search[size];
        }
    };

    public String getQuery() {
        return query;
    }

    public ResettableIterator<BrowserItem> getResultFilter() {
        return resultFilter;
    }

    /**
     * All four tests must pass. A blank query matches every name; otherwise the full name must
     * contain the query, ignoring case.
     */
    public boolean matches(BrowserItem it) {
        return (AppUtils.isBlank(query) || AppUtils.containsIgnoreCase(it.getFullName(), query)) &&
               matchesScope(it.getExtension()) &&
               inSizeRange(it.getSize()) &&
               inDateRange(it.getModified());
    }

    /**
     * A null scope matches everything, the same as ANY. APP compares the extension with "apk"
     * directly, and UNK matches only a blank extension. A constant not listed here throws
     * IllegalArgumentException.
     */
    protected boolean matchesScope(String ext) {
        boolean match = true;
        if (scope != null) {
            switch (scope) {
                case ANY:
                    break;
                case IMAGE:
                    match = FileUtils.isImageFile(ext);
                    break;
                case AUDIO:
                    match = FileUtils.isAudioFile(ext);
                    break;
                case VIDEO:
                    match = FileUtils.isVideoFile(ext);
                    break;
                case APP:
                    match = "apk".equalsIgnoreCase(ext);
                    break;
                case DOC:
                    match = FileUtils.isDocFile(ext);
                    break;
                case UNK:
                    match = AppUtils.isBlank(ext);
                    break;
                default:
                    throw new IllegalArgumentException("Unk. scope: " + scope);
            }
        }
        return match;
    }

    protected boolean inSizeRange(long s) {
        // Both ends are inclusive. With min 100 and max 500, a size of 500 passes and 501 fails;
        // with both bounds at -1, every size from -1 upward passes.
        return s >= minSize && (maxSize == -1 || s <= maxSize);
    }

    protected boolean inDateRange(long d) {
        // Uses the same rule as sizes: maxDate -1 removes the upper limit, and both ends are
        // inclusive.
        return d >= minDate && (maxDate == -1 || d <= maxDate);
    }

    /**
     * A null query prints as "null".
     */
    public String toString() {
        return query + " in scope " + scope;
    }
}
