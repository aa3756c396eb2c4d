/*
 * Builds icons and thumbnail bitmaps for files by type. Icons come from the package manager: an
 * APK's own icon read from the archive, or otherwise the icon of the first app that can open the
 * file. Image, video, audio and app thumbnails are decoded at a reduced sample size or taken from
 * the platform, then handed to BitmapUtils to be fitted, scaled or rotated to the requested
 * Dimensions.
 */
package com.torvazo.common;

import android.content.ContentResolver;
import android.content.Context;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;
import android.media.ThumbnailUtils;
import android.provider.MediaStore;

import com.torvazo.common.beans.BitmapEntry;
import com.torvazo.common.beans.Dimensions;
import com.torvazo.common.chooser.MediaKind;
import com.torvazo.common.chooser.ThumbKind;

import java.util.List;

public class ThumbLoader
{
	private static final String TAG = ThumbLoader.class.getName();
	
	// Loaders 
	/**
	 * Gets the icon for a file: the archive's own icon for APKs, otherwise the icon of the first app handling it.
	 */
	
	
	public static Drawable loadIcon(Context context, String path) {
		// The extension compare ignores case, so "APP.APK" also goes to the archive loader.
		if ("apk".equalsIgnoreCase(FileUtils.getFileExtension(new StorageFile(path)))) {
			return loadApkIcon(context, path);
		} else {
			// Find icon via package manager
			return getPackageIcon(context,path);
		}
	}
	
	/**
	 * Returns null when no installed app handles the file, so callers must allow for that.
	 */
	public static Drawable getPackageIcon(Context context, String file) {
			List<ResolveInfo> apps = AppUtils.queryFileHandlers(context.getPackageManager(), file);
			if (apps != null && !apps.isEmpty()) {
				return apps.get(0).loadIcon(context.getPackageManager());
			}
			
			return null;
	}
	
	public static Drawable loadApkIcon(Context context, String file) {
		PackageInfo pInfo = context.getPackageManager().getPackageArchiveInfo(file, PackageManager.GET_ACTIVITIES);
   			if (pInfo != null) {
   				ApplicationInfo appInfo = pInfo.applicationInfo;
   				if (appInfo != null) {
   					// Pointing both source paths at the archive lets loadIcon read the icon from a
   					// package that is not installed.
   					appInfo.sourceDir = file;
   			        appInfo.publicSourceDir = file;
   			        return appInfo.loadIcon(context.getPackageManager());
   				}
   			}
       	
   		// Reached when the archive can't be parsed, so this method falls back to a default
   		// drawable rather than null.
   		return AppUtils.getDrawableCompat(context, ResourceIds.DrawableRes.android_icon);
	}
	
	public static Bitmap loadThumbnail(String path, Dimensions size, boolean exifSupport, boolean fitToAspectRatio) {
		Bitmap result;
		if (fitToAspectRatio) {
			result = BitmapUtils.decodeFileSampled(path, size);
		} else {
			result = BitmapUtils.decodeFileSampled(path, size);
		}

		// With fitToAspectRatio the decoded image is fitted to size, applying EXIF orientation
		// when exifSupport is set; otherwise it keeps its sampled size and is only rotated by
		// EXIF.
		if (fitToAspectRatio) {
			if (exifSupport) {
				result =  BitmapUtils.fitToSizeWithExif(path, result, size, true); 
			} else {
				result = BitmapUtils.fitToSize(result, size, true);
			}
		} else {
			if (exifSupport) {
				result = BitmapUtils.rotateByExif(path, result, true);
			}
		}

		return result;
	}

	public static Bitmap loadVideoThumbnail(String path, Dimensions targetSize, boolean darken) {
		// ThumbnailUtils.createVideoThumbnail returns null when no frame can be taken; that result
		// goes to BitmapUtils unchecked.
		Bitmap bitmap = ThumbnailUtils.createVideoThumbnail(path, MediaStore.Images.Thumbnails.FULL_SCREEN_KIND);
		// The darken flag picks fitToSize, otherwise scaleToSize; the audio and app thumbnails
		// make the same choice.
		return darken ? BitmapUtils.fitToSize(bitmap, targetSize, true) : BitmapUtils.scaleToSize(bitmap, targetSize, true);
	}
	
	public static Bitmap loadAudioThumbnail(ContentResolver resolver, String path, Dimensions targetSize, boolean darken) {
		Bitmap bitmap = MediaStoreHelper.loadThumbnailByPath(resolver, MediaKind.AUDIO, path, ThumbKind.FULL_SCREEN_KIND, targetSize);
		return darken ? BitmapUtils.fitToSize(bitmap, targetSize, true) : BitmapUtils.scaleToSize(bitmap, targetSize, true);
	}
	
	public static Bitmap loadAppThumbnail(Context context, String path, Dimensions targetSize, boolean darken) {
		Bitmap bitmap = BitmapUtils.drawableToBitmap(loadApkIcon(context, path));
		return darken ? BitmapUtils.fitToSize(bitmap, targetSize, true) : BitmapUtils.scaleToSize(bitmap, targetSize, true);
	}

	/**
	 * The decoded entry keeps its metadata; with fitToAspectRatio only its bitmap is replaced by a
	 * fitted copy, skipped when decoding returned null.
	 */
	public static BitmapEntry loadThumbData(String path, Dimensions targetSize, boolean fitToAspectRatio) {
		BitmapEntry result;
		if (fitToAspectRatio) {
			result = BitmapUtils.decodeSampledBitmapFromUrl(path, targetSize, null);
			if (result != null) {
				result.setBitmap(BitmapUtils.fitToSize(result.getBitmap(), targetSize, true));
			}
		} else {
			result = BitmapUtils.decodeSampledBitmapFromUrl(path, targetSize, null);
		}
			
		return result;
	}
}
