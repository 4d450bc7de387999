/*
 * Builds Android PathInterpolator curves for animations; the public static methods pass straight
 * through to the nested Impl class, which constructs them.
 */
package app.animation;

import android.graphics.Path;
import android.view.animation.Interpolator;
import android.view.animation.PathInterpolator;

public abstract class Interpolators
{
	/**
	 * The curve runs from (0,0) to (1,1), and the four values are its two control points.
	 */
	public static Interpolator cubic(float controlX1, float controlY1, float controlX2, float controlY2)
	{
		return Impl.cubic(controlX1, controlY1, controlX2, controlY2);
	}
	
	public static Interpolator fromPath(Path path)
	{
		return Impl.fromPath(path);
	}
	
	abstract static class Impl
	{
		static Interpolator cubic(final float controlX1, final float controlY1, final float controlX2, final float controlY2)
		{
			return new PathInterpolator(controlX1, controlY1, controlX2, controlY2);
		}
		
		static Interpolator fromPath(Path path)
		{
			return new PathInterpolator(path);
		}
	}
}
