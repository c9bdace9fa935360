/*
 * Holds fixed integer identifiers in two nested classes: one of view-id constants, and one of
 * attribute arrays paired with index constants. Each index constant names a position in its array,
 * so a value read back from a lookup built on FontFamily or FontFamilyFont is found at the
 * matching index. Nothing is computed at run time and every member is a compile-time constant.
 */
package android.support.resources;

public final class CompatResources
{
  /**
   * The values here increase in the same order as the names, and no two are equal, so any constant
   * can be told apart from the others by value alone.
   */
  public static final class ActionIds
  {
    public static final int action_container = 2131165204;
    public static final int action_divider = 2131165206;
    public static final int action_image = 2131165208;
    public static final int action_text = 2131165218;
    public static final int actions = 2131165219;
    public static final int async = 2131165229;
    public static final int blocking = 2131165233;
    public static final int chronometer = 2131165259;
    public static final int forever = 2131165355;
    public static final int icon = 2131165404;
    public static final int icon_group = 2131165406;
    public static final int info = 2131165410;
    public static final int italic = 2131165417;
    public static final int line1 = 2131165429;
    public static final int line3 = 2131165430;
    public static final int normal = 2131165471;
    public static final int notification_background = 2131165472;
    public static final int notification_main_column = 2131165473;
    public static final int notification_main_column_container = 2131165474;
    public static final int right_icon = 2131165523;
    public static final int right_side = 2131165524;
    public static final int tag_transition_group = 2131165595;
    public static final int text = 2131165601;
    public static final int text2 = 2131165602;
    public static final int time = 2131165606;
    public static final int title = 2131165607;
  }

  public static final class FontFamilyStyleable
  {
    /**
     * Indices follow array position, not name order: android_fontWeight is 1 and android_fontStyle
     * is 2, so FontFamilyFont[2] is the entry for fontStyle.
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
     * Both arrays hold six entries, which match the index constants 0 to 5 above. Adding an entry
     * needs a new index constant, and the existing indices must stay aligned with it.
     */
    public static final int[] FontFamily = { 2130837635, 2130837636, 2130837637, 2130837638, 2130837639, 2130837640 };
    public static final int[] FontFamilyFont = { 16844082, 16844083, 16844095, 2130837633, 2130837641, 2130837642 };
  }
}
