/*
 * Exercises ApkFile by calling its private methods through reflection, as native code would, on a
 * zip that holds one entry of 12000 seeded random bytes. The NativeMemory shadow replaces memcpy:
 * it copies each chunk into a static byte array and logs its pointer and size, so the test can
 * check both how Read splits its copies and which bytes reached which offset.
 */
package com.unity3d.player;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;
import java.util.zip.ZipOutputStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/** Plays the engine's native side: calls ApkFile as JNI does and supplies its memcpy. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = ApkFileTest.NativeMemory.class)
public class ApkFileTest {
	@Rule public TemporaryFolder folder = new TemporaryFolder();

	/** The engine's native memcpy, copying into a byte array that stands for native memory. */
	@Implements(className = "com.unity3d.player.ApkFile")
	public static class NativeMemory {
		static final byte[] memory = new byte[20000];
		static final List<String> copies = new ArrayList<>();

		@Implementation
		protected void memcpy(byte[] buf, int ptr, int size) {
			System.arraycopy(buf, 0, memory, ptr, size);
			copies.add(ptr + ":" + size);
		}
	}

	@Test
	public void readsSeeksAndSizesOneEntry() throws Exception {
		byte[] data = new byte[12000];
		// A fixed seed gives the same bytes on every run.
		new Random(7).nextBytes(data);
		File zipFile = folder.newFile("package.zip");
		try (ZipOutputStream out = new ZipOutputStream(new FileOutputStream(zipFile))) {
			out.putNextEntry(new ZipEntry("assets/data.bin"));
			out.write(data);
		}
		ZipFile zip = new ZipFile(zipFile);
		ApkFile apk = new ApkFile(zip);

		// An unknown entry fails Open and gets -1 from the static Size, which takes the zip and
		// the entry name.
		assertEquals(false, call(apk, "Open", "assets/absent.bin"));
		assertEquals(-1L, call(null, "Size", zip, "assets/absent.bin"));
		assertEquals(true, call(apk, "Open", "assets/data.bin"));
		assertEquals(12000L, call(apk, "Size"));
		assertEquals(12000L, call(null, "Size", zip, "assets/data.bin"));

		assertEquals(10000, call(apk, "Read", 100, 10000));
		// Read copies through a 4096-byte buffer and advances the pointer by each chunk: 100, then
		// 100+4096=4196, then 4196+4096=8292, with 10000-8192=1808 left for the last chunk.
		assertEquals(Arrays.asList("100:4096", "4196:4096", "8292:1808"), NativeMemory.copies);
		assertArrayEquals(Arrays.copyOfRange(data, 0, 10000), Arrays.copyOfRange(NativeMemory.memory, 100, 10100));
		assertEquals(10000L, call(apk, "Tell"));

		// After seeking back to 5000 the next read starts there, so memory[0..100) must match
		// data[5000..5100).
		assertEquals(true, call(apk, "Seek", 5000L));
		assertEquals(5000L, call(apk, "Tell"));
		assertEquals(100, call(apk, "Read", 0, 100));
		assertArrayEquals(Arrays.copyOfRange(data, 5000, 5100), Arrays.copyOfRange(NativeMemory.memory, 0, 100));
		assertEquals(true, call(apk, "Close"));
	}

	/** Calls a private method of ApkFile by name, as JNI does; a null target calls a static one. */
	private static Object call(Object target, String name, Object... args) throws Exception {
		// Matches on name and argument count only, which is what separates the instance Size()
		// from the static Size(zip, name); invoke unwraps the boxed arguments.
		for (Method method : ApkFile.class.getDeclaredMethods()) {
			if (method.getName().equals(name) && method.getParameterCount() == args.length) {
				method.setAccessible(true);
				return method.invoke(target, args);
			}
		}
		throw new NoSuchMethodException(name);
	}
}
