package com.mivevel.recon;

import android.app.ActivityManager;
import android.content.Context;
import android.os.Environment;
import android.os.StatFs;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.json.JSONObject;

/**
 * Reads the device's memory, processor and storage specs. A getter given a cached DNA answers
 * from it under its key when its value is cache eligible; a failed number reads 0.
 */
class SpecsUtil {

	private static final String CPU_DIR = "/sys/devices/system/cpu";

	private Context context;

	public SpecsUtil(final Context context) {
		this.context = context;
	}

	private ActivityManager.MemoryInfo getMemoryInfo() {
		ActivityManager.MemoryInfo memoryInfo = new ActivityManager.MemoryInfo();
		ActivityManager mgr = (ActivityManager) this.context.getSystemService(Context.ACTIVITY_SERVICE);
		mgr.getMemoryInfo(memoryInfo);
		return memoryInfo;
	}

	//total memory in bytes
	protected long getTotalMemInfoFromAM(final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				return cachedDNA.optLong("j6");
			}
			return getMemoryInfo().totalMem;
		} catch (final Exception e) {
			return 0;
		}
	}

	//available memory in bytes, always read afresh
	protected long getAvailMemInfoFromAM(final JSONObject cachedDNA) {
		try {
			return getMemoryInfo().availMem;
		} catch (final Exception e) {
			return 0;
		}
	}

	//whether the system considers memory low, always read afresh
	protected boolean getLowMemInfoFromAM(final JSONObject cachedDNA) {
		try {
			return getMemoryInfo().lowMemory;
		} catch (final Exception e) {
			return false;
		}
	}

	//share of cpu time since boot that was not idle, in percent, always read afresh
	protected float getCPUUsage(final JSONObject cachedDNA) {
		try {
			// The first line of /proc/stat is "cpu user nice system idle iowait irq softirq ..."
			String[] times = readFile("/proc/stat").split("\n")[0].trim().split("\\s+");
			long total = 0;
			for (int i = 1; i < times.length; i++) {
				total += Long.parseLong(times[i]);
			}
			long idle = Long.parseLong(times[4]) + Long.parseLong(times[5]);
			return total > 0 ? 100f * (total - idle) / total : 0;
		} catch (final Exception e) {
			return 0;
		}
	}

	//the kernel's cpu description; its MD5 is what is cached, so it is always read afresh
	protected String getCPUInfo(final JSONObject cachedDNA) {
		try {
			return readFile("/proc/cpuinfo");
		} catch (final Exception e) {
			return null;
		}
	}

	//number of cores the kernel lists as cpu0, cpu1, ...
	protected int getNumCores(final JSONObject cachedDNA) {
		try {
			if (cachedDNA != null) {
				return cachedDNA.optInt("k2");
			}
			File[] cores = new File(CPU_DIR).listFiles((dir, name) -> name.matches("cpu[0-9]+"));
			return cores == null ? 0 : cores.length;
		} catch (final Exception e) {
			return 0;
		}
	}

	//maximum frequency of the first core in kHz
	protected long getMaxCPUFrequency(final JSONObject cachedDNA) {
		if (cachedDNA != null) {
			return cachedDNA.optLong("k3");
		}
		return readFrequency("cpuinfo_max_freq");
	}

	//minimum frequency of the first core in kHz
	protected long getMinCPUFrequency(final JSONObject cachedDNA) {
		if (cachedDNA != null) {
			return cachedDNA.optLong("k4");
		}
		return readFrequency("cpuinfo_min_freq");
	}

	private long readFrequency(final String fileName) {
		try {
			return Long.parseLong(readFile(CPU_DIR + "/cpu0/cpufreq/" + fileName).trim());
		} catch (final Exception e) {
			return 0;
		}
	}

	private String readFile(final String path) throws Exception {
		return new String(Files.readAllBytes(new File(path).toPath()), StandardCharsets.UTF_8);
	}

	//internal storage size in bytes
	protected long getTotalInternalStorage(final JSONObject cachedDNA) {
		if (cachedDNA != null) {
			return cachedDNA.optLong("k5");
		}
		return getStorage(Environment.getDataDirectory(), true);
	}

	//free internal storage in bytes, always read afresh
	protected long getAvailableInternalStorage(final JSONObject cachedDNA) {
		return getStorage(Environment.getDataDirectory(), false);
	}

	protected boolean isExternalMemoryMounted() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}

	//external storage size in bytes
	protected long getTotalExternalStorage(final JSONObject cachedDNA) {
		if (cachedDNA != null) {
			return cachedDNA.optLong("k8");
		}
		return getStorage(Environment.getExternalStorageDirectory(), true);
	}

	//free external storage in bytes, always read afresh
	protected long getAvailableExternalStorage(final JSONObject cachedDNA) {
		return getStorage(Environment.getExternalStorageDirectory(), false);
	}

	private long getStorage(final File path, final boolean total) {
		try {
			StatFs stat = new StatFs(path.getPath());
			return (total ? stat.getBlockCountLong() : stat.getAvailableBlocksLong()) * stat.getBlockSizeLong();
		} catch (final Exception e) {
			return 0;
		}
	}
}
