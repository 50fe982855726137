package com.unity3d.player;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;

import java.util.function.Consumer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

@RunWith(RobolectricTestRunner.class)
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

		leave.accept(activity);
		ShadowActivity shadow = shadowOf(activity);
		assertEquals(Activity.RESULT_OK, shadow.getResultCode());
		assertEquals("hello", shadow.getResultIntent().getStringExtra("result"));
		assertEquals("  hello  ", shadow.getResultIntent().getStringExtra("initialText"));
		assertTrue(activity.isFinishing());
	}
}
