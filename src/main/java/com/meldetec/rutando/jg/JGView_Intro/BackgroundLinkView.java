/*
 * A clickable card that shows one BannerInfo and reports it to a ResultListener when the card or
 * its enter button is tapped. The constructor inflates the layout and, outside the layout editor,
 * hides the card until bind supplies an item. For a placeholder item, bind shows the given pressed
 * and normal drawables and blanks the texts. For a real item, bind applies a style-coded
 * background and text colours, a button label and a one- or two-line title. On the first attach to
 * a window, the view copies its ConstraintLayout params into a ConstraintSet that pins it to the
 * parent's edges. Later binds of real items reapply that set to the parent.
 */
package com.meldetec.rutando.jg.JGView_Intro;

import android.content.Context;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.util.AttributeSet;
import android.util.StateSet;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.constraintlayout.widget.ConstraintSet;

import app.banner.BannerInfo;

import com.meldetec.rutando.visitaVillanueva.R;

import app.gallery.ResultListener;

import app.params.TextManager;
import app.params.ViewUtils;

public class BackgroundLinkView extends RelativeLayout
{
    /**
     * Captured on the first attach only. Being non-null marks that applyConstraints has already
     * run, so later re-attaches skip it.
     */
    private ConstraintLayout.LayoutParams layoutParams;
    /**
     * Stays null until the first attach. bind tests it so that constraints are applied, and
     * attachView is called, only once the view's real params are known.
     */
    private ConstraintSet constraintSet;

    /**
     * The currently bound item. While it is null the card is invisible and both click handlers do
     * nothing.
     */
    private BannerInfo item;
    private TextView titleLabelUp;
    private TextView titleLabelDown;

    private TextView buttonLabel;
    private ImageView enterButton;

    private ResultListener listener;

    /**
     * Inflating must come before the findViewById calls. The click handlers read listener and item
     * when a click happens, so setListener and bind may be called in either order after
     * construction.
     */
    public void initView(Context context)
    {
        inflate(context, R.layout.skview_01_link_view, this);

        buttonLabel = this.findViewById(R.id.buttonLabel);
        titleLabelUp = this.findViewById(R.id.titleLabelUp);
        titleLabelDown = this.findViewById(R.id.titleLabelDown);
        enterButton = this.findViewById(R.id.btnEnter);

        ViewUtils.setOnClick(enterButton, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && item != null) listener.onResult(item);
            }
        });

        ViewUtils.setOnClick(this, new OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                if (listener != null && item != null) listener.onResult(item);
            }
        });

        // Style 0 masks to 0 in every field, which gives the dark background, the dark button
        // colour and the dark title colours.
        applyBackground(0);

        // In the layout editor the inflated content stays visible for preview. At runtime
        // bind(null) makes the card invisible until data arrives.
        if (!isInEditMode())
            bind(null, null, null);
    }

    public void bind(BannerInfo item, Drawable selector, Drawable normal)
    {
        this.item = item;

        if (item != null)
        {
            if (item.isPlaceholder())
            {
                ViewUtils.setBackgroundDrawable(this, createStateDrawable(selector, normal));

                // If the view has not been attached yet, onAttachedToWindow makes this call
                // instead, once the constraints exist.
                if (constraintSet != null)
                    item.attachView(this);

                ViewUtils.setTextValue(titleLabelDown, "");
                ViewUtils.setTextValue(titleLabelUp, "");
                ViewUtils.setVisibilityValue(enterButton, View.INVISIBLE);
                ViewUtils.setVisibilityValue(buttonLabel, View.INVISIBLE);
            }
            else
            {
                ViewUtils.setVisibilityValue(buttonLabel, View.VISIBLE);
                ViewUtils.setVisibilityValue(enterButton, View.VISIBLE);

                // The parent is cast to ConstraintLayout, so this view must sit directly inside
                // one. The call restores the edge pinning built in applyConstraints.
                if (constraintSet != null)
                    constraintSet.applyTo((ConstraintLayout) getParent());

                // For example, style 0x0211 gives the green background (0x0200), a light title
                // (0x10) and a light button label (0x01).
                applyBackground(item.getStyle());

                // An empty item title falls back to the view_01_link_title string.
                ViewUtils.setTextValue(buttonLabel,
                                       TextManager.isEmpty(item.getTitle()) ?
                                               TextManager.getInstance().getStringById(R.string.view_01_link_title) :
                                               item.getTitle());
                setTitle(item.getSubtitle());
            }
        }

        // This is set last so that a null item hides the card whatever state the earlier steps
        // left it in.
        ViewUtils.setVisibilityValue(this, item == null ? View.INVISIBLE : View.VISIBLE);
    }

    // Bits del estilo: 0x0f00 fondo, 0x00f0 color del título, 0x000f color del botón
    private void applyBackground(int style)
    {
        Drawable background = null;

        switch(style & 0x0f00)
        {
            case 0x0100: background = ViewUtils.getDrawableCompat(this.getContext(), R.drawable.linkview_backgroud_purple); break;
            case 0x0200: background = ViewUtils.getDrawableCompat(this.getContext(), R.drawable.linkview_backgroud_green); break;
            case 0x0300: background = ViewUtils.getDrawableCompat(this.getContext(), R.drawable.linkview_backgroud_red); break;
            default: background = ViewUtils.getDrawableCompat(this.getContext(), R.drawable.linkview_backgroud_dark); break;
        }

        ViewUtils.setBackgroundDrawable(this, background);

        // Only a field value of exactly 0x01 (button) or 0x10 (title) picks the light colour.
        // Every other value, such as 0x02 or 0x20, falls back to the dark colour.
        ViewUtils.setTextColorValue(buttonLabel, ViewUtils.getColorCompat(getContext(), (style & 0x0f) != 0x01 ? R.color.link_info_dark : R.color.link_info_light));
        ViewUtils.setTextColorValue(titleLabelUp, ViewUtils.getColorCompat(getContext(), (style & 0xf0) != 0x10 ? R.color.link_title_dark : R.color.link_title_light));
        ViewUtils.setTextColorValue(titleLabelDown, ViewUtils.getColorCompat(getContext(), (style & 0xf0) != 0x10 ? R.color.link_title_dark : R.color.link_title_light));
    }

    /**
     * StateListDrawable uses the first entry that matches, so the pressed entry must be added
     * before the wildcard entry. Otherwise the wildcard would match every state. If both drawables
     * are null, the returned list is empty.
     */
    private Drawable createStateDrawable(Drawable selected, Drawable normal)
    {
        StateListDrawable states = new StateListDrawable();
        if (selected != null)
            states.addState(new int[]{ android.R.attr.state_pressed }, selected);
        if (normal != null)
            states.addState(StateSet.WILD_CARD, normal);

        return states;
    }

    /**
     * The parent is connected through id 0, which is ConstraintSet.PARENT_ID. A negative
     * leftToLeft or topToTop means that anchor is unset in the params. In that case the view is
     * pinned to the right or bottom edge with that edge's margin instead. For example, leftToLeft
     * = -1 and topToTop = 0 pin the view to the right edge and the top edge.
     */
    private void applyConstraints()
    {
        constraintSet = new ConstraintSet();

        int target = this.getId();

        if (layoutParams.leftToLeft < 0)
            constraintSet.connect(target, ConstraintSet.RIGHT, 0, ConstraintSet.RIGHT, layoutParams.rightMargin);
        else
            constraintSet.connect(target, ConstraintSet.LEFT, 0, ConstraintSet.LEFT, layoutParams.leftMargin);

        if (layoutParams.topToTop < 0)
            constraintSet.connect(target, ConstraintSet.BOTTOM, 0, ConstraintSet.BOTTOM, layoutParams.bottomMargin);
        else
            constraintSet.connect(target, ConstraintSet.TOP, 0, ConstraintSet.TOP, layoutParams.topMargin);

        // The width and height from the params are copied, so applying the set keeps the view's
        // original size.
        constraintSet.constrainWidth(target, layoutParams.width);
        constraintSet.constrainHeight(target, layoutParams.height);
    }

    private void setTitle(String text)
    {
        // "Calle\nMayor" gives up = "Calle" and down = "Mayor". "Plaza" gives down = "Plaza" and
        // an empty up. Any lines after the second are dropped. Java's split drops trailing empty
        // strings, so "Plaza\n" also shows only down = "Plaza".
        String[] parts = TextManager.isEmpty(text) ? new String[]{ "" } : text.split("\n");

        if (parts.length > 1)
        {
            ViewUtils.setTextValue(titleLabelUp, parts[0]);
            ViewUtils.setTextValue(titleLabelDown, parts[1]);
        }
        else
        {
            ViewUtils.setTextValue(titleLabelDown, parts[0]);
            ViewUtils.setTextValue(titleLabelUp, "");
        }
    }

    @Override
    protected void onAttachedToWindow()
    {
        super.onAttachedToWindow();

        if (layoutParams == null)
        {
            // This cast requires the view's layout params to be ConstraintLayout.LayoutParams.
            layoutParams = (ConstraintLayout.LayoutParams) getLayoutParams();
            applyConstraints();

            // This completes the attachView call that bind skipped when a placeholder was bound
            // before the constraints existed.
            if (item != null && item.isPlaceholder())
                item.attachView(this);
        }
    }

    public ResultListener getListener() { return listener; }
    public void setListener(ResultListener listener) { this.listener = listener; }

    public BannerInfo getItem() { return item; }

    /**
     * This is the constructor used when the view is inflated from XML. It builds the whole view at
     * once.
     */
    public BackgroundLinkView(Context context, AttributeSet attr)
    {
        super(context, attr);

        initView(context);
    }
}
