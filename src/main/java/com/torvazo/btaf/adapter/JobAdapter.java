/*
 * Displays storage entries as transfer rows with name, size, date, progress bar, percent text and
 * thumbnail. The adapter registers itself as the ImageLoader's listener at construction. getView
 * starts asynchronous thumbnail loads, and onThumbLoaded or onThumbFailed later finish the same
 * ImageView by revealing the play overlay or putting in a generic file image. Thumbnail metadata
 * is computed once per entry and cached on the entry.
 */
package com.torvazo.btaf.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.torvazo.btaf.items.StorageEntry;
import com.torvazo.btaf.ui.ChooserUtils;
import com.torvazo.common.ImageLoader;
import com.torvazo.common.StorageFile;
import com.torvazo.common.beans.CacheKey;
import com.torvazo.common.chooser.ItemType;
import com.torvazo.common.chooser.ThumbSize;
import com.iodroidapps.btaf.R;

import java.util.List;

public class JobAdapter extends ArrayAdapter<StorageEntry> implements ImageLoader.ImageLoadListener {

    private final LayoutInflater inflater;
    private final ImageLoader thumbLoader;

    public JobAdapter(Context context, List<StorageEntry> dataList, ImageLoader thumbLoader) {
        super(context, 0, dataList);
        this.thumbLoader = thumbLoader;
        inflater = LayoutInflater.from(getContext());

        // Registering in the constructor ensures the callbacks below are wired before the first
        // getView calls thumbLoader.load.
        thumbLoader.setListener(this);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.io_list_row, null);
        }

        final StorageEntry item = getItem(position);

        // basic info
        final TextView textViewTitle = convertView.findViewById(R.id.textViewName);
        textViewTitle.setText(item.getDetail()); // file  name
        // Selecting the title lets it scroll when the row layout gives it marquee ellipsizing.
        textViewTitle.setSelected(true);

        final TextView textViewSize = convertView.findViewById(R.id.textViewInfo);
        textViewSize.setText(item.getExtra()); // file size

        final TextView textViewDate = convertView.findViewById(R.id.textViewDate);
        textViewDate.setText(item.getValue()); // date

        // progress
        final ProgressBar progressBar = convertView.findViewById(R.id.progressBar);
        progressBar.setProgress(item.getProgress());
        // isSelected switches the bar to indeterminate; the same progress is also shown as a
        // percent.
        progressBar.setIndeterminate(item.isSelected());

        final TextView textViewProgress = convertView.findViewById(R.id.textViewProgress);
        // The percent text is built straight from getProgress, so a progress of 42 reads "42%"
        // even while the bar is indeterminate.
        textViewProgress.setText(item.getProgress() + "%");

        // Thumb
        final ImageView imageViewThumb = convertView.findViewById(R.id.imageViewThumb);
        // The entry's description is used as the file's path for the existence check and the
        // thumbnail lookup.
        final StorageFile localFile = new StorageFile(item.getDescription());
        final ImageView imageViewPlay = convertView.findViewById(R.id.imageViewOverlap);

        // reset play icon
        imageViewPlay.setImageResource(0);
        // The overlay is cleared and hidden on every bind so a recycled row never shows the
        // previous item's play icon. It becomes visible again only through onThumbLoaded.
        imageViewPlay.setVisibility(View.GONE);

        // get thumb
        if (localFile.exists()) { // local file
            // The key is computed from the file only when the entry has none, then stored on it,
            // so later binds of the same entry skip ChooserUtils.getThumbInfo.
            CacheKey cacheKey = item.getThumbnail();
            if (cacheKey == null) {
                cacheKey = ChooserUtils.getThumbInfo(localFile);
                item.setThumbnail(cacheKey);
            }
            final ItemType itemType = ItemType.fromCode(cacheKey.getType());
            // A null ItemType gives the generic file icon instead of a loaded thumbnail. Video
            // items get the overlay image now, but it stays hidden until the load succeeds. Other
            // types set resource 0, so the overlay shows nothing even after onThumbLoaded makes it
            // visible.
            if (itemType != null) {
                // set play thumb icon
                imageViewPlay.setImageResource(itemType == ItemType.VIDEO ? R.drawable.ic_video_overlap : 0);

                // set thumb
                thumbLoader.load(imageViewThumb, cacheKey, ThumbSize.SMALL);
            }
            else {
                // set default icon
                ChooserUtils.setFileIcon(imageViewThumb, localFile);
            }
        }
        else {
            // set default icon
            ChooserUtils.setFileIcon(imageViewThumb, localFile);
        }

        return convertView;
    }

    @Override
    public int getLoadingResId(CacheKey cacheKey) {
        // The same placeholder is used for every key while its thumbnail loads.
        return R.drawable.loading;
    }

    @Override
    public void onThumbLoaded(ImageView imageView, CacheKey cacheKey) {
        // set visibility of video play image view
        final ViewParent parent = imageView.getParent();
        // The overlay is found through the thumbnail's current parent, so the callback updates
        // whichever row now holds that ImageView. The instanceof check also covers a null parent.
        if (parent instanceof ViewGroup) {
            final ImageView imageViewPlay = ((ViewGroup)parent).findViewById(R.id.imageViewOverlap);
            if (imageViewPlay != null) {
                imageViewPlay.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * On failure only the thumbnail is replaced; the overlay stays hidden as the last bind left
     * it.
     */
    @Override
    public void onThumbFailed(ImageView imageView, CacheKey cacheKey) {
        // set default thumb
        imageView.setImageResource(R.drawable.unk_file);
    }

}
