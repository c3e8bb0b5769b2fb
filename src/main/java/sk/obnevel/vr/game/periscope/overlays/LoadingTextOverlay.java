/*
 * Holds one view showing the localized loading string; it starts hidden, showText toggles it, and
 * destroy passes cleanup to that view.
 */
package sk.obnevel.vr.game.periscope.overlays;

import android.content.Context;
import android.view.Gravity;
import android.widget.LinearLayout;

import sk.obnevel.vr.game.periscope.R;

public class LoadingTextOverlay extends LinearLayout {
    TextImageView imageTextView;
    public LayoutParams layoutParams;

    public LoadingTextOverlay(Context context) {
        super(context);
        // Built here but never applied within this class; it fills the parent, offset 100 px left
        // and 50 px top.
        layoutParams = new LayoutParams(LayoutParams.MATCH_PARENT,LayoutParams.MATCH_PARENT);
        layoutParams.leftMargin = 100;
        layoutParams.topMargin = 50;

        setGravity(Gravity.TOP);

        String[] texts = { context.getString(R.string.loading) };
        imageTextView = new TextImageView(context,texts,0.75f);
        // Stays hidden until showText(true) is called.
        imageTextView.setVisibility(INVISIBLE);
        addView(imageTextView);
    }

    public void destroy(){
        imageTextView.destroy();
    }

    public void showText(boolean b) {
        // False hides the view but keeps its layout space.
        if (!b) {
            imageTextView.setVisibility(INVISIBLE);
        } else {
            imageTextView.setVisibility(VISIBLE);

        }

    }
}
