/*
 * Reads /proc/cpuinfo and /proc/meminfo once, in the constructor, and turns them into ARM feature
 * bits, a processor name and total memory, which the getters return unchanged. parseProcInfo turns
 * each file into a key-value map, and the constructor picks the fields it needs from it.
 */
package com.unity3d.player;

import android.util.Log;

import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.io.LineNumberReader;
import java.util.HashMap;
import java.util.Map;

class CpuArch
{
  /**
   * Bit flags ORed into m_cpuFeatures, so several can be set at once.
   */
  public static final int ANDROID_CPU_ARM_FEATURE_ARMv5 = 1;
  public static final int ANDROID_CPU_ARM_FEATURE_ARMv6 = 2;
  public static final int ANDROID_CPU_ARM_FEATURE_ARMv7 = 4;
  public static final int ANDROID_CPU_ARM_FEATURE_VFPv3 = 8;
  public static final int ANDROID_CPU_ARM_FEATURE_NEON = 16;
  public static final int ANDROID_CPU_ARM_FEATURE_VFP = 32;
  private int m_cpuFeatures = 0;
  private int m_totalMemoryKB = 0;  
  private String m_cpuType;

  public final int GetCpuFeatures(){
	  return m_cpuFeatures;
  }

  public final String GetCpuType(){
	  return m_cpuType;
  }

  public final int GetTotalMemory(){
	  // Whole megabytes, rounded down: 512000 kB gives 500.
	  return m_totalMemoryKB / 1024;
  }
  
  CpuArch()
  {
	Map<Object,String> cpuinfo  = this.parseProcInfo("/proc/cpuinfo");
	String cpu_arch = cpuinfo.get("CPU architecture");
	String cpu_feat = cpuinfo.get("Features");
	
	if (cpu_arch!=null)
	{
		// Only the leading digits count, so "5TEJ" gives 5. Higher versions set the lower bits
		// too: 7 gives ARMv7|ARMv6|ARMv5 = 7. A value starting with a non-digit counts as 0 and
		// sets none of these bits.
		int index = 0;
		int strlen = cpu_arch.length();
		while (index < strlen && Character.isDigit(cpu_arch.charAt(index))) index++;
		String integerPrefix = index > 0 ? cpu_arch.substring(0, index) : "0";
		if(Integer.decode(integerPrefix)>=7)
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv7;
		if(Integer.decode(integerPrefix)>=6)
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv6;
		if(Integer.decode(integerPrefix)>=5)
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_ARMv5;
	}

	// Matching is by substring, so a list holding vfpv3 also sets VFP: "vfp neon vfpv3" gives
	// 8|16|32 = 56.
	if (cpu_feat!=null)
	{
		if(cpu_feat.contains("vfpv3"))
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFPv3;
		if(cpu_feat.contains("neon"))
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_NEON;
		if(cpu_feat.contains("vfp"))
			m_cpuFeatures |= ANDROID_CPU_ARM_FEATURE_VFP;
	}	  

	m_cpuType = cpuinfo.get("Processor"); 

	Map<Object,String> meminfo = parseProcInfo("/proc/meminfo");

	// MemTotal reads like "512000 kB", and decodeInteger keeps the leading digits to give 512000.
	// A missing key passes null and makes decodeInteger throw.
	m_totalMemoryKB=decodeInteger(meminfo.get("MemTotal"));

    return;
  }

  /**
   * Splits each line at its first colon and trims both sides; lines without a colon are skipped,
   * and a repeated key keeps its last value. A missing or unreadable file is logged and leaves the
   * map empty or partly filled.
   */
  private Map<Object,String> parseProcInfo(String fileName)
    {
	Map<Object,String> info = new HashMap<Object,String>();
    try { 
		FileReader fr = new FileReader(fileName); 
		LineNumberReader lnr = new LineNumberReader(fr,8192);

		String str = lnr.readLine();

		while (str != null)
		{
			int splitPos = str.indexOf(':');

			if (splitPos!=-1)
			{
				String key = str.substring(0,splitPos).trim();
				String value = str.substring(splitPos+1).trim();
				info.put(key, value);
			}
			str = lnr.readLine();
		}
		lnr.close();
    }
    catch (FileNotFoundException ex) {
      Log.e("FileNotFoundException", ex.toString());
    }
    catch (IOException ex) {
      Log.e("IOException", ex.toString());
    }
    return info;
  }

  /**
   * Unlike the architecture parse, an empty digit prefix is not replaced by "0", so Integer.decode
   * throws NumberFormatException on it.
   */
  private int decodeInteger(String value)
  {
	int index = 0;
	int strlen = value.length();
	while (index < strlen && Character.isDigit(value.charAt(index))) index++;
	String integerPrefix = value.substring(0, index);

	return Integer.decode(integerPrefix);
  }
}
