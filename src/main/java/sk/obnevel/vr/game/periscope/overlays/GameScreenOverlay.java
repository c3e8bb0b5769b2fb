/*
 * Builds the layer drawn over the game and switches its pieces on and off for the loading, paused,
 * completed and failed states. The constructor creates the text views, medal image and score view
 * only when GameVars.VR_MODE is false, and the pause and back buttons only when neither VR nor TV
 * mode is set. showView and hideView change the pause flag at once and do all view work inside
 * runnables posted to the handler given to the constructor. For the completed and failed states
 * they also start a worker thread that later sets gameActivity.isGameFinishedScr and posts the tap
 * prompt. TotalScoreView paints a fixed-width score into its bitmap from a top-to-bottom mirrored
 * copy of the font sheet.
 */
package sk.obnevel.vr.game.periscope.overlays;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;

import sk.obnevel.vr.game.periscope.GameActivity;
import sk.obnevel.vr.game.periscope.GameVars;
import sk.obnevel.vr.game.periscope.R;
import sk.obnevel.vr.game.periscope.rozhranie.UserInterface;
import sk.obnevel.vr.game.periscope.scenarios.Scenario;

public class GameScreenOverlay extends RelativeLayout {
    // textBitmap ids
    public static final int MISSION_FAILED = 0;
    /**
     * showView and hideView compare their argument with each of these ids in turn, so a value
     * outside 0..3 posts a runnable that changes nothing.
     */
    public static final int MISSION_COMPLETED = 1;
    public static final int MISSION_LOADING = 2;
    public static final int MISSION_PAUSED = 3;

    private TextImageView imageTextViewSuc;
    private TextImageView imageTextViewFal;
    private TextImageView loadTextView;
    private TextImageView tapText;
    private TextImageView pauseText = null;
    private ImageButton pauseButton = null;
    private ImageButton backButton = null;
    private ImageView medailaTorpedo = null;
    /**
     * Set synchronously by showView and hideView for MISSION_PAUSED and flipped by the pause
     * button before it calls them, so the button's next click sees the new state even if the
     * posted view change has not run yet.
     */
    private boolean sme_v_mode_pauza = false;
    /**
     * Public, and left null in VR mode, where the constructor builds none of the overlay views.
     */
    public TotalScoreView totalScoreView;
    public RelativeLayout.LayoutParams layoutMatchParent;
    // This is the handler for the UI thread
    private Handler UIHandler;

    /**
     * True while a worker thread started by showView for MISSION_COMPLETED or MISSION_FAILED is
     * running; each such thread sets it back to false at its end, so with two overlapping threads
     * the first to finish clears it.
     */
    public boolean inThread = false;
    private GameActivity gameActivity;

    /**
     * activity must be a GameActivity, since it is cast without a check; handler receives every
     * view change that showView and hideView post.
     */
    public GameScreenOverlay(final Activity activity, Handler handler) {
        super(activity.getApplicationContext());
        gameActivity = (GameActivity) activity;
        UIHandler = handler;

        // In VR mode the overlay gets no children at all, because the button block below also
        // requires VR_MODE to be false.
        if(! GameVars.VR_MODE) { // pokial nenie VR mode

            layoutMatchParent = new RelativeLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT);
            String s2[] = {activity.getApplicationContext().getString(R.string.completed)};
            imageTextViewSuc = new TextImageView(activity.getApplicationContext(), s2, 1.1f);
            RelativeLayout.LayoutParams textImageParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textImageParams.addRule(RelativeLayout.CENTER_IN_PARENT);
            imageTextViewSuc.setLayoutParams(textImageParams);
            imageTextViewSuc.setVisibility(View.INVISIBLE);
            // Fixed ids let the tap text and medal be placed below and above the success text with
            // RelativeLayout rules. The failed text gets a copy of the same centered params (a
            // layout pass keeps each child's bounds in its params), so it sits where the success
            // text does.
            imageTextViewSuc.setId(1);
            this.addView(imageTextViewSuc);

            String s3[] = {activity.getApplicationContext().getString(R.string.failed)};
            imageTextViewFal = new TextImageView(activity.getApplicationContext(), s3, 1.1f);
            imageTextViewFal.setLayoutParams(new RelativeLayout.LayoutParams(textImageParams));
            imageTextViewFal.setVisibility(View.INVISIBLE);
            imageTextViewFal.setId(2);
            this.addView(imageTextViewFal);

            String s1[] = {activity.getApplicationContext().getString(R.string.loading)};
            loadTextView = new TextImageView(activity.getApplicationContext(), s1, 0.75f);
            RelativeLayout.LayoutParams textImageParams2 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textImageParams2.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Layout margins are in pixels, so the loading text sits 100 px from the left edge and
            // 50 px below the top whatever the screen density.
            textImageParams2.leftMargin = 100;
            textImageParams2.topMargin = 50;
            loadTextView.setLayoutParams(textImageParams2);
            loadTextView.setVisibility(View.GONE);
            this.addView(loadTextView);

            // #00000000 is fully transparent; showView switches to #99000000, the same black at
            // alpha 0x99 (153 of 255, about 60 %), to dim the game behind a message, and hideView
            // restores this value.
            this.setBackgroundColor(Color.parseColor("#00000000"));

            String s[] = {activity.getApplicationContext().getString(R.string.pause)};
            pauseText = new TextImageView(activity.getApplicationContext(), s, 1.2f);
            RelativeLayout.LayoutParams textImageParams3 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            textImageParams3.addRule(RelativeLayout.CENTER_IN_PARENT);
            pauseText.setLayoutParams(textImageParams3);
            pauseText.setVisibility(View.GONE);
            this.addView(pauseText);

            // s1 is reused here: its one element is overwritten with the tap string after
            // loadTextView has already been built from it.
            s1[0] = activity.getApplicationContext().getString(R.string.tap);
            tapText = new TextImageView(activity.getApplicationContext(), s1, 0.9f);
            RelativeLayout.LayoutParams textImageParams4 = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Because the failed text shares the success text's centered position, this rule puts
            // the tap prompt below either message.
            textImageParams4.addRule(RelativeLayout.BELOW, imageTextViewSuc.getId());
            textImageParams4.addRule(RelativeLayout.CENTER_HORIZONTAL);
            tapText.setLayoutParams(textImageParams4);
            tapText.setId(3);
            tapText.setVisibility(View.INVISIBLE);
            this.addView(tapText);

            medailaTorpedo = new ImageView(activity.getApplicationContext());
            medailaTorpedo.setImageResource(R.drawable.medaila_torpedo);
            RelativeLayout.LayoutParams medailaParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            medailaParams.addRule(RelativeLayout.ABOVE, imageTextViewSuc.getId());
            medailaParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            medailaTorpedo.setLayoutParams(medailaParams);
            medailaTorpedo.setVisibility(View.INVISIBLE);
            this.addView(medailaTorpedo);

            totalScoreView = new TotalScoreView(gameActivity.getApplicationContext(), 1.2f);
            RelativeLayout.LayoutParams totalScoreParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            // Together with the medal placed above the success text, this gives a centered column
            // of medal, result text, tap prompt and total score from top to bottom.
            totalScoreParams.addRule(RelativeLayout.BELOW, tapText.getId());
            totalScoreParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
            totalScoreView.setLayoutParams(totalScoreParams);
            totalScoreView.setVisibility(View.INVISIBLE);
            this.addView(totalScoreView);
        }

        // ak nie je virtual reality mode ani TV mode
        if (!GameVars.VR_MODE && !GameVars.TV_MODE) {
            // Both buttons start invisible and are shown only by hideView(MISSION_LOADING), so
            // they appear once loading has finished.
            pauseButton = new ImageButton(activity.getApplicationContext());
            pauseButton.setImageResource(R.drawable.pause_button2);
            RelativeLayout.LayoutParams pauseButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
            pauseButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
            pauseButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_TOP);
            // Not focusable, so key or D-pad focus does not land on the button.
            pauseButton.setFocusable(false);
            pauseButton.setContentDescription(null);
            pauseButton.setLayoutParams(pauseButtonLayoutParams);
            pauseButton.setVisibility(View.INVISIBLE);
            pauseButton.setBackgroundColor(Color.parseColor("#00000000"));
            pauseButton.setOnClickListener(new View.OnClickListener() {
                private Activity activity;

                @Override
                public void onClick(View v) {
                    // XOR with true flips the flag and the new value picks the branch, so clicks
                    // alternate between pausing and resuming; in both branches the scene is
                    // handled before the activity.
                    sme_v_mode_pauza ^= true;
                    if (sme_v_mode_pauza) {
                        // The second argument is unused for the pause view.
                        showView(MISSION_PAUSED, 0);
                        gameActivity.activeScene.pause();
                        ((GameActivity) activity).gamePause();
                    } else {
                        hideView(MISSION_PAUSED);
                        gameActivity.activeScene.unpause();
                        ((GameActivity) activity).gameResume();
                    }
                }

                // init stores the activity in the listener's own field and returns the listener,
                // so the field is already set when setOnClickListener receives it.
                public OnClickListener init(Activity _activity) {
                    this.activity = _activity;
                    return this;
                }
            }.init(activity)
            );
            this.addView(pauseButton);

            // ak je Immersive mode enabled zobrazi este Back button
            if (GameVars.immersive_mode_enabled) {
                backButton = new ImageButton(activity.getApplicationContext());
                backButton.setImageResource(R.drawable.back_button);
                RelativeLayout.LayoutParams backButtonLayoutParams = new RelativeLayout.LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
                backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
                backButtonLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                backButton.setLayoutParams(backButtonLayoutParams);
                backButton.setVisibility(View.INVISIBLE);
                backButton.setFocusable(false);
                backButton.setContentDescription(null);
                backButton.setBackgroundColor(Color.parseColor("#00000000"));
                backButton.setOnClickListener(new View.OnClickListener() {
                    private GameActivity gameActivity;

                    @Override
                    public void onClick(View v) {
                        if (gameActivity != null) {
                            gameActivity.onBackPressed();
                        }
                    }

                    // The cast requires a GameActivity; inside this listener its own gameActivity
                    // field shadows the overlay's field of the same name.
                    public OnClickListener init(Activity _activity) {
                        this.gameActivity = (GameActivity) _activity;
                        return this;
                    }
                }.init(activity)
                );
                this.addView(backButton);
            }
        }
    }

    /**
     * With a null UIHandler only the pause flag changes. medals is a bit set read only for
     * MISSION_COMPLETED, where the ACCURACY_MEDAL bit decides whether medailaTorpedo is shown.
     */
    public void showView(final int textViewID, final int medals) {
        // zobrazenie pauzy nastavi priznak pauzy
        if (textViewID == MISSION_PAUSED) {
            sme_v_mode_pauza = true;
        }

        if (UIHandler != null) {
            UIHandler.post(new Runnable() {
                private int textViewID;

                @Override
                public void run() {
                    // test na textviewID
                    if (textViewID == MISSION_COMPLETED) {
                        // The completed screen dims the game, pauses the active scene and shows
                        // the score at once; the tap prompt and medal wait for the worker thread
                        // below.
                        imageTextViewSuc.setVisibility(View.VISIBLE);
                        setBackgroundColor(Color.parseColor("#99000000"));
                        gameActivity.activeScene.pause();
                        totalScoreView.setVisibility(View.VISIBLE);

                        if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
                        // The semaphore release runs on its own thread, off the handler's thread;
                        // only after it returns does the thread set isGameFinishedScr and post the
                        // tap prompt and medal.
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                inThread = true;
                                // thread na uvolnenie semaforu scenara
                                Scenario scenario = gameActivity.activeScene.getScenario();
                                try {
                                    scenario.semaphore.release();
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                gameActivity.isGameFinishedScr = true;
                                if (UIHandler != null) {
                                    UIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tapText.setVisibility(View.VISIBLE);
                                            // Bit test: any medals value with the ACCURACY_MEDAL
                                            // bit set shows the medal whatever its other bits are,
                                            // and 0 shows none.
                                            if ((medals & Scenario.ACCURACY_MEDAL) > 0) medailaTorpedo.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                inThread = false;
                            }
                        }).start();
                    }

                    if (textViewID == MISSION_FAILED) {
                        imageTextViewFal.setVisibility(View.VISIBLE);
                        setBackgroundColor(Color.parseColor("#99000000"));
                        gameActivity.activeScene.pause();

                        // Unlike completion, the failed state shows no score view and releases no
                        // semaphore; its worker thread only delays the tap prompt by 2000 ms, and
                        // an interrupt ends the wait early but still shows the prompt.
                        if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
                        new Thread(new Runnable() {
                            @Override
                            public void run() {
                                inThread = true;
                                // pockanie pred zobrazenim tap textu
                                try {
                                    Thread.sleep(2000L);
                                } catch (InterruptedException e) {
                                    e.printStackTrace();
                                }

                                gameActivity.isGameFinishedScr = true;
                                if (UIHandler != null) {
                                    UIHandler.post(new Runnable() {
                                        @Override
                                        public void run() {
                                            tapText.setVisibility(View.VISIBLE);
                                        }
                                    });
                                }
                                inThread = false;
                            }
                        }).start();
                    }

                    if (textViewID == MISSION_LOADING) {
                        // Both buttons stay hidden until hideView(MISSION_LOADING) makes them
                        // visible again.
                        loadTextView.setVisibility(View.VISIBLE);
                        if (pauseButton != null) pauseButton.setVisibility(View.INVISIBLE);
                        if (backButton != null) backButton.setVisibility(View.INVISIBLE);
                    }

                    if (textViewID == MISSION_PAUSED) {
                        if (pauseText != null) pauseText.setVisibility(View.VISIBLE);
                        // While paused the button shows the play image; hideView puts the pause
                        // image back.
                        if (pauseButton != null)
                            pauseButton.setImageResource(R.drawable.play_button2);
                        setBackgroundColor(Color.parseColor("#99000000"));
                    }
                }

                // Same init pattern as the listeners: the id is copied into the runnable's field
                // before post receives it.
                private Runnable init(int textViewID) {
                    this.textViewID = textViewID;
                    return this;
                }
            }.init(textViewID));
        }
    }

    /**
     * Mirrors showView: clears the pause flag at once for MISSION_PAUSED and posts the view
     * changes. Clearing isGameFinishedScr for the completed and failed states undoes what their
     * worker thread set.
     */
    public void hideView(final int textViewID) {
        if (textViewID == MISSION_PAUSED) {
            sme_v_mode_pauza = false;
        }

        if (UIHandler != null) {
            UIHandler.post(new Runnable() {
                private int textViewID;

                @Override
                public void run() {
                    if (textViewID == MISSION_LOADING) {
                        loadTextView.setVisibility(View.GONE);
                        if (pauseButton != null) pauseButton.setVisibility(View.VISIBLE);
                        if (backButton != null) backButton.setVisibility(View.VISIBLE);
                    }
                    // Completed also hides the medal and score; the failed branch below leaves
                    // them alone, since showView never shows them for a failure.
                    if (textViewID == MISSION_COMPLETED) {
                        gameActivity.isGameFinishedScr = false;
                        imageTextViewSuc.setVisibility(View.INVISIBLE);
                        tapText.setVisibility(View.INVISIBLE);
                        medailaTorpedo.setVisibility(View.INVISIBLE);
                        setBackgroundColor(Color.parseColor("#00000000"));
                        totalScoreView.setVisibility(View.INVISIBLE);
                    }
                    if (textViewID == MISSION_FAILED) {
                        gameActivity.isGameFinishedScr = false;
                        imageTextViewFal.setVisibility(View.INVISIBLE);
                        tapText.setVisibility(View.INVISIBLE);
                        setBackgroundColor(Color.parseColor("#00000000"));
                    }
                    if (textViewID == MISSION_PAUSED) {
                        if (pauseText != null) pauseText.setVisibility(View.GONE);
                        if (pauseButton != null)
                            pauseButton.setImageResource(R.drawable.pause_button2);
                        setBackgroundColor(Color.parseColor("#00000000"));
                    }
                }

                private Runnable init(int textViewID) {
                    this.textViewID = textViewID;
                    return this;
                }
            }.init(textViewID));
        }
    }

    /**
     * Calls destroy on each TextImageView held here, the score view last; the medal image and the
     * buttons are not included.
     */
    public void destroy() {
        imageTextViewSuc.destroy();
        imageTextViewFal.destroy();
        loadTextView.destroy();
        tapText.destroy();
        pauseText.destroy();
        totalScoreView.destroy();
    }

    /**
     * Draws "TOTAL " and the score, padded to digits_no digits, straight into the inherited
     * textBmp glyph by glyph, taking each glyph from flipFont, a copy of the inherited fontBMP
     * mirrored top to bottom. flipFont is static, so every instance shares one bitmap.
     */
    public static class TotalScoreView extends TextImageView {
        /**
         * redrawCanvas left-pads the score with zeros to this many digits, so "TOTAL " plus the
         * digits is 14 characters, as in the constructor's placeholder.
         */
        private static final int digits_no = 8;
        // Ako predloha pre flipped font
        private static Bitmap flipFont;
        // Flipped font canvas
        private Canvas flipFontCanvas;
        // Destination rectangle
        private Rect dst = new Rect();
        // Source rectangle
        private Rect src = new Rect();

        private Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        Matrix matrix = new Matrix();
        // Handler pre vykreslovanie
        private Handler UIHandler = new Handler(Looper.getMainLooper());
        // Canvas pre vykreslonie
        private Canvas canvas;
        private Context context;

        public TotalScoreView(Context c, float resize) {
            super(c, new String[]{"TOTAL 00000000"}, resize);
            // Without the inherited bitmap the constructor stops here and leaves canvas and
            // flipFontCanvas null; redrawCanvas checks textBmp before it touches canvas.
            if (textBmp == null) return;

            canvas = new Canvas(textBmp);
            context = c;
            // !!!Pozor flip font sa vytvara iba raz lebo sa vypocitava!!!
            if (flipFont == null)
                flipFont = Bitmap.createBitmap(fontBMP.getWidth(), fontBMP.getHeight(), Bitmap.Config.ARGB_4444);
            // The shared bitmap is created only when flipFont is null, at first use or after
            // destroy, but each constructor draws fontBMP onto it again through its own canvas.
            flipFontCanvas = new Canvas(flipFont);

            // Scaling y by -1 and then shifting by the height maps a point at y to height - y: on
            // a 640 px tall sheet, y = 10 moves to y = 630, so the top of fontBMP ends up at the
            // bottom.
            matrix.postScale(1.0f, -1.0f);
            matrix.postTranslate(0, flipFontCanvas.getHeight());

            flipFontCanvas.drawBitmap(fontBMP, matrix, paint);
        }

        // Funkcia na vykreslenie
        public void redrawCanvas(final int val) {
            if (UIHandler != null) {
                UIHandler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main looper. Returns without drawing if destroy has nulled
                        // flipFont or the base class has no bitmap.
                        if (flipFont == null || textBmp == null) return;
                        // vymazat predchadzajucu hodnotu
                        canvas.drawColor(Color.TRANSPARENT, PorterDuff.Mode.CLEAR);

                        // Zero padding: 1234 becomes "00001234", giving "TOTAL 00001234". A value
                        // with more than eight digits is not cut, so len grows and each glyph slot
                        // narrows; a negative value keeps its minus sign after the zeros, as
                        // "000000-5".
                        String ret_val = Integer.toString(val);
                        while (ret_val.length() < digits_no) ret_val = "0" + ret_val;
                        String out_val = "TOTAL " + ret_val;
                        int len = out_val.length();
                        int current_stav = 0;

                        int font_width = 51;
                        // Each character gets an equal slot of the bitmap width, rounded down by
                        // integer division: a 700 px wide bitmap gives 14 slots of 50 px, and any
                        // remainder is left blank at the right.
                        int blit_width = textBmp.getWidth() / len;
                        int blit_height = textBmp.getHeight();

                        for (int a = 0; a < len; a++) {
                            // The glyph index is read as a cell in a grid ten cells wide, so index
                            // 23 gives row 2, column 3.
                            int znak = UserInterface.find_index_in_glyph(out_val.charAt(a));
                            int row = (znak / 10);
                            int col = (znak % 10);

                            // Cells are font_width (51) px wide and 64 px tall, so cell (2, 3)
                            // starts at x = 153, y = 128.
                            int element_x_start = font_width * col;
                            int element_y_start = 64 * row;

                            // The source trims 5 px off each side of the cell, keeping 41 px of
                            // its width (158 to 199 for the cell above). The destination reaches 5
                            // px past each side of the slot and stays 5 px inside its top and
                            // bottom. drawBitmap scales one rectangle into the other, so
                            // neighbouring glyphs overlap by 10 px.
                            src.set(element_x_start + 5, element_y_start, element_x_start + font_width - 5, element_y_start + 64);
                            dst.set(current_stav - 5, 5, current_stav + blit_width + 5, blit_height - 5);

                            canvas.drawBitmap(flipFont, src, dst, paint);

                            // The next glyph starts one slot further right; overlap comes only
                            // from the 5 px widening of each destination.
                            current_stav += blit_width;
                        }
                        // Only the backing bitmap changed, so without this call the view would
                        // keep showing the old score until something else redraws it.
                        TotalScoreView.this.invalidate();
                    }
                });
            }
        }

        @Override
        public void destroy() {
            super.destroy();
            // flipFont is static, so this frees the flipped font for every TotalScoreView; nulling
            // it makes the next constructor build a new one and makes redrawCanvas on any
            // remaining instance return without drawing.
            if (flipFont != null) flipFont.recycle();
            flipFont = null;
        }
    }
}
