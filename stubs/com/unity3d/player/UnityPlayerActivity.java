// Stand-in for the game engine's game activity, which is not rebuilt here: a plain Activity that,
// as the engine does at game start, reads the device through CpuArch. It renders nothing.
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;

public class UnityPlayerActivity extends Activity {

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CpuArch cpuArch = new CpuArch();
		Log.v("Unity", "CPU type " + cpuArch.GetCpuType() + ", features " + cpuArch.GetCpuFeatures()
				+ ", memory " + cpuArch.GetTotalMemory() + " MB");
	}
}
