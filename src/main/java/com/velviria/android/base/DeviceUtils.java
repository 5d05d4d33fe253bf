package com.velviria.android.base;

import android.app.ActivityManager;
import android.content.Context;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import java.io.BufferedReader;
import java.io.FileReader;

public class DeviceUtils {
	public static enum ScreenRatio {
		Ratio4to3,
		Ratio16to9,
	}
	
	/**
	 * Long side over short side: up to the middle of 4:3 and 16:9 counts as 4:3. Without a context
	 * the system's display metrics are read.
	 */
	public static ScreenRatio DetectScreenRatio(Context context) {
		DisplayMetrics dm = (context != null ? context.getResources() : Resources.getSystem()).getDisplayMetrics();
		float ratio = (float)Math.max(dm.widthPixels, dm.heightPixels) / Math.max(1, Math.min(dm.widthPixels, dm.heightPixels));
		return ratio < (4.0f / 3.0f + 16.0f / 9.0f) / 2.0f ? ScreenRatio.Ratio4to3 : ScreenRatio.Ratio16to9;
	}
	
	public static ScreenRatio DetectScreenRatio() {
		return DetectScreenRatio(null);
	}
	
	/**
	 * The year a device of this many cores and this much memory came out: the older of the two
	 * estimates. Without a context the memory is read from /proc/meminfo.
	 */
	public static int DetectDeviceYearClass(Context context) {
		int cores = Runtime.getRuntime().availableProcessors();
		int coreYear = cores <= 1 ? 2008 : (cores <= 2 ? 2011 : (cores <= 4 ? 2012 : 2014));
		
		long memMB = 0;
		if (context != null) {
			ActivityManager.MemoryInfo info = new ActivityManager.MemoryInfo();
			((ActivityManager)context.getSystemService(Context.ACTIVITY_SERVICE)).getMemoryInfo(info);
			memMB = info.totalMem / (1024 * 1024);
		}
		else {
			try (BufferedReader reader = new BufferedReader(new FileReader("/proc/meminfo"))) {
				// first line: "MemTotal:  1923456 kB"
				memMB = Long.parseLong(reader.readLine().replaceAll("[^0-9]", "")) / 1024;
			}
			catch (Exception ex) {
				memMB = 0;
			}
		}
		int memYear = memMB <= 768 ? 2010 : (memMB <= 1024 ? 2011 : (memMB <= 1536 ? 2012 : (memMB <= 2048 ? 2013 : 2014)));
		
		return Math.min(coreYear, memYear);
	}
}
