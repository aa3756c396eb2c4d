/*
 * Finds the primary external storage root and any secondary volume roots. On KitKat and later,
 * secondaries come from the app's per-volume external files directories, cut back to each volume's
 * root; on older releases they come from the SECONDARY_STORAGE environment variable. Each path is
 * normalized and must exist, and a set drops duplicates.
 */
package com.torvazo.common;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class StoragePaths
{
	private static final String TAG = StoragePaths.class.getName();

	public static StorageFile getPrimaryStorage()
	{
		return FileUtils.normalizePath(StorageFile.fromFile(Environment.getExternalStorageDirectory()));
	}

	public static StorageFile[] getSecondaryStorages(Context context)
	{
		Set<StorageFile> result = new HashSet<>();
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT)
		{
			StorageFile primarySd = getPrimaryStorage();
			StorageFile[] sd = StorageFile.fromFiles(context.getExternalFilesDirs(null));
			if (sd != null)
			{
				for (int i = 0; i < sd.length; i++)
				{
					StorageFile m = FileUtils.normalizePath(sd[i]);
					if (m != null)
					{
						String p = m.getAbsolutePath();
						// Example: "/storage/sdcard1/Android/data/pkg/files" becomes
						// "/storage/sdcard1"; paths without this segment are skipped.
						if (p.contains("/Android/data/"))
						{
							StorageFile s = new StorageFile(p.substring(0, p.indexOf("/Android/data/")));
							// The primary volume is listed among these directories too, so it is
							// excluded here.
							if (!primarySd.equals(s) && s.exists()) {
								result.add(s);
							}
						}
					}
				}		
			}
		} else
		{
			String secondaryStoragesEnv = System.getenv("SECONDARY_STORAGE");
			if (!AppUtils.isBlank(secondaryStoragesEnv))
			{
				String[] paths = secondaryStoragesEnv.split(StorageFile.pathSeparator);
				for (String p : paths)
				{
					StorageFile s = FileUtils.normalizePath(new StorageFile(p));
					if (s.exists()) {
						result.add(s);
					}
				}
			}
		}
		return result.toArray(new StorageFile[result.size()]);
	}

	public static StorageFile[] getAllStorages(Context context)
	{
		List<StorageFile> result = new ArrayList<StorageFile>();

		StorageFile primary = getPrimaryStorage();
		// The primary root is always first; secondaries follow in HashSet order, which is not
		// fixed.
		result.add(primary);
		
		StorageFile[] secondaries = getSecondaryStorages(context);
		Collections.addAll(result, secondaries);
		
		return result.toArray(new StorageFile[result.size()]);
	}
	
	public static StorageFile getEnvStorage() {
		String val = System.getenv("EXTERNAL_STORAGE");
		return new StorageFile(val);
	}
}
