/*
 * Builds a horizontally scrolling row of image buttons, one per entry in GameVars.SCENARIOS, and
 * draws each button into its own bitmap. Each bitmap combines the scenario class's reflected name,
 * hintText and thumbnail with text rendered from a static font atlas. onCreate loads the atlas,
 * builds every button, then frees the atlas; onResume redraws only newly unlocked buttons, scrolls
 * to the last visited scenario and refreshes the total score. createTextBitmap only works between
 * loadFontBmp and unloadFontBmp. allow_intent_after_click stops repeated clicks from launching
 * more games until it is set again, and onDestroy recycles the bitmaps and may submit the total
 * score.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.AudioManager;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TableLayout;
import android.widget.TableRow;

import com.google.android.gms.games.PlayGames;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.renderer.TextTexture;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;

public class MissionSelectMenu extends Activity {
	/**
	 * Number of scenarios already drawn as unlocked; updateImageButtons redraws only the range
	 * from here up to GameVars.max_scenario_unlocked, then catches up.
	 */
	private int maxScenarioUnlocked = GameVars.max_scenario_unlocked;
	private HorizontalScrollView hsw;
	/**
	 * Static font atlas shared by every caller of createTextBitmap; it is null outside a
	 * loadFontBmp/unloadFontBmp pair.
	 */
	private static Bitmap fontBMP;
	/**
	 * 1-based number of the scenario whose button onResume scrolls into view; onCreate sets it to
	 * the highest unlocked scenario.
	 */
	public static int lastScenarioVisited;
	private GameScreenOverlay.TotalScoreView totalScoreView;
	/**
	 * Cleared by startGameActivity so further clicks are ignored; it also stops the scroll
	 * listener from running while false.
	 */
	private boolean allow_intent_after_click = false;
	private JSONObject achievements = null;
	private TableRow tr;
	/**
	 * Index n-1 holds the button for scenario n, because buttons are added in order starting from
	 * 1.
	 */
	private ArrayList<ImageButton> imageButtons = new ArrayList<>(GameVars.MAX_SCENARIO_NUMBER);
	/**
	 * Index n-1 holds the bitmap currently shown on scenario n's button, so it can be recycled
	 * when replaced or in onDestroy.
	 */
	private ArrayList<Bitmap> bitmapsToDestroy = new ArrayList<>(GameVars.MAX_SCENARIO_NUMBER);
	private Bitmap lockBmp = null, acurMedalBmp = null;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.scenatio_select_menu);

		lastScenarioVisited = GameVars.max_scenario_unlocked;

		MainActivity.hideSystemUI(this);
		setVolumeControlStream(AudioManager.STREAM_MUSIC);

		overridePendingTransition(R.anim.fadein, R.anim.fadeout);
		TableLayout table = (TableLayout) findViewById(R.id.table);
		TableLayout.LayoutParams rp = new TableLayout.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT);

		tr = new TableRow(this);
		hsw = (HorizontalScrollView) findViewById(R.id.scrollView);

		// The atlas must be loaded before any button is drawn, because createTextBitmap returns
		// null without it; it is freed again once all buttons exist.
		loadFontBmp(getApplicationContext());

		// If the stored JSON cannot be parsed, achievements stays null; updateImgBtn then falls
		// back to an empty medals array, so no medals are drawn.
		if(GameVars.achievements == null) try {
			SharedPreferences sp = MissionSelectMenu.this.getSharedPreferences(GameVars.MyPREFERENCES, Context.MODE_PRIVATE);
			GameVars.achievements = new JSONObject(sp.getString("achievements", "{}"));
		} catch (JSONException e) {
			e.printStackTrace();
		}
		achievements = GameVars.achievements;

		for (int i = 0; i < GameVars.SCENARIOS.size(); ++i) {
			// A scenario is locked when its index is not below max_scenario_unlocked; for example,
			// with 3 unlocked out of 5, buttons 1–3 are open and buttons 4–5 are locked.
			addScenarioButtonToTable(i + 1, (GameVars.max_scenario_unlocked > i) ? false : true, rp, tr, (i == GameVars.max_scenario_unlocked - 1));
		}
		allow_intent_after_click = true;

		tr.setBackgroundColor(Color.argb(10, 100, 150, 250));
		rp.setMargins(10, 10, 10, 10);
		tr.setLayoutParams(rp);
		table.addView(tr, rp);

		totalScoreView = new GameScreenOverlay.TotalScoreView(this, 1.2f);
		RelativeLayout.LayoutParams parms = new RelativeLayout.LayoutParams(
			RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
		parms.addRule(RelativeLayout.BELOW, hsw.getId());
		parms.addRule(RelativeLayout.CENTER_HORIZONTAL);
		RelativeLayout rl = (RelativeLayout) findViewById(R.id.r_layout);
		totalScoreView.setLayoutParams(parms);
		rl.addView(totalScoreView);

		unloadFontBmp();

		final ImageButton backButton = (ImageButton) findViewById(R.id.backButton2);

        backButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
				MissionSelectMenu.this.finish();
            }
        });
	}

	@Override
    protected void onResume() {
        super.onResume();

		// Runs after onCreate too; at that point it has nothing to redraw and only queues the
		// scroll.
		updateImageButtons(tr);

		int total_score = 0;
		if (GameVars.achievements != null) try {
			// TOTAL_SCORE is cast as an Integer. If the key is absent the score stays 0, but a
			// non-integer value would throw ClassCastException. Unreadable stored achievements
			// (null) show 0.
			total_score = (Integer) GameVars.achievements.get("TOTAL_SCORE");
		} catch (JSONException ignore) { }

		totalScoreView.redrawCanvas(total_score);

		// Re-added on every resume so the banner sits at the bottom of this layout.
		AdMob.addBannerToLayout(this, RelativeLayout.ALIGN_PARENT_BOTTOM);
	}

	/**
	 * Requires the scenario class to have a static field "name" and static thumbnail(Context);
	 * without them it throws RuntimeException. If hintText fails, two empty hint lines are used; a
	 * null thumbnail leaves the button untouched, with no image and no listener.
	 */
	private void updateImgBtn(ImageButton imgBtn, final int scenario_number, final boolean lock) {
		if (lockBmp == null) {
			lockBmp = BitmapFactory.decodeResource(getResources(), R.drawable.lock);
		}
		if (acurMedalBmp == null) {
			acurMedalBmp = BitmapFactory.decodeResource(getResources(), R.drawable.medaila_torpedo);
		}

		final String scenario;
		String[] info;
		final Bitmap thumb;
		Class scenario_class = GameVars.SCENARIOS.get(scenario_number);

		try {
			try {
				scenario = (String) scenario_class.getDeclaredField("name").get(null);
			} catch (NoSuchFieldException e) {
				throw new RuntimeException(e);
			}
			Method m;
			try {
				info = (String[]) scenario_class.getDeclaredMethod("hintText", Context.class).invoke(null, this);
			} catch (Exception e) {
				info = new String[2];
				info[0] = "";
				info[1] = "";
			}
			try {
				m = scenario_class.getDeclaredMethod("thumbnail", Context.class);
			} catch (NoSuchMethodException e) {
				throw new RuntimeException(e);
			}
			try {
				thumb = (Bitmap) m.invoke(null, this);
			} catch (InvocationTargetException e) {
				throw new RuntimeException(e);
			}
		} catch (IllegalAccessException e) {
			throw new RuntimeException(e);
		}

		if (thumb == null) return;

		int tx_h;//text height
		// The button is 1.3 times the thumbnail height, which leaves a strip below it for the
		// hint; for example, a 200×100 thumbnail gives a 200×130 button with a 30 px strip.
		int bh = (int) (thumb.getHeight()*1.3);//button height
		int bw = thumb.getWidth();//button width
		Bitmap bitmap = Bitmap.createBitmap(bw, bh, Bitmap.Config.ARGB_4444);

		Canvas canvas = new Canvas(bitmap);
		Rect target_rect_right = new Rect();
		Rect source_rect_right = new Rect();
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		source_rect_right.set(0, 0, thumb.getWidth(), thumb.getHeight());
		target_rect_right.set(0, 0, thumb.getWidth(), thumb.getHeight());
		paint.setColor(Color.rgb(200, 200, 200));
		canvas.drawRect(0, 0, bw, bh, paint);
		canvas.drawBitmap(thumb, source_rect_right, target_rect_right, paint);

		String line[] = new String[1];
		// Strips "scenario_" from the name, so "scenario_4" is labelled with the scenario string
		// followed by " 4"; the label is drawn at full scale over the top-left of the thumbnail.
		line[0] = getApplicationContext().getString(R.string.scenario) + " " + scenario.replace("scenario_", "");
		Bitmap btn_label = createTextBitmap(line, 1.0f);
		tx_h = btn_label.getHeight();
			target_rect_right.set(0, 0, btn_label.getWidth(), tx_h);
			source_rect_right.set(0, 0, btn_label.getWidth(), tx_h);
			canvas.drawBitmap(btn_label, source_rect_right, target_rect_right, paint);
		btn_label.recycle();

		// The hint is drawn at 0.6 scale and stretched into the strip's height. It is squeezed to
		// the button width only if it is wider, and its height becomes the medal's top edge.
		btn_label = MissionSelectMenu.createTextBitmap(info, 0.6f);
		tx_h = btn_label.getHeight();
		source_rect_right.set(0, 0, btn_label.getWidth(), btn_label.getHeight());
		if (btn_label.getWidth() > bw) target_rect_right.set(0, thumb.getHeight(), bw, bh);
		else target_rect_right.set(0, thumb.getHeight(), btn_label.getWidth(), bh);
		canvas.drawBitmap(btn_label, source_rect_right, target_rect_right, paint);

		// The lock image is stretched over the whole button.
		if(lock) {
			source_rect_right.set(0, 0, lockBmp.getWidth(), lockBmp.getHeight());
			target_rect_right.set(0, 0, bw, bh);
			canvas.drawBitmap(lockBmp, source_rect_right, target_rect_right, paint);
		} else {
			JSONArray jarr;

			try {
				// A missing or unreadable medals array becomes empty; an absent entry is printed
				// as an exception and leaves medal at 0.
				jarr = achievements.getJSONArray("medals");
			} catch (Exception e) {
				jarr = new JSONArray();
			}

			int medal = 0;
			try {
				medal = jarr.getInt(scenario_number - 1);
			} catch (JSONException e) {
				e.printStackTrace();
			}

			// Only bit 0 of the medal value triggers the medal; for example, 3 draws it and 2 does
			// not.
			if (acurMedalBmp != null && (medal&1) > 0) {
				source_rect_right.set(0, 0, acurMedalBmp.getWidth(), acurMedalBmp.getHeight());
				// For a 200×130 button, the medal spans x 10–25 and y from the hint height down to
				// 81.
				target_rect_right.set(bw / 20, tx_h, bw / 8, (int)(bh / 1.6));
				canvas.drawBitmap(acurMedalBmp, source_rect_right, target_rect_right, paint);
			}
		}

		// The thumbnail is recycled here, so thumbnail() must hand back a bitmap that no one else
		// still uses.
		thumb.recycle();
		btn_label.recycle();

		imgBtn.setLayoutParams(new TableRow.LayoutParams(TableLayout.LayoutParams.MATCH_PARENT, TableLayout.LayoutParams.WRAP_CONTENT));
		Drawable dr = new BitmapDrawable(getResources(), bitmap);
		imgBtn.setImageDrawable(dr);
		imgBtn.setBackgroundResource(R.drawable.setupbutton);

		// Pads the list with nulls so that slot scenario_number-1 exists; for example, an empty
		// list and scenario 3 give three null slots.
		for (int i = bitmapsToDestroy.size(); i < scenario_number; ++i)
			bitmapsToDestroy.add(null);

		// The old bitmap is recycled only after the new drawable is set, so the button never shows
		// a recycled bitmap.
		Bitmap old = bitmapsToDestroy.get(scenario_number - 1);
		if (old != null && !old.isRecycled()) old.recycle();
		bitmapsToDestroy.set(scenario_number - 1, bitmap);

		// init copies the values into the listener, and a locked button ignores clicks. Redrawing
		// a button on unlock installs a new listener with lock false.
		imgBtn.setOnClickListener(new View.OnClickListener() {
			private boolean lock;
			private int scenario_number;
			private String scenario;

			View.OnClickListener init(int scenario_number, boolean lock, String scenario) {
				this.scenario_number = scenario_number;
				this.lock = lock;
				this.scenario = scenario;
				return this;
			}

			@Override
			public void onClick(View v) {
				if (lock) return;
				startGameActivity(scenario, scenario_number);
			}
		}.init(scenario_number, lock, scenario));

		// The params set above are TableRow.LayoutParams, which extend MarginLayoutParams, so this
		// cast holds.
		ViewGroup.MarginLayoutParams p = (ViewGroup.MarginLayoutParams) imgBtn.getLayoutParams();
		p.leftMargin = 10;
		p.topMargin = 10;
		p.rightMargin = 10;
		imgBtn.requestLayout();
	}

	/**
	 * Must be called for scenarios 1, 2, 3… in order so that index n-1 of imageButtons matches
	 * scenario n.
	 */
	private void addScenarioButtonToTable(int scenario_number, boolean lock, TableLayout.LayoutParams rp, TableRow tr, boolean last) {
		ImageButton imgBtn = new ImageButton(MissionSelectMenu.this);
		updateImgBtn(imgBtn, scenario_number, lock);
		tr.addView(imgBtn);
		imageButtons.add(imgBtn);
	}

	private void updateImageButtons(TableRow tRow) {
		// For example, if 3 were drawn unlocked and now 5 are unlocked, indexes 3 and 4 (scenarios
		// 4 and 5) are redrawn without the lock.
		if(maxScenarioUnlocked < GameVars.max_scenario_unlocked) {
			loadFontBmp(getApplicationContext());
			for (int i = maxScenarioUnlocked; i < GameVars.max_scenario_unlocked; ++i) {
				ImageButton imgBtn = imageButtons.get(i);
				if(imgBtn != null) updateImgBtn(imgBtn, i + 1, false);
			}
			unloadFontBmp();
		}

		ImageButton imgBtn = null;
		try {
			// A lastScenarioVisited of 0 or beyond the list throws here; the exception is
			// swallowed and no scroll is queued.
			imgBtn = imageButtons.get(lastScenarioVisited - 1);
		} catch (Exception ignore) { }
		if (imgBtn == null) return;

		// Scrolling has to wait for layout, because child positions are 0 before it runs. The
		// listener scrolls only once, then removes itself.
		hsw.getViewTreeObserver().addOnGlobalLayoutListener(
			new ViewTreeObserver.OnGlobalLayoutListener() {
				private boolean allowOnlyOnce;
				private TableRow tr;
				private ImageButton imBtn;
				private HorizontalScrollView horizontalScrollView;

				public ViewTreeObserver.OnGlobalLayoutListener init(TableRow tr, ImageButton imgBtn, HorizontalScrollView horizontalScrollView) {
					this.tr = tr;
					this.imBtn = imgBtn;
					this.horizontalScrollView = horizontalScrollView;
					allowOnlyOnce = true;
					return this;
				}

				@Override
				public void onGlobalLayout() {
					if (allowOnlyOnce && allow_intent_after_click) {
						// The button's left edge inside the row, plus the row's offset, gives its
						// x position within the scroll content.
						int pos = tr.getLeft() + imBtn.getLeft();
						horizontalScrollView.scrollTo(pos - 0, 0);
						allowOnlyOnce = false;
						horizontalScrollView.getViewTreeObserver().removeOnGlobalLayoutListener(this);
					}
				}
			}.init(tRow, imgBtn, hsw));

		maxScenarioUnlocked = GameVars.max_scenario_unlocked;
		// Set again so clicks work once the user comes back from a game.
		allow_intent_after_click = true;
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();

		// Drawables are detached before their bitmaps are recycled below, so the views do not draw
		// recycled bitmaps.
		for (int i = 0; i < imageButtons.size(); ++i) {
			ImageButton imgBtn = imageButtons.get(i);
			if(imgBtn != null) imgBtn.setImageDrawable(null);
		}

		for (int i = 0; i < bitmapsToDestroy.size(); ++i) {
			Bitmap b = bitmapsToDestroy.get(i);
			if (b != null && !b.isRecycled()) b.recycle();
		}

		if (lockBmp != null) lockBmp.recycle();
		if (acurMedalBmp != null) acurMedalBmp.recycle();

		totalScoreView.destroy();

		// A missing TOTAL_SCORE is printed as an exception and nothing is submitted; a score of 0
		// is not submitted either.
		if(GameVars.achievements != null) try {
			int total_score = (Integer) GameVars.achievements.get("TOTAL_SCORE");
			if(total_score > 0) {
				PlayGames.getLeaderboardsClient(this)
					.submitScore(getString(R.string.leaderboard_id), total_score);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Returns null when the atlas is not loaded. Each character code minus 33 picks a 51×64 cell,
	 * ten per atlas row, with rows counted from the bottom (dy = 7 - sign/10). For example, code
	 * 65 gives index 32, so cell dx 2, dy 4, which is source x 102–153, y 256–320.
	 */
	public static Bitmap createTextBitmap(String [] text, float krat)
	{
		if(fontBMP == null) return null;

		int imgW=0, imgH=0;
		int tx;
		boolean narrow=false,fromRotatedFont=false,upSideDown=false;
		for (int k=0;k<text.length;k++)
		{
			// Measuring pass: each glyph advances 29 px. A narrow glyph starts 5 px earlier and
			// advances only 20, and the width is the largest right edge tx+37. For example, one
			// normal glyph gives 39 and two give 68.
			tx=2;
			for (int i=0;i<text[k].length();i++)
			{
				int sign=((int)text[k].charAt(i))-33;
				narrow=false;
				if(sign==0) narrow=true;if(sign>5&&sign<9) narrow=true;if(sign==10) narrow=true;if(sign==12) narrow=true;if(sign>24&&sign<27) narrow=true;if(sign>39&&sign<42) narrow=true;if(sign>57&&sign<61) narrow=true;if(sign==66) narrow=true;if(sign==172) narrow=true;if(sign==128) {upSideDown=true;narrow=true;}if(sign==158) {upSideDown=true;}
				if(narrow) tx=tx-5;
				if(tx+33+4> imgW) imgW=tx+33+4;
				if(narrow) tx=tx-4;
				tx=tx+33-4;
			}
		}
		// Each line is 64 px tall plus 4 px of padding; for example, two lines give 132.
		imgH=(64*text.length)+8-4;

		// target size after scaling; the glyphs are drawn at full size first
		int finalimgW=Math.round(((float)imgW*krat));
		// krat scales the result; for example, 0.6 turns 68×132 into 41×79.
		int finalimgH=Math.round(((float)imgH*krat));

		// Empty lines have no width; the bitmap still needs one pixel.
		Bitmap textBitmap=Bitmap.createBitmap(Math.max(imgW, 1),imgH, Bitmap.Config.ARGB_4444);

		Canvas canvas=new Canvas(textBitmap);
		Rect target_rect_right = new Rect();
		Rect source_rect_right = new Rect();
		Paint p=new Paint(Paint.ANTI_ALIAS_FLAG);
		Bitmap rotatedFont=null;
		// The rotated copy of the font supplies the glyphs flagged "fromRotatedFont" in the drawing loop
		// below.
		if(upSideDown)
		{
			// Built only when the measuring pass met a glyph that needs it. It is a 180° turn of
			// the whole atlas with a slight vertical offset (height/2.05 instead of /2).
			rotatedFont=Bitmap.createBitmap(fontBMP.getWidth(),fontBMP.getHeight(), fontBMP.getConfig());
			Canvas rotatedCanvas = new Canvas(rotatedFont);
			Matrix transMatrix = new Matrix();
			transMatrix.reset();
			transMatrix.postTranslate((float)-fontBMP.getWidth()/2,(float)-fontBMP.getHeight()/2);
			transMatrix.postRotate(180);
			transMatrix.postTranslate((float)fontBMP.getWidth()/(float)2,((float)fontBMP.getHeight()/(float)2.05));
			rotatedCanvas.drawBitmap(fontBMP,  transMatrix, p);
		}
		// Lines are laid out in reverse order, and the final vertical flip puts text[0] back in
		// the top band.
		for (int k=0;k<text.length;k++)
		{
			tx=2;
			for (int i=0;i<text[text.length-1-k].length();i++)
			{
				int sign=((int)text[text.length-1-k].charAt(i))-33;
				narrow=false;fromRotatedFont=false;
				if(sign==0) narrow=true;if(sign>5&&sign<9) narrow=true;if(sign==10) narrow=true;if(sign==12) narrow=true;if(sign>24&&sign<27) narrow=true;if(sign>39&&sign<42) narrow=true;if(sign>57&&sign<61) narrow=true;if(sign==66) narrow=true;if(sign==172) narrow=true;
				if(sign>62){
					// Codes above the basic range are remapped onto atlas slots 63–79; codes not
					// listed keep their raw index.
					if(sign==160) sign=63;if(sign==163) sign=64;if(sign==168) sign=65;if(sign==172) sign=66;if (sign>177&&sign<185) sign=sign-111;if(sign==185) sign=69;if (sign==235) sign=70;if (sign==237) sign=71;if (sign==280) sign=72;if (sign==284) sign=73;if (sign==294) sign=74;if (sign==319) sign=75;if (sign==323) sign=76;if (sign==348) sign=77;if (sign==188) sign=78;
					if (sign==128) {sign = 79;narrow=true;fromRotatedFont=true;}
					if (sign==158) {sign = 49;fromRotatedFont=true;}
					if (sign==176) sign=79;
				}
				int dx=sign%10;
				int dy=7-(sign/10);
				source_rect_right.set(dx*51,dy*64,dx*51+51,dy*64+64);
				if(narrow) tx=tx-5;
				target_rect_right.set(tx,k*64+2,tx+35,k*64+66);
				if(narrow) tx=tx-4;
				tx=tx+33-4;
				if(fromRotatedFont && rotatedFont!=null) canvas.drawBitmap(rotatedFont, source_rect_right, target_rect_right, p);
				else canvas.drawBitmap(fontBMP, source_rect_right, target_rect_right, p);
			}
		}

		Bitmap resized = TextTexture.getResizedBitmap(textBitmap, finalimgW, finalimgH);

		// Flips the scaled image top to bottom; the intermediate bitmaps and the rotated atlas are
		// recycled, so only the flipped copy is returned.
		Bitmap flipped=Bitmap.createBitmap(resized.getWidth(),resized.getHeight(), resized.getConfig());
		if(flipped!=null)
		{
			Canvas flipCanvas = new Canvas(flipped);
			Matrix transMatrix = new Matrix();
			transMatrix.reset();
			transMatrix.postTranslate((float)-resized.getWidth()/2,(float)-resized.getHeight()/2);
			transMatrix.postScale(1,-1);
			transMatrix.postTranslate((float)resized.getWidth()/(float)2,((float)resized.getHeight()/(float)2));
			flipCanvas.drawBitmap(resized,  transMatrix, p);
		}
		textBitmap.recycle();
		resized.recycle();
		if (rotatedFont != null) rotatedFont.recycle();

		return flipped;
	}

	/**
	 * A missing asset throws RuntimeException; a decoding exception is swallowed and leaves
	 * fontBMP unchanged.
	 */
	public static void loadFontBmp(Context context) {
		InputStream ims;

		try {
			ims = context.getAssets().open("textures/font.png");
		} catch (IOException e) {
			throw new RuntimeException("Could not read asset: textures/font.png", e);
		}

		try {
			fontBMP = BitmapFactory.decodeStream(ims);
		} catch (Exception ignore) {
		} finally {
			try {
				ims.close();
			} catch (IOException ignore) {}
		}
	}
	/**
	 * After this, createTextBitmap returns null until loadFontBmp runs again.
	 */
	public static void unloadFontBmp() {
		if (fontBMP != null) fontBMP.recycle();
		fontBMP = null;
	}

	private void startGameActivity(String scenario, int scenario_number){
		// Only the first click goes through; updateImageButtons sets the flag again on the next
		// onResume.
		if(!allow_intent_after_click) return;
		allow_intent_after_click = false;
		Intent myIntent = new Intent(getApplicationContext(), GameActivity.class);
		myIntent.putExtra("scenario", scenario);
		// Passes the scenario's reflected name and its 1-based number to GameActivity.
		myIntent.putExtra("scenario_number", scenario_number);
		startActivity(myIntent);
	}
}
