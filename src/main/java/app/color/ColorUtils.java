package app.color;

import theme.ThemeResolver;

import graphics.ColorMath;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.TypedValue;
import android.view.View;

import androidx.core.content.ContextCompat;

public abstract class ColorUtils
{
	/**
	 * Returns the color with its alpha scaled by the given value out of 255.
	 */
	public static int withAlpha(int color, int alpha)
	{
		// Scales the existing alpha instead of replacing it, using integer division: alpha 128
		// with an argument of 128 gives 128*128/255 = 64.
		return ColorMath.setAlpha(color, Color.alpha(color) * alpha / 255);
	}
	
	public static int getColorOr(Context context, int attr, int defaultColor)
	{
		Integer resolved = resolveColor(context, attr);
		// An attribute that does not resolve gives the default color.
		return resolved != null ? resolved : defaultColor;
	}
	
	public static int getColorByName(Context context, int baseStyle, String colorName)
	{
		TypedValue typedValue = ThemeResolver.resolveRequired(context, baseStyle, colorName);
		return resolveColorValue(context, typedValue);
	}
	
	public static int getColorAttr(View view, int attributeRes)
	{
		TypedValue typedValue = ThemeResolver.resolveForView(view, attributeRes);
		return resolveColorValue(view.getContext(), typedValue);
	}
	
	public static int getColorAttrOr(View view, int attr, int defaultColor)
	{
		return getColorOr(view.getContext(), attr, defaultColor);
	}
	
	public static Integer resolveColor(Context context, int attributeResId)
	{
		TypedValue typedValue = ThemeResolver.resolve(context, attributeResId);
		if (typedValue != null)
		{
			return resolveColorValue(context, typedValue);
		}
		else
		{
			return null;
		}
	}
	
	/**
	 * Resolves a color state list from a theme attribute.
	 * Unlike {@link #resolveColor(Context, int)}, this preserves state-dependent
	 * colors (checked, pressed, activated, etc.).
	 */
	public static ColorStateList resolveColorStateList(Context context, final int attributeResId)
	{
		TypedValue typedValue = ThemeResolver.resolve(context, attributeResId);
		if (typedValue == null)
			return null;
		
		int resourceId = typedValue.resourceId;
		// A resource id points to a color resource, which may be a state selector, so it is loaded
		// as a list.
		if (resourceId != 0)
		{
			return ContextCompat.getColorStateList(context, resourceId);
		}
		
		int data = typedValue.data;
		// A literal of 0 counts as no color, so a fully transparent black literal returns null.
		if (data != 0)
		{
			return ColorStateList.valueOf(data);
		}
		
		return null;
	}
	
	public static boolean isLight(int color)
	{
		// A color of 0 is never light; any other color is light when its luminance is above 0.5.
		return color != 0 && ColorMath.luminance(color) > 0.5;
	}
	
	private static int resolveColorValue(Context context, TypedValue typedValue)
	{
		int resourceId = typedValue.resourceId;
		// A referenced resource is resolved through the context; otherwise data holds the color
		// literal.
		return resourceId != 0 ? ContextCompat.getColor(context, resourceId) : typedValue.data;
	}
	
	public static int compositeOver(int foreground, int background)
	{
		// This method takes foreground first, but ColorMath.composite receives background first.
		return ColorMath.composite(background, foreground);
	}
	
	public static int blend(int color1, int color2, float fraction)
	{
		// fraction scales only color2's alpha; with fraction 0.5 and alpha 255, round(127.5) gives
		// 128.
		int alpha = Math.round(fraction * (float) Color.alpha(color2));
		int blendInto = ColorMath.setAlpha(color2, alpha);
		// The faded color2 is drawn over color1.
		return compositeOver(blendInto, color1);
	}
	
	/**
	 * Blends two theme colors.
	 *
	 * @param view view whose context resolves the attributes
	 * @param color1 - Attribute id in theme which points towards color 1
	 * @param color2 - Attribute id in theme which points towards color 2
	 * @param fraction - Factor applied to the alpha of color 2
	 * @return the blended color
	 */
	public static int blendAttrs(View view, int color1, int color2, float fraction)
	{
		return blend(getColorAttr(view, color1), getColorAttr(view, color2), fraction);
	}
}
