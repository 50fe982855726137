/*
 * Checks external storage for the game's video and sound files, downloads any missing ones on a
 * worker thread, and then launches the Unity player activity. onCreate fills the name arrays, runs
 * fileCheck and labels the first button Play or Download Assets, and onClick acts on that label. A
 * download runs run, startDL and DLAsset on the worker, which posts what=1 and what=2 progress
 * messages and a final what=0 to the UI-thread handler; the handler updates the index counters,
 * the dialog and the two has-flags. populateArray must run before fileCheck, which indexes its
 * arrays, and a screen wake lock is held from onCreate until onDestroy.
 */
package com.talronia.battlebearszombies;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.os.PowerManager;
import android.os.PowerManager.WakeLock;
import android.util.Log;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.unity3d.player.UnityPlayerActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

public class ADL extends UnityPlayerActivity implements View.OnClickListener,
		Runnable {
	LinearLayout mLinearLayout = null;
	TextView dlProg = null;
	Button loadGame = null;
	Button quitGame = null;
	ProgressDialog dialog = null;
	URLConnection myCon; 
    URL myURL;
	/**
	 * Both start true and only fileCheck changes them, always to false, so they must be set true
	 * again before each check, as the what=0 branch does.
	 */
	boolean hasVids = true;
	boolean hasSounds = true;
	/**
	 * Must equal the number of names populateArray stores, because fileCheck and startDL loop up
	 * to these counts over the arrays.
	 */
	int totalVids = 20;
	int totalSounds = 17;
	/**
	 * Progress counters, read and advanced only in handler on the UI thread; each points at the
	 * name the next progress message shows.
	 */
	int vidIndex = 0;
	int soundIndex = 0;
	public Handler handler2;
	Context context;
	String[] vidFileNames;
	String[] soundFileNames;
	Toast toast;
	PowerManager pm; 
	WakeLock wl; 
	
	/**
	 * Created on the activity's thread, so its messages run on the UI thread, where the dialog and
	 * button may be touched. Each progress message shows the file about to be fetched and the
	 * count already done, then advances: the third video gives "Downloading Bearzerker_intro.mp4
	 * 2/20".
	 */
	public Handler handler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			if(msg.what == 1){
				dialog.setMessage("Downloading "+vidFileNames[vidIndex]+" "+vidIndex+"/"+totalVids);
				vidIndex++;
			}else if(msg.what == 2){
				dialog.setMessage("Downloading "+soundFileNames[soundIndex]+" "+soundIndex+"/"+totalSounds);
				soundIndex++;
			}else if(msg.what == 0){
				// Counters go back to zero so another run starts again at the first name. The files
				// are checked again, so a failed one leaves the button offering the download.
				vidIndex = 0;
				soundIndex = 0;
				dialog.dismiss();
				hasVids = true;
				hasSounds = true;
				fileCheck();
				loadGame.setText(hasVids && hasSounds ? "Play" : "Download Assets");
			}
		}
		
		
	};
	
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This XML layout is shown only until the end of onCreate, where the layout built in code
        // replaces it.
        setContentView(R.layout.main);  
        pm = (PowerManager) getSystemService(Context.POWER_SERVICE); 
        // A dim-screen wake lock keeps the screen from turning off until onDestroy releases it.
        wl = this.pm.newWakeLock(PowerManager.SCREEN_DIM_WAKE_LOCK, "My Tag"); 
        wl.acquire();
        
       // Linear layout manager
        mLinearLayout = new LinearLayout(this);
        mLinearLayout.setOrientation(LinearLayout.VERTICAL);
        
        dlProg = new TextView(this);
        mLinearLayout.addView(dlProg);
        
        loadGame = new Button(this);
        // Order matters: fileCheck reads the arrays that populateArray creates.
        populateArray();
        fileCheck();
        if(hasVids == true && hasSounds == true){
        	loadGame.setText("Play");
        }else{
        	loadGame.setText("Download Assets");
        }        
        mLinearLayout.addView(loadGame);
        // Both buttons share this listener, and onClick tells them apart by their label.
        loadGame.setOnClickListener(this);
        
        quitGame = new Button(this);
        quitGame.setText("Quit");
        
        mLinearLayout.addView(quitGame);
        quitGame.setOnClickListener(this);
       
        // Set the main content layout of the Activity to the linear layout
        setContentView(mLinearLayout);
        
        
    }	

	/**
	 * Stops at the first missing file in each group by pushing the index to the limit; it only
	 * clears the flags and never sets them.
	 */
	public void fileCheck(){
		File myFile = null;
		for(int i = 0; i < totalVids; i++){
        	myFile = new File("/sdcard/data/battlebears1/videos/"+vidFileNames[i]);
        	if (!myFile.exists()){
        		hasVids = false;
        		i =totalVids;
        	}
  		}
		for(int i = 0; i < totalSounds; i++){
        	myFile = new File("/sdcard/data/battlebears1/sounds/"+soundFileNames[i]);
        	if (!myFile.exists()){
        		hasSounds = false;
        		i =totalSounds;
        	}
  		}
	}

	public void startDL(){
		// mkdirs builds the whole chain first, and the two single-level mkdir calls below rely on
		// that parent existing.
		File battleBears1 = new File("/sdcard/data/battlebears1/"); 
        battleBears1.mkdirs();
		File vid = new File("/sdcard/data/battlebears1/videos/"); 
		vid.mkdir();        	        
    	File sounds = new File("/sdcard/data/battlebears1/sounds/"); 
    	sounds.mkdir();

        // Each progress message goes straight to the UI handler before its file is fetched, so the
        // dialog names the file in flight. Exactly totalVids and totalSounds messages are sent,
        // which keeps the handler's counters inside the arrays.
        for(int i = 0; i < totalVids; i++){
        	handler.sendEmptyMessage(1);
        	DLAsset(vidFileNames[i],"videos");
        }
        
        for(int i = 0; i < totalSounds; i++){
        	handler.sendEmptyMessage(2);
        	DLAsset(soundFileNames[i],"sounds");
        }
		
	}
	/**
	 * An existing file is skipped, so only absent files are fetched. Errors are logged and
	 * swallowed, so one failed file does not stop the rest; its partial file is deleted, so a
	 * later run fetches it again.
	 */
	private void DLAsset (String fileName, String type){ 
	    File file = new File("/sdcard/data/battlebears1/"+type+"/"+fileName);
		try {
		    // The remote path is the base plus type and name, e.g. base + "videos/tutorial.mp4",
		    // so the base, taken from the assets.url system property or the default, must end in a
		    // slash. The local copy mirrors that path under the battlebears1 folder.
		    URL url = new URL(System.getProperty("assets.url", "https://s3.amazonaws.com/BB1Android/")+type+"/"+fileName);
	
		    if(!file.exists()){
		    
		    	Log.d("Download Manager", "Downloading from:"+url); 
			    Log.d("Download Manager", "Downloading File: " +fileName);
			    
			    //open a connection to that source 
			    URLConnection ucon = url.openConnection();
	
			    //this will be used to read the data from the source 
			    InputStream is = ucon.getInputStream();
	
			    // The loop below copies one byte per call, and these buffered streams turn that
			    // into block reads and writes.
			    BufferedInputStream bis = new BufferedInputStream(is, 64);

			    //this will be used to write the downloaded data into the file 
			    FileOutputStream fos = new FileOutputStream(file);
			    BufferedOutputStream bout = new BufferedOutputStream(fos);
			    
	
			    //variable to store temporarily the data from the input stream 
			    int current;
			    //now read the bytes from the input stream one by one 
			    while((current = bis.read()) != -1){
			       bout.write(current);
			    }
			    
			    bis.close();
			    bout.close();
		    }else{
		    	Log.d("Download Manager",fileName+" exists."); 
		    }
		} catch (OutOfMemoryError e) {
			// Logs the free heap and returns.
			Log.d("MEMASD","Out of mem. Have: "+Runtime.getRuntime().freeMemory());
		}catch (Exception e) {
			Log.d("The Error: ",e.toString());
			file.delete();
		}	
	}
	
	private void populateArray(){
		vidFileNames = new String[totalVids];
		soundFileNames = new String[totalSounds];
		vidFileNames[0] = "BearberShop_intro.mp4";
		vidFileNames[1] = "BearberShop_loss.mp4";
		vidFileNames[2] = "Bearzerker_intro.mp4";
		vidFileNames[3] = "Bearzerker_loss.mp4";
		vidFileNames[4] = "Colbear_intro.mp4";
		vidFileNames[5] = "Colbear_loss.mp4";
		vidFileNames[6] = "Colbear_loss2.mp4";
		vidFileNames[7] = "Flamethrower_intro.mp4";
		vidFileNames[8] = "Marecraft_intro.mp4";
		vidFileNames[9] = "Marecraft_loss.mp4";
		vidFileNames[10] = "Zombies_intro.mp4";
		vidFileNames[11] = "Zombies_loss.mp4";
		vidFileNames[12] = "cutScene01_FINAL.mp4";
		vidFileNames[13] = "cutScene02_FINAL.mp4";
		vidFileNames[14] = "cutScene03_FINAL.mp4";
		vidFileNames[15] = "cutScene04_FINAL.mp4";
		vidFileNames[16] = "cutScene05_FINAL.mp4";
		vidFileNames[17] = "cutScene06_FINAL.mp4";
		vidFileNames[18] = "end_loss.mp4";
		vidFileNames[19] = "tutorial.mp4";
		
		soundFileNames[0] = "Bearbershop_Loop.ogg";
		soundFileNames[1] = "Bearzerker_music_loop.ogg";
		soundFileNames[2] = "Colbear_music_loop.ogg";
		soundFileNames[3] = "New_Menu_music_loop.ogg";
		soundFileNames[4] = "Zombies_music_loop.ogg";
		soundFileNames[5] = "credits.ogg";
		soundFileNames[6] = "music_00_TitleScreen.ogg";
		soundFileNames[7] = "music_01_LOOP.ogg";
		soundFileNames[8] = "music_02_LOOP.ogg";
		soundFileNames[9] = "music_03_LOOP.ogg";
		soundFileNames[10] = "music_04_LOOP.ogg";
		soundFileNames[11] = "music_05_LOOP.ogg";
		soundFileNames[12] = "oliver_death.ogg";
		soundFileNames[13] = "respawn.ogg";
		soundFileNames[14] = "sandbags_sfx.ogg";
		soundFileNames[15] = "store_music.ogg";
		soundFileNames[16] = "swoosh.ogg";
	}

	@Override
	protected void onDestroy() {
		// Releases the wake lock acquired in onCreate.
		wl.release();
		super.onDestroy();
	}

	@Override
	public void onClick(View v) { 
		// The label chooses the action: Download Assets shows an indeterminate dialog and starts
		// run on a new thread with this activity as its Runnable.
		if(((Button)v).getText() == "Download Assets"){
			dialog = ProgressDialog.show(ADL.this, "Downloading",
                    "Please wait for few seconds...", true);
			Thread thread = new Thread(this);
		    thread.start();
		}
		
	  	if(((Button)v).getText() == "Play" ) {
			// Starts the Unity player as a separate activity, with request code 0.
			Intent myIntent = new Intent(v.getContext(), UnityPlayerActivity.class);
	        startActivityForResult(myIntent, 0);
	    }
	  	
	  	if(((Button)v).getText() == "Quit" ) {
	  		finish();
	    }
	}

	@Override
	public void run() {
		// The worker needs its own Looper before handler2 can be created on it.
		Looper.prepare();
		
	    // This thread runs the async operation 
		handler2 =new Handler() {
			@Override
				public void handleMessage(Message msg) {
					if(msg.what == 1){
						handler.sendEmptyMessage(1);
					}else if(msg.what == 2){
						handler.sendEmptyMessage(2);
					}else if(msg.what == 0){
						Log.d("I'm in: ", "2");
						Log.d("Message msg: ", Integer.toString(msg.what));
						// Quitting makes Looper.loop return once this message is handled, which
						// ends the thread; the forwarded 0 then closes the dialog and rechecks the
						// files on the UI thread.
						Looper.myLooper().quit();
						handler.sendEmptyMessage(0);
					}
				}
			};
		startDL();
		// Queued before the loop starts, so it is handled as soon as Looper.loop runs.
		handler2.sendEmptyMessage(0);
		Looper.loop();
		Log.d("ARGREW", "AGREW");
	}
}
