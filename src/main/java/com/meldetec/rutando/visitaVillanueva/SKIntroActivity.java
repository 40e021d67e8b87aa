/*
 * Fills in the intro screen provided by BaseIntroActivity. bindViews builds an animated logo from
 * an icon list in the texts and assigns the inherited view fields from this layout. It then hides
 * the downloading frame and the controls. onStart fades the logo in and onStop stops its
 * animation, so the animation runs only while the activity is started.
 */
package com.meldetec.rutando.visitaVillanueva;

import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import app.config2.BaseIntroActivity;
import app.config.PlistSettings;
import app.params.TextManager;
import app.params.ViewUtils;

import java.util.ArrayList;

/**
 * Actividad de la vista inicial
 */
public class SKIntroActivity extends BaseIntroActivity
{
    private ImageView logoView;

    @Override
    protected void bindViews()
    {
        super.bindViews();

        logoView = findViewById(R.id.logo);
        // The icon names are stored as one text separated by "|". The bar is escaped because
        // splitToList receives a regex, so "a|b|c" gives three entries.
        String suffix = TextManager.getInstance().getText("view_01_icons");
        ArrayList<String> splitSuffix = TextManager.splitToList(suffix, "\\|");

        // The logoDuration plist key defaults to 10000 when absent, and the value is passed to the
        // animation builder.
        int duration = PlistSettings.getInstance().getInt("logoDuration", 10000);
        Drawable animation = ViewUtils.buildAnimationDrawable(getBaseContext(),
                                                                       splitSuffix,
                                                                       duration);

        // The logo keeps its layout image if no animation could be built.
        ViewUtils.setImageDrawableIfNonNull(logoView, animation);

        footerText = findViewById(R.id.labelEnter);
        infoFrame = findViewById(R.id.centerBand);
        titleText = null;
        previewFrame = findViewById(R.id.backgroundFootImage);
        titleFrame = findViewById(R.id.backgroundFootFrame);
        prevLabel = findViewById(R.id.backgroundTitle);
        nextLabel = findViewById(R.id.backgroundTransitionTitle);
        prevButton = findViewById(R.id.btnNext);
        nextButton = findViewById(R.id.btnPrevious);
        controlsView = findViewById(R.id.viewEnter);
        footerText = null;
        statusText = findViewById(R.id.progressText);
        progressBar = findViewById(R.id.progressBar);

        cancelButton = findViewById(R.id.cancelButton);
        scaling = false;
        reversed = true;

        if (titleFrame != null)
        {
            // With the pivot at the top-left corner, any scaling or rotation of the title frame
            // happens around that corner.
            titleFrame.setPivotX(0);
            titleFrame.setPivotY(0);
        }

        if (progressBar != null)
        {
            // Returning true consumes every touch, so the progress bar never reacts to the user
            // and only shows progress.
            progressBar.setOnTouchListener(new View.OnTouchListener()
            {
                @Override
                public boolean onTouch(View v, MotionEvent event)
                {
                    return true;
                }
            });
            // Making it unfocusable also keeps keys and focus navigation from reaching the bar.
            progressBar.setFocusable(false);
        }

        if (cancelButton != null && footerText != null)
            cancelButton.setTypeface(footerText.getTypeface());

        horizontal = true;
        ViewUtils.setVisibilityValue(findViewById(R.id.downloadingFrame), View.GONE);
        // Both the download frame and the controls start hidden. Showing them again is left to the
        // inherited intro logic.
        setControlsVisible(View.GONE);
    }

    @Override
    public void onStart()
    {
        // The logo animation is restarted on every start and stopped in onStop.
        ViewUtils.startAnimation(logoView, getBaseContext(), android.R.anim.fade_in, 500, 500);
        super.onStart();
    }

    @Override
    public void onStop()
    {
        ViewUtils.stopAnimation(logoView);
        super.onStop();
    }
}
