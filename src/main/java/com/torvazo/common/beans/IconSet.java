/*
 * Maps cache-key item types, extensions and MIME types to drawable resource ids. Zero means no
 * icon throughout: the per-type fields start at zero and the lookups return zero when nothing
 * matches, while getItemIcon and getFileIcon substitute their own fallbacks. Subclasses fill in
 * the protected fields and maps to change the set.
 */
package com.torvazo.common.beans;

import android.content.Context;

import com.torvazo.common.R;
import com.torvazo.common.chooser.ItemType;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

public class IconSet {

	/**
	 * Stays zero unless a subclass sets it, which makes getItemIcon show loadingIcon for images.
	 */
	protected int imageIcon;

	protected int videoIcon;

	protected int audioIcon;

	protected int appIcon;

	protected final Map<String, Integer> extensionIcons = new HashMap<>();
	protected final Map<String, Integer> mimeIcons = new HashMap<>();

	protected int folderIcon = R.drawable.directory;
	/**
	 * Open and closed folders share one drawable until setFolderOpenIcon changes it.
	 */
	protected int folderOpenIcon = R.drawable.directory;
	protected int groupIcon = R.drawable.directory;
	protected int folderBackIcon = R.drawable.directory_back;
	protected int folderFrontIcon = R.drawable.directory_front;
	protected int symlinkIcon = R.drawable.symlink_arrow;
	protected int brokenSymlinkIcon = R.drawable.symlink_arrow_broken;

	protected int loadingIcon = R.drawable.loading;

	protected int unknownFileIcon = R.drawable.unk_file;
	protected int unknownImageIcon = R.drawable.unk_image_file;
	protected int unknownVideoIcon = R.drawable.unk_video_file;
	protected int unknownAudioIcon = R.drawable.unk_audio_file;
	protected int androidIcon = R.drawable.android_icon;

	protected final Context context;

	protected final Random random;

	protected int videoOverlayIcon = R.drawable.video_overlap;

	public IconSet(Context context) {
		super();
		this.context = context;
		this.random = new Random();

		// put simple text icon
		putExtensionIcon("txt", R.drawable.txt_file);
	}

	public int getFolderIcon(boolean open) {
		return open ? folderOpenIcon : folderIcon;
	}

	public int getFolderBackIcon() {
		return folderBackIcon;
	}

	public int getFolderFrontIcon() {
		return folderFrontIcon;
	}

	public int getItemIcon(CacheKey key) {
		int id;
		if (key != null && key.getType() == ItemType.GROUP.code) {
			id = groupIcon;
		} else {
			id = 0;
			if (key != null) {
				ItemType type = ItemType.fromCode(key.getType());
				if (type != null) {
					switch (type) {
					case AUDIO:
						id = audioIcon;
						break;
					case IMAGE:
					case HTTP_IMAGE:
						id = imageIcon;
						break;
					case VIDEO:
						id = videoIcon;
						break;
					case APP:
						id = appIcon;
						break;
					case GROUP:
						id = groupIcon;
						break;
					default:
						break;
					}
				}
			}
			// Unset type icons and unknown types both end here, e.g. a VIDEO key with videoIcon
			// still zero returns loadingIcon.
			if (id == 0) {
				id = loadingIcon;
			}
		}
		return id;
	}

	public int getFileIcon(CacheKey key) {
		int id = 0;
		if (key != null) {
			ItemType type = ItemType.fromCode(key.getType());
			if (type != null) {
				switch (type) {
				case AUDIO:
					id = unknownAudioIcon;
					break;
				case IMAGE:
				case HTTP_IMAGE:
					id = unknownImageIcon;
					break;
				case VIDEO:
					id = unknownVideoIcon;
					break;
				case APP:
					id = androidIcon;
					break;
				case GROUP:
					id = groupIcon;
					break;
				default:
					break;
				}
			}
		}
		// Falls back to unknownFileIcon, so a VIDEO key gets unknownVideoIcon even when videoIcon
		// is unset.
		return id != 0 ? id : unknownFileIcon;
	}

	public int getOverlayIcon(CacheKey key) {
		int id = 0;
		// Only video items get an overlay; zero tells the caller to draw none.
		if (key != null && key.getType() == ItemType.VIDEO.code) {
			id = videoOverlayIcon;
		}
		return id;
	}

	public int getExtensionIcon(String extension) {
		if (extension != null) {
			// Lookup is an exact HashMap match, so "TXT" does not find the "txt" entry.
			Integer id = extensionIcons.get(extension);
			if (id != null) {
				return id;
			}
		}
		return 0;
	}

	public int getSymlinkIcon(boolean broken) {
		return !broken ? symlinkIcon : brokenSymlinkIcon;
	}

	public int getMimeIcon(String mime) {
		if (mime != null) {
			Integer id = mimeIcons.get(mime);
			if (id != null) {
				return id;
			}
		}
		return 0;
	}

	public void clearIcons() {
		extensionIcons.clear();
		mimeIcons.clear();
	}

	public void putExtensionIcon(String ext, int id) {
		extensionIcons.put(ext, id);
	}

	public void setFolderIcon(int folderIcon) {
		this.folderIcon = folderIcon;
	}

	public void setFolderOpenIcon(int folderOpenIcon) {
		this.folderOpenIcon = folderOpenIcon;
	}

	public void setOverlayIcon(int videoOverlayIcon) {
		this.videoOverlayIcon = videoOverlayIcon;
	}
}
