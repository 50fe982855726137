/*
 * Checks that UnitySoftInputActivity, started with initialText, shows that text untouched and
 * returns it trimmed by each of three ways out: the OK button, the Done editor action and Back.
 * assertReturnsHello builds a fresh activity for each way. The ShadowFirstFinish shadow records
 * the result code and data at the first finish(), so a later setResult cannot hide what was sent.
 */
package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = UnitySoftInputActivityTest.ShadowFirstFinish.class)
public class UnitySoftInputActivityTest {

	@Test
	public void okDoneAndBackReturnTheTrimmedText() {
		assertReturnsHello(activity -> activity.findViewById(R.id.okButton).performClick());
		assertReturnsHello(activity -> ((EditText) activity.findViewById(R.id.txtInput))
				.onEditorAction(EditorInfo.IME_ACTION_DONE));
		assertReturnsHello(Activity::onBackPressed);
	}

	private static void assertReturnsHello(Consumer<UnitySoftInputActivity> leave) {
		Intent intent = new Intent().putExtra("initialText", "  hello  ");
		UnitySoftInputActivity activity =
				Robolectric.buildActivity(UnitySoftInputActivity.class, intent).setup().get();
		assertEquals("  hello  ", ((EditText) activity.findViewById(R.id.txtInput)).getText().toString());

		// Reset so that this way records its own first finish and not the previous one's.
		ShadowFirstFinish.sentCode = null;
		leave.accept(activity);
		// Boxed so that assertEquals compares two Integers; a null sentCode, meaning finish()
		// never ran, then fails the assertion instead of throwing.
		assertEquals((Integer) Activity.RESULT_OK, ShadowFirstFinish.sentCode);
		assertEquals("hello", ShadowFirstFinish.sentData.getStringExtra("result"));
		// The original untrimmed text is also handed back, under initialText.
		assertEquals("  hello  ", ShadowFirstFinish.sentData.getStringExtra("initialText"));
		assertTrue(activity.isFinishing());
	}

	/** Keeps the result as it stood at the first finish(), which is when Android sends it. */
	@Implements(Activity.class)
	public static class ShadowFirstFinish extends ShadowActivity {
		static Integer sentCode;
		static Intent sentData;

		@Implementation
		@Override
		protected void finish() {
			if (sentCode == null) {
				sentCode = getResultCode();
				sentData = getResultIntent();
			}
			super.finish();
		}
	}
}
