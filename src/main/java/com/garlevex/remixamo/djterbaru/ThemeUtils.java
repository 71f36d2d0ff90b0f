package com.garlevex.remixamo.djterbaru;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.TypedArray;
import android.graphics.Color;
import android.util.TypedValue;

/**
 * Reads colours and styles from the app's themes.
 */
public final class ThemeUtils {
   private ThemeUtils() {
   }

   /**
    * The colour that a theme attribute such as colorPrimary holds.
    */
   public static int getThemeColor(Context context, int attr) {
      TypedArray values = context.obtainStyledAttributes(new int[]{attr});
      // Black when the theme does not define the attribute.
      int color = values.getColor(0, Color.BLACK);
      // TypedArrays are pooled; each must be recycled once and not used after that.
      values.recycle();
      return color;
   }

   /**
    * The resource that a theme attribute points at, or 0.
    */
   public static int resolveAttr(Context context, int attr) {
      TypedValue value = new TypedValue();
      // true follows references down to the final resource. The result is 0 when the attribute is
      // missing or holds a plain value with no resource.
      return context.getTheme().resolveAttribute(attr, value, true) ? value.resourceId : 0;
   }

   /**
    * A theme made of the given style.
    */
   public static Resources.Theme resolveStyle(Context context, int styleRes) {
      Resources.Theme theme = context.getResources().newTheme();
      // true lets the style's values override any already in the theme.
      theme.applyStyle(styleRes, true);
      return theme;
   }

   /**
    * The primary text colour of the style, which a toolbar's title has.
    */
   public static int getTitleColor(Resources.Theme style) {
      TypedArray values = style.obtainStyledAttributes(new int[]{android.R.attr.textColorPrimary});
      // White when the style sets no primary text colour.
      int color = values.getColor(0, Color.WHITE);
      values.recycle();
      return color;
   }

   /**
    * The active colour dimmed by the style's disabled alpha, for an indicator that is off.
    */
   public static int getIndicatorColor(Resources.Theme style, int activeColor) {
      TypedArray values = style.obtainStyledAttributes(new int[]{android.R.attr.disabledAlpha});
      // 0.5 when the style sets no disabled alpha. For example, 0xFF2196F3 at 0.5 gives alpha
      // round(127.5) = 128, i.e. 0x802196F3.
      float alpha = values.getFloat(0, 0.5f);
      values.recycle();
      return Color.argb(Math.round(Color.alpha(activeColor) * alpha), Color.red(activeColor), Color.green(activeColor), Color.blue(activeColor));
   }
}
