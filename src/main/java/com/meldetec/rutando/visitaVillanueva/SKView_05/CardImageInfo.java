/*
 * Compound view that inflates a title and subtitle layout and fills it from an image card's title
 * and author, or from a cached image's URL and preview URL. It hides itself when there is nothing
 * to show. The constructor runs init, so both text views exist before either setImageInfo overload
 * is called. Each measure pass sets the title's current text again.
 */
package com.meldetec.rutando.visitaVillanueva.SKView_05;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.meldetec.rutando.visitaVillanueva.R;

import app.cards.ImageCard;
import app.gallery2.CachedImage;
import app.params.ViewUtils;

public class CardImageInfo extends ConstraintLayout {

  private TextView titleView;

  private TextView subtitleView;


  private void init() {
    inflate(getContext(), R.layout.jgview_05_card_image_info, this);

    titleView = findViewById(R.id.infoTitle);
    subtitleView = findViewById(R.id.infoSubtitle);

    ViewUtils.setSelectedAndFocus(titleView);
  }


  public void setImageInfo(ImageCard image) {
    // A null card becomes two empty strings, which hides the view below.
    String title = image != null? image.getTitle() : "";
    String author = image != null? image.getAuthor() : "";

    if (title.length() > 0 || author.length() > 0) {
      super.setVisibility(View.VISIBLE);
      ViewUtils.setTextValue(titleView, title);
      ViewUtils.setTextValue(subtitleView, author);

    } else super.setVisibility(View.GONE);
  }


  /**
   * Unlike the card overload, the image must be non-null, since hasAnyUrl is called on it
   * directly.
   */
  public void setImageInfo(CachedImage image) {
    if (image.hasAnyUrl()) {
      ViewUtils.setVisibilityValue(this, View.VISIBLE);
      ViewUtils.setTextValue(titleView, image.getUrl());
      ViewUtils.setTextValue(subtitleView, image.getPreviewUrl());

    } else {
      ViewUtils.setVisibilityValue(this, View.GONE);
    }
  }


  public CardImageInfo(Context context, AttributeSet attrs) {
    super(context, attrs);

    init();
  }


  @Override protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
    super.onMeasure(widthMeasureSpec, heightMeasureSpec);

    if (titleView != null) {
      CharSequence text = titleView.getText();
      titleView.setText(text);
    }
  }
}
