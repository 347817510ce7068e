/*
 * Converts dp to pixels with the screen's horizontal dpi over the 160 dpi baseline, rounded: 10 dp
 * at 320 dpi gives 20.
 */
package melterix.util;

import android.content.Context;

public class DensityUtils {
	
	public static int toPixels(Context ctx, int dp)
	{
		return Math.round(dp * getDensityScale(ctx));
	}
	
	
	private static float getDensityScale(Context ctx) 
	{
		  return ctx.getResources().getDisplayMetrics().xdpi/160f;		
	}
	
}
