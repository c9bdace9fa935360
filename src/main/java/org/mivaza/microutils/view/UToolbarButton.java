/*
 * A vertical, clickable, focusable compound view that inflates a layout holding a label and an
 * icon into itself, then fills them from XML attributes. Each constructor calls init, which
 * inflates the child layout and caches the two child views for the getters. When attributes are
 * given, init applies the text, the text color (black by default) and an optional drawable.
 */
package org.mivaza.microutils.view;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import org.mivaza.microutils.ResourceIds;

public class UToolbarButton extends LinearLayout {

  /**
   * Both children are looked up once in init from the inflated layout; the getters return them so
   * callers can change the text or image after construction.
   */
  private TextView textView;
  private ImageView imageView;

  /**
   * Returns TextView.
   *
   * @return textView.
   *
   */
  public TextView getTextView() {
    return textView;
  }

  /**
   * Returns ImageView.
   *
   * @return imageView.
   *
   */
  public ImageView getImageView() {
    return imageView;
  }


  /**
   * Constructor.
   *
   * @param c context.
   * @param attrs attribute set.
   */
  public UToolbarButton(Context c, AttributeSet attrs) {
    super(c, attrs);
    init(c, attrs);
  }

  /**
   * Constructor.
   *
   * @param c context.
   * @param attrs attribute set.
   * @param defStyle defStyle.
   */
  public UToolbarButton(Context c, AttributeSet attrs, int defStyle) {
    super(c, attrs, defStyle);
    init(c, attrs);
  }

  /**
   * Constructor.
   *
   * @param c context.
   */
  public UToolbarButton(Context c) {
    super(c);
    // With no attribute set, init leaves the text and image as the inflated layout defines them.
    init(c, null);
  }

  private void init(Context c, AttributeSet attrs) {
    this.setOrientation(LinearLayout.VERTICAL);
    this.setClickable(true);
    this.setFocusable(true);

    LayoutInflater inflater = (LayoutInflater) c.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    // Inflating with this view as root attaches the layout's children directly to it, which the
    // findViewById lookups below rely on.
    inflater.inflate(ResourceIds.layout.u_toolbar_button, this);
    textView = (TextView) findViewById(ResourceIds.id.toolbar_button_textView);
    imageView = (ImageView) findViewById(ResourceIds.id.toolbar_button_imageView);

    if (attrs != null) {
      TypedArray s = c.obtainStyledAttributes(attrs, ResourceIds.styleable.UToolbarButton);
      String text = s.getString(ResourceIds.styleable.UToolbarButton_android_text);
      int textColor = s.getColor(ResourceIds.styleable.UToolbarButton_android_textColor, Color.BLACK);
      Drawable image = s.getDrawable(ResourceIds.styleable.UToolbarButton_image);
      textView.setText(text);
      textView.setTextColor(textColor);

      // The image and its content description, which reuses the label text, are set only when a
      // drawable attribute is present.
      if (image != null) {
        imageView.setImageDrawable(image);
        imageView.setContentDescription(text);
      }

      // Returns the TypedArray to the system, so it must come after every read above.
      s.recycle();
    }
  }
}
