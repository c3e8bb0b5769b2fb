/*
 * Gathers user consent through the User Messaging Platform, then starts the Google Mobile Ads SDK
 * at most once and sets GameVars.displayAd, which gates the banner and interstitial calls here.
 * Banner and interstitial loading share one lazily built AdRequest. A loaded interstitial is held
 * in a static field until it is dismissed, fails to show or a later load fails, and
 * showInterstitial only acts while that field is set. When the ad is dismissed inside a
 * GameActivity, its callback hides the paused overlay outside TV mode, unpauses the scene and
 * resumes the game view and sensor.
 */
package sk.obnevel.vr.game.periscope;

import android.app.Activity;
import android.util.Log;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.RelativeLayout;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.FullScreenContentCallback;
import com.google.android.gms.ads.LoadAdError;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.interstitial.InterstitialAd;
import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;
import com.google.android.ump.ConsentInformation;
import com.google.android.ump.ConsentRequestParameters;
import com.google.android.ump.UserMessagingPlatform;

import java.util.concurrent.atomic.AtomicBoolean;

import sk.obnevel.vr.game.periscope.overlays.GameScreenOverlay;
import sk.obnevel.vr.game.periscope.scene.Scene;

public class AdMob {
    private static final String APP_ID = "YOUR_ADMOB_APP_ID";
    private static final String BANNER_ID = "YOUR_BANNER_AD_UNIT_ID";
    private static final String INTERSTITIAL_ID = "YOUR_INTERSTITIAL_AD_UNIT_ID";

    /**
     * Process-wide guard: getAndSet lets only the first caller through initializeMobileAdsSdk, so
     * repeated consent callbacks never initialize the SDK twice.
     */
    private static final AtomicBoolean isMobileAdsInitializeCalled = new AtomicBoolean(false);
    /**
     * Built on first use by addBannerToLayout or loadInterstitial and reused for every later ad
     * load.
     */
    private static AdRequest adRequest = null;
    /**
     * Set on a successful load and cleared on dismissal, on a failed show or on a failed load;
     * null means there is nothing ready to show.
     */
    private static InterstitialAd mInterstitialAd = null;


    /**
     * Refreshes consent info, then loads and shows the form if one is required, and only after
     * that starts the ad SDK if ads may be requested. A failed info update only logs and never
     * reaches initialization, so displayAd stays false.
     */
    public static void requestConsent(final Activity activity) {
        ConsentRequestParameters params = new ConsentRequestParameters.Builder().build();

        final ConsentInformation consentInformation = UserMessagingPlatform.getConsentInformation(activity);
        consentInformation.requestConsentInfoUpdate(
                activity,
                params,
                () -> {
                    // The consent information state was updated.
                    // You are now ready to check if a form is available.

                    UserMessagingPlatform.loadAndShowConsentFormIfRequired(
                            activity,
                            loadAndShowError -> {
                                // A form error is logged but does not skip the canRequestAds
                                // check, so consent stored earlier can still enable ads.
                                if (loadAndShowError != null) {
                                    // Consent gathering failed.
                                    Log.w("debug", String.format("%s: %s",
                                            loadAndShowError.getErrorCode(),
                                            loadAndShowError.getMessage()));
                                }

                                // Consent has been gathered.
                                if (consentInformation.canRequestAds()) {
                                    initializeMobileAdsSdk(activity);
                                }
                            }
                    );
                },
                requestConsentError -> {
                    Log.w("debug", String.format("%s: %s",
                            requestConsentError.getErrorCode(),
                            requestConsentError.getMessage()));
                });
    }

    /**
     * displayAd is set right after the initialize call rather than in the empty completion
     * listener.
     */
    public static void initializeMobileAdsSdk(Activity activity) {
        // getAndSet returns the previous value, so every call after the first returns here.
        if (isMobileAdsInitializeCalled.getAndSet(true)) {
            return;
        }
        // Initialize the Google Mobile Ads SDK.
        MobileAds.initialize(activity, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus initializationStatus) {}
        });
        GameVars.displayAd = true;
    }

    /**
     * Adds a fixed-size banner inside its own full-screen RelativeLayout stacked over the activity
     * content and returns it, or returns null without touching the layout while ads are off.
     * position is passed to addRule as a RelativeLayout verb, e.g. ALIGN_PARENT_BOTTOM pins the
     * banner to the bottom edge.
     */
    public static AdView addBannerToLayout(Activity activity, int position) {
        if (GameVars.displayAd) {

            // Create a new banner ad view
            AdView adView = new AdView(activity);
            adView.setAdSize(AdSize.BANNER);
            adView.setAdUnitId(BANNER_ID);

            // block focus on banner descendants
            adView.setDescendantFocusability(ViewGroup.FOCUS_BLOCK_DESCENDANTS);

            if (AdMob.adRequest == null) {
                AdMob.adRequest = new AdRequest.Builder().build(); // load one ad request
            }
            adView.loadAd(AdMob.adRequest);

            RelativeLayout rl = new RelativeLayout(activity);
            RelativeLayout.LayoutParams rll = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
            // The rule places the banner inside the wrapper; the wrapper's horizontal gravity then
            // centres it.
            rll.addRule(position);

            rl.setGravity(Gravity.CENTER_HORIZONTAL);
            // The wrapper spans the whole content area so the rule anchors against the screen
            // edges.
            RelativeLayout.LayoutParams relativeParams = new RelativeLayout.LayoutParams(
                    RelativeLayout.LayoutParams.MATCH_PARENT,
                    RelativeLayout.LayoutParams.MATCH_PARENT);
            adView.setLayoutParams(rll);
            rl.addView(adView);
            // addContentView stacks the wrapper above the views already set instead of replacing
            // them.
            activity.addContentView(rl, relativeParams);

            return adView;
        }
        else return null;
    }


    /** Load an interstitial ad. */
    public static void loadInterstitial(Activity activity) {

        // Does nothing while ads are off; otherwise starts an asynchronous load whose callback
        // stores the ad in mInterstitialAd.
        if (GameVars.displayAd) {
            if (adRequest == null)
                adRequest = new AdRequest.Builder().build(); // load one ad request

            //load interstitial ad
            InterstitialAd.load(activity, INTERSTITIAL_ID, adRequest,
                    new InterstitialAdLoadCallback() {
                        @Override
                        public void onAdLoaded(InterstitialAd interstitialAd) {
                            // The mInterstitialAd reference will be null until
                            // an ad is loaded.
                            mInterstitialAd = interstitialAd;

                            // The dismissal handling is attached at load time, so each loaded ad
                            // carries its own resume logic.
                            if (null != mInterstitialAd) {
                                mInterstitialAd.setFullScreenContentCallback(new FullScreenContentCallback() {
                                    @Override
                                    public void onAdClicked() {
                                        // Called when a click is recorded for an ad.
                                    }

                                    @Override
                                    public void onAdDismissedFullScreenContent() {
                                        // Called when ad is dismissed.
                                        mInterstitialAd = null;

                                        // Only a GameActivity is resumed; for any other activity
                                        // the ad reference is just dropped, and a new load is
                                        // needed before the next show.
                                        if (activity instanceof GameActivity) {
                                            GameActivity gameActivity = ((GameActivity) activity);
                                            // In TV mode the paused overlay is left as it is.
                                            if (!GameVars.TV_MODE)
                                                gameActivity.gameScreenTextOverlay.hideView(GameScreenOverlay.MISSION_PAUSED);

                                            // The scene is unpaused before gameResume restarts the
                                            // view and the sensor.
                                            Scene.getInstance().unpause();
                                            gameActivity.gameResume();
                                        }
                                    }

                                    // A failed show also clears the ad, so showInterstitial does
                                    // nothing until the next load succeeds.
                                    @Override
                                    public void onAdFailedToShowFullScreenContent(AdError adError) {
                                        // Called when ad fails to show.
                                        mInterstitialAd = null;
                                    }

                                    @Override
                                    public void onAdImpression() {
                                        // Called when an impression is recorded for an ad.
                                    }

                                    @Override
                                    public void onAdShowedFullScreenContent() {
                                        // Called when ad is shown.
                                    }
                                });
                            }
                        }

                        // Overwrites any ad held from an earlier load, leaving nothing to show.
                        @Override
                        public void onAdFailedToLoad(LoadAdError loadAdError) {
                            // Handle the error
                            mInterstitialAd = null;
                        }
                    });
        }
    }

    /**
     * Shows the held interstitial when ads are on and one has loaded; otherwise it returns
     * silently, so callers cannot tell whether an ad appeared.
     */
    public static void showInterstitial(Activity activity) {
        if (GameVars.displayAd) {
            // Show the ad if it's ready.
            if (mInterstitialAd != null) {
                mInterstitialAd.show(activity);
            }
        }
    }
}
