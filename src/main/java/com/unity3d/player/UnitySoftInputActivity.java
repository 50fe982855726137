/*
 * Shows a text-entry screen, fills the field from the initialText extra and forces the soft
 * keyboard open. Pressing Done, the OK button or Back all lead to reportResultAndFinish, which
 * returns the trimmed text under "result" with RESULT_OK, hides the keyboard and finishes.
 */
package com.unity3d.player;

import android.app.Activity;
import android.os.Bundle;
import android.util.Log;
import android.view.KeyEvent;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

public class UnitySoftInputActivity extends Activity {
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
 
		setContentView(R.layout.input);
 
		EditText et = (EditText) findViewById(R.id.txtInput);
		et.setOnEditorActionListener(new TextView.OnEditorActionListener() {
		    @Override
		    public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
		    	Log.v("usia", "actionId = " + actionId);
		        if (actionId == EditorInfo.IME_ACTION_DONE) {
					reportResultAndFinish();
		        }
		        // Returning false lets the editor's default handling of the action run as well.
		        return false;
		    }
		});

        Bundle extras = getIntent().getExtras(); 
        // With no extras the field starts empty.
        if (extras!=null)
        {
			String initialText = extras.getString("initialText");
			et.setText(initialText);
        }
		
		Button button = (Button) findViewById(R.id.okButton);
		button.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				reportResultAndFinish();
			}
		});
		
		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE); 
		// Forces the keyboard open as soon as the screen is created.
		imm.toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);
		
    }
        
    @Override
    protected void onDestroy() {
    	super.onDestroy();
    }
 
	// Back button pressed
	@Override
	public void onBackPressed() {
		// Back reports the current text as well, so leaving this way still returns RESULT_OK. The
		// result is set before super finishes, as finish() sends the result that is set by then.
		reportResultAndFinish();
		super.onBackPressed();
	}
	
	@Override
	public void onWindowFocusChanged(boolean hasFocus){
        super.onWindowFocusChanged(hasFocus);

        // Hides the keyboard whenever the window loses focus.
        if (!hasFocus) {
			EditText et = (EditText) findViewById(R.id.txtInput);

			InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
			imm.hideSoftInputFromWindow(et.getWindowToken(), 0);
		}
	}

	private void reportResultAndFinish() {
		EditText et = (EditText) findViewById(R.id.txtInput);
		Bundle result = new Bundle();
		// Surrounding whitespace is trimmed before the text is returned.
		result.putString("result", et.getText().toString().trim());
		// The result is added to the launching Intent, so the caller also gets back the extras it
		// sent, such as initialText.
		setResult(Activity.RESULT_OK, getIntent().putExtras(result));

		InputMethodManager imm = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(et.getWindowToken(), 0);

		finish();
	}

}
