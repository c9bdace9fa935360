package org.mivaza.microutils;

import com.welreza.phonegap.R;

/**
 * Resource identifiers used by the micro-utils classes: aliases of the app's own R values.
 */
public final class ResourceIds
{
  public static final class layout
  {
    public static final int simple_spinner_item = R.layout.simple_spinner_item;
    public static final int simple_spinner_dropdown_item = R.layout.simple_spinner_dropdown_item;
    public static final int u_toolbar_button = R.layout.u_toolbar_button;
  }

  public static final class id
  {
    public static final int toolbar_button_textView = R.id.toolbar_button_textView;
    public static final int toolbar_button_imageView = R.id.toolbar_button_imageView;
  }

  /**
   * Index constants are positions in the UToolbarButton array, not attribute ids.
   */
  public static final class styleable
  {
    public static final int[] UToolbarButton = R.styleable.UToolbarButton;
    public static final int UToolbarButton_android_text = R.styleable.UToolbarButton_android_text;
    public static final int UToolbarButton_android_textColor = R.styleable.UToolbarButton_android_textColor;
    public static final int UToolbarButton_image = R.styleable.UToolbarButton_image;
  }
}
