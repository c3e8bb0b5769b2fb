/*
 * Shows an options screen that toggles three global settings kept as static fields in GameVars:
 * viewport resolution (1024 or 512), vibration, and motion-sensor mode. onCreate draws every label
 * into a bitmap with MissionSelectMenu's font bitmap, which is loaded before the first
 * createTextBitmap call and unloaded after the last. Each button first shows the bitmap matching
 * the current value, then flips that value and swaps its image on every click. onDestroy detaches
 * the images, recycles the bitmaps and writes the three settings to shared preferences.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

public class OptionsMenu extends Activity {
    
	/**
	 * Each label bitmap is kept in a field so onDestroy can recycle it once the views release it.
	 */
	private ImageButton graphicsBtn;
	private Bitmap graphicsHiText;
	private Bitmap graphicsLoText;
	private ImageButton rumbleBtn;
	private Bitmap rumbleOnText;
	private Bitmap rumbleOffText;
	private ImageButton motionBtn;
	private Bitmap motionOnText;
	private Bitmap motionOffText;
	private Bitmap optionsTextBmp;
	private ImageView optionsTextImg;
	
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.options_menu);
		
		AdMob.addBannerToLayout(this, RelativeLayout.ALIGN_PARENT_BOTTOM);
		MainActivity.hideSystemUI(this);

		// While this screen is in front, the volume keys adjust the music stream.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
	    final Context context = getApplicationContext();
	    // createTextBitmap needs the font bitmap loaded, so this must come before any label is
	    // drawn.
	    MissionSelectMenu.loadFontBmp(context);
	    // One single-element array is reused for every label because createTextBitmap takes an
	    // array of lines; the title uses factor 1.2f and the button labels 0.8f.
	    String[] strArr = new String[1];
	    
	    strArr[0] = context.getString(R.string.options01);
        optionsTextBmp = MissionSelectMenu.createTextBitmap(strArr, 1.2f);
        optionsTextImg = (ImageView) findViewById(R.id.setupTextImage);
        optionsTextImg.setImageDrawable(new BitmapDrawable(getResources(), optionsTextBmp));
		
        strArr[0] = context.getString(R.string.options02);
        graphicsHiText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
		strArr[0] = context.getString(R.string.options03);
		graphicsLoText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
		graphicsBtn = (ImageButton) findViewById(R.id.graphicsButton);
		graphicsBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				// Only exactly 1024 counts as high, so any other value, such as 512 or 800,
				// becomes 1024 on click.
				if (GameVars.VIEW_PORT_RESOLUTION == 1024) {
					GameVars.VIEW_PORT_RESOLUTION = 512;
					graphicsBtn.setImageDrawable(new BitmapDrawable(getResources(),	graphicsLoText));	
				} else {
					GameVars.VIEW_PORT_RESOLUTION = 1024;
					graphicsBtn.setImageDrawable(new BitmapDrawable(getResources(),	graphicsHiText));
				}
			}
		});
			
		// Sets the starting image from the current value so the button shows the state before any
		// click.
		if (GameVars.VIEW_PORT_RESOLUTION == 1024) {
			graphicsBtn.setImageDrawable(new BitmapDrawable(getResources(), graphicsHiText));
		} else {
			graphicsBtn.setImageDrawable(new BitmapDrawable(getResources(), graphicsLoText));
		}
        
        strArr[0] = context.getString(R.string.options04);
        rumbleOnText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
		strArr[0] = context.getString(R.string.options05);
		rumbleOffText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
		rumbleBtn = (ImageButton) findViewById(R.id.rumbleButton);
		rumbleBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (GameVars.vibrate) {
					GameVars.vibrate = false;
					rumbleBtn.setImageDrawable(new BitmapDrawable(getResources(), rumbleOffText));	
				} else {
					GameVars.vibrate = true;
					rumbleBtn.setImageDrawable(new BitmapDrawable(getResources(), rumbleOnText));
				}
			}
		});
			
		if (GameVars.vibrate) {
			rumbleBtn.setImageDrawable(new BitmapDrawable(getResources(), rumbleOnText));
		} else {
			rumbleBtn.setImageDrawable(new BitmapDrawable(getResources(), rumbleOffText));
		}
		
        strArr[0] = context.getString(R.string.options06);
        motionOnText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
		strArr[0] = context.getString(R.string.options07);
		motionOffText = MissionSelectMenu.createTextBitmap(strArr, 0.8f);
        motionBtn = (ImageButton) findViewById(R.id.motionButton);
        // GONE also removes the button's space from the layout; its click listener is still
        // attached below.
        if (!GameVars.motion_sen_available) {
        	motionBtn.setVisibility(View.GONE);	
        } else {
        	motionBtn.setVisibility(View.VISIBLE);
        }
        
        
        motionBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
				if (GameVars.AR_MODE) {
					GameVars.AR_MODE = false;
					motionBtn.setImageDrawable(new BitmapDrawable(getResources(), motionOffText));	
				} else {
					GameVars.AR_MODE = true;
					motionBtn.setImageDrawable(new BitmapDrawable(getResources(), motionOnText));
				}
			}
		});
			
		if (GameVars.AR_MODE) {
			motionBtn.setImageDrawable(new BitmapDrawable(getResources(), motionOnText));
		} else {
			motionBtn.setImageDrawable(new BitmapDrawable(getResources(), motionOffText));
		}
		
		// The font bitmap is no longer needed once all seven label bitmaps exist; the bitmaps
		// already made stay in their fields.
		MissionSelectMenu.unloadFontBmp();

		final ImageButton mainBtn = (ImageButton) findViewById(R.id.backButton);
		mainBtn.setOnClickListener(new View.OnClickListener() {
			public void onClick(final View v) {
			    // Closing the screen leads to onDestroy, which is where the chosen settings get
			    // saved.
			    finish();
			}
		});
	}
	
	
	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Each view drops its drawable before the bitmap behind it is recycled, so it never draws
		// a recycled bitmap.
		optionsTextImg.setImageDrawable(null);
		if (optionsTextBmp != null && optionsTextBmp.isRecycled() == false) {
			optionsTextBmp.recycle();
		}
		
		graphicsBtn.setImageDrawable(null);
		if (graphicsHiText != null) {
			graphicsHiText.recycle();
		}
		if (graphicsLoText != null) {
			graphicsLoText.recycle();
		}
		
		rumbleBtn.setImageDrawable(null);
		if (rumbleOnText != null) {
			rumbleOnText.recycle();
		}
		if (rumbleOffText != null) {
			rumbleOffText.recycle();
		}
		
		motionBtn.setImageDrawable(null);
		if (motionOffText != null) {
			motionOffText.recycle();
		}
		if (motionOnText != null) {
			motionOnText.recycle();
		}
		
		MissionSelectMenu.unloadFontBmp();
		// Settings are stored only here, so toggles take effect in GameVars at once but reach
		// storage when the activity is destroyed; commit writes synchronously before returning.
		SharedPreferences.Editor editor = getSharedPreferences(GameVars.MyPREFERENCES, MODE_PRIVATE).edit();
		editor.putBoolean("motion_sensor_ON", GameVars.AR_MODE);
		editor.putInt("screen_resolution", GameVars.VIEW_PORT_RESOLUTION);
		editor.putBoolean("rumble_ON", GameVars.vibrate);
		editor.commit();
	}
}
