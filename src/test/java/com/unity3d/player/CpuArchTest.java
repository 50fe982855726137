/*
 * Works out what CpuArch should report from /proc/cpuinfo and /proc/meminfo, then compares the
 * feature bits, the processor name and the total memory in megabytes. It runs as plain JUnit on
 * the host, and readAllLines throws if those files are missing.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.HashMap;
import java.util.Map;

import org.junit.Test;

/** Checks CpuArch against this machine's own /proc files, read here line by line. */
public class CpuArchTest {

	@Test
	public void reportsFeatureBitsAndTotalMemoryOfThisMachine() throws IOException {
		Map<String, String> cpuinfo = lastValues("/proc/cpuinfo");
		int expected = 0;
		String arch = cpuinfo.get("CPU architecture");
		if (arch != null) {
			int version = arch.matches("\\d.*")
					? Integer.parseInt(arch.replaceAll("^(\\d+).*$", "$1")) : 0;
			// The version bits add up: architecture 7 sets 4|2|1 = 7, 6 sets 3 and 5 sets 1, while
			// a value that does not start with a digit sets none.
			expected |= (version >= 7 ? 4 : 0) | (version >= 6 ? 2 : 0) | (version >= 5 ? 1 : 0);
		}
		String features = cpuinfo.get("Features");
		if (features != null) {
			// A vfpv3 flag also contains "vfp", so it sets 8 and 32 together.
			expected |= (features.contains("vfpv3") ? 8 : 0) | (features.contains("neon") ? 16 : 0)
					| (features.contains("vfp") ? 32 : 0);
		}
		String memTotal = lastValues("/proc/meminfo").get("MemTotal");
		// Only the digits are kept and kB becomes MB, for example "16318452 kB" gives
		// 16318452/1024 = 15935.
		int totalMB = Integer.parseInt(memTotal.replaceAll("\\D", "")) / 1024;

		CpuArch cpuArch = new CpuArch();
		assertEquals(expected, cpuArch.GetCpuFeatures());
		assertEquals(cpuinfo.get("Processor"), cpuArch.GetCpuType());
		assertEquals(totalMB, cpuArch.GetTotalMemory());
	}

	private static Map<String, String> lastValues(String fileName) throws IOException {
		Map<String, String> values = new HashMap<>();
		for (String line : Files.readAllLines(Paths.get(fileName))) {
			int colon = line.indexOf(':');
			// Later lines overwrite earlier ones, so a key that repeats for each core keeps its
			// last value.
			if (colon != -1) values.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
		}
		return values;
	}
}
