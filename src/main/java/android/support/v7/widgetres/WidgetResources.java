/*
 * Holds fixed integer identifiers in two nested classes: a set of dimension-resource constants,
 * and a set of attribute arrays for CoordinatorLayout, RecyclerView, FontFamily and
 * FontFamilyFont, each paired with index constants. An index constant is only meaningful together
 * with its array. For example, CoordinatorLayout_Layout_layout_keyline = 6 selects the last of the
 * seven CoordinatorLayout_Layout entries. Every member is a compile-time constant, so nothing here
 * holds state or depends on call order.
 */
package android.support.v7.widgetres;

public final class WidgetResources
{
  /**
   * Values rise with name order but are not contiguous: they jump from 2131034192 to 2131034195
   * and from 2131034197 to 2131034205. Code must not step from one constant to the next by adding
   * 1.
   */
  public static final class DimenResources
  {
    public static final int compat_button_inset_horizontal_material = 2131034188;
    public static final int compat_button_inset_vertical_material = 2131034189;
    public static final int compat_button_padding_horizontal_material = 2131034190;
    public static final int compat_button_padding_vertical_material = 2131034191;
    public static final int compat_control_corner_material = 2131034192;
    public static final int fastscroll_default_thickness = 2131034195;
    public static final int fastscroll_margin = 2131034196;
    public static final int fastscroll_minimum_range = 2131034197;
    public static final int item_touch_helper_max_drag_scroll_per_frame = 2131034205;
    public static final int item_touch_helper_swipe_escape_max_velocity = 2131034206;
    public static final int item_touch_helper_swipe_escape_velocity = 2131034207;
    public static final int notification_action_icon_size = 2131034208;
    public static final int notification_action_text_size = 2131034209;
    public static final int notification_big_circle_margin = 2131034210;
    public static final int notification_content_margin_start = 2131034211;
    public static final int notification_large_icon_height = 2131034212;
    public static final int notification_large_icon_width = 2131034213;
    public static final int notification_main_column_padding_top = 2131034214;
    public static final int notification_media_narrow_margin = 2131034215;
    public static final int notification_right_icon_size = 2131034216;
    public static final int notification_right_side_padding_top = 2131034217;
    public static final int notification_small_icon_background_padding = 2131034218;
    public static final int notification_small_icon_size_as_large = 2131034219;
    public static final int notification_subtext_size = 2131034220;
    public static final int notification_top_pad = 2131034221;
    public static final int notification_top_pad_large_text = 2131034222;
  }

  /**
   * Every array has a group of index constants whose prefix matches the array name. Each group
   * runs from 0 up to the array length minus one, with no gaps.
   */
  public static final class WidgetStyleables
  {
    /**
     * Seven indices, 0 to 6, cover the seven entries of CoordinatorLayout_Layout. Index 0 is the
     * only android_-prefixed attribute in this group.
     */
    public static final int CoordinatorLayout_Layout_android_layout_gravity = 0;
    public static final int CoordinatorLayout_Layout_layout_anchor = 1;
    public static final int CoordinatorLayout_Layout_layout_anchorGravity = 2;
    public static final int CoordinatorLayout_Layout_layout_behavior = 3;
    public static final int CoordinatorLayout_Layout_layout_dodgeInsetEdges = 4;
    public static final int CoordinatorLayout_Layout_layout_insetEdge = 5;
    public static final int CoordinatorLayout_Layout_layout_keyline = 6;
    /**
     * These two indices belong to the two-entry CoordinatorLayout array, not to
     * CoordinatorLayout_Layout, even though both groups start at 0.
     */
    public static final int CoordinatorLayout_keylines = 0;
    public static final int CoordinatorLayout_statusBarBackground = 1;
    /**
     * This group and the FontFamily group below carry the same indices as FontFamilyStyleable in
     * CompatResources. Their arrays also hold the same values, so an index from either class reads
     * the same slot.
     */
    public static final int FontFamilyFont_android_font = 0;
    public static final int FontFamilyFont_android_fontStyle = 2;
    public static final int FontFamilyFont_android_fontWeight = 1;
    public static final int FontFamilyFont_font = 3;
    public static final int FontFamilyFont_fontStyle = 4;
    public static final int FontFamilyFont_fontWeight = 5;
    public static final int FontFamily_fontProviderAuthority = 0;
    public static final int FontFamily_fontProviderCerts = 1;
    public static final int FontFamily_fontProviderFetchStrategy = 2;
    public static final int FontFamily_fontProviderFetchTimeout = 3;
    public static final int FontFamily_fontProviderPackage = 4;
    public static final int FontFamily_fontProviderQuery = 5;
    /**
     * Indices follow array position, not name order: android_orientation is 0 and
     * android_descendantFocusability is 1. So RecyclerView[1] is the entry read for
     * descendantFocusability.
     */
    public static final int RecyclerView_android_descendantFocusability = 1;
    public static final int RecyclerView_android_orientation = 0;
    public static final int RecyclerView_fastScrollEnabled = 2;
    public static final int RecyclerView_fastScrollHorizontalThumbDrawable = 3;
    public static final int RecyclerView_fastScrollHorizontalTrackDrawable = 4;
    public static final int RecyclerView_fastScrollVerticalThumbDrawable = 5;
    public static final int RecyclerView_fastScrollVerticalTrackDrawable = 6;
    public static final int RecyclerView_layoutManager = 7;
    public static final int RecyclerView_reverseLayout = 8;
    public static final int RecyclerView_spanCount = 9;
    public static final int RecyclerView_stackFromEnd = 10;
    /**
     * The array order must not change without renumbering the index constants, since each index
     * points at a fixed slot.
     */
    public static final int[] CoordinatorLayout = { 2130837661, 2130837737 };
    public static final int[] CoordinatorLayout_Layout = { 16842931, 2130837668, 2130837669, 2130837670, 2130837671, 2130837672, 2130837673 };
    /**
     * These values match the FontFamily and FontFamilyFont arrays in CompatResources entry for
     * entry.
     */
    public static final int[] FontFamily = { 2130837635, 2130837636, 2130837637, 2130837638, 2130837639, 2130837640 };
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130837633, 2130837641, 2130837642 };
    /**
     * Eleven entries, which match RecyclerView indices 0 to 10. The two entries with the smallest
     * values come first and line up with the two android_ indices.
     */
    public static final int[] RecyclerView = { 16842948, 16842993, 2130837628, 2130837629, 2130837630, 2130837631, 2130837632, 2130837667, 2130837716, 2130837729, 2130837735 };
  }
}
