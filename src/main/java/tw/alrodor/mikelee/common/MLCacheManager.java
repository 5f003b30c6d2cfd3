/*
 * Manages a cache directory under a base path. GetCachePath creates basePath/cache/ on demand, and
 * both cleanup methods call it first so the directory exists before it is listed. CacheHouseKeep
 * deletes only entries that DaysBeforeFilter finds old enough, while clearAllCache deletes every
 * entry.
 */
package tw.alrodor.mikelee.common;

import android.text.format.DateUtils;

import java.io.File;
import java.io.FileFilter;
import java.util.Date;

public class MLCacheManager {
	private String basePath = "";

	public MLCacheManager(String basePath) {
		this.basePath = basePath;
	}

	public String GetCachePath() {
		String path = this.basePath + "/cache/";
		File dir = new File(path);
		if (!dir.exists()) {
			dir.mkdirs();
		}
		return path;
	}

	public void CacheHouseKeep(int days) {
		String cache_path = GetCachePath();
		File dir = new File(cache_path);
		File[] children = dir.listFiles(new DaysBeforeFilter(days));
		for (File child : children) {
			if (child.exists()) {
				child.delete();
			}
		}
	}

	public void clearAllCache(){
		String cache_path = GetCachePath();
		File dir = new File(cache_path);
		File[] children = dir.listFiles();
		for (File child : children) {
			if (child.exists()) {
				child.delete();
			}
		}
	}

	public class DaysBeforeFilter implements FileFilter {
		int days = 10;

		public DaysBeforeFilter(int days) {
			this.days = days;
		}

		@Override
		public boolean accept(File pathname) {
			long diff = new Date().getTime() - pathname.lastModified();
			// Age counts in whole days by integer division. With days=10, a file 10.5 days old
			// gives 10, which is not above 10, so it is kept; a file 11.2 days old gives 11 and is
			// deleted.
			long diffDay = diff / DateUtils.DAY_IN_MILLIS;

			return (diffDay > days);
		}
	}
}
