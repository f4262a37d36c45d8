package com.waps.ads.util;

import android.app.Activity;
import android.util.DisplayMetrics;

public class AdUtil
{
    public static String configUrl = "http://ads.example/action/adgroup/config?";
    private static double density  = -1;

    /**
     * Scales a number by a scaling factor, if a scaling factor is to be
     * applied.
     */
    public static double scale(double value, double scalingFactor)
    {
        // A zero or negative factor means no scaling, so the value is returned unchanged.
        if (scalingFactor > 0)
        {
            return value * scalingFactor;
        }
        else
        {
            return value;
        }
    }
    
    /**
     * Determines the density of the display.
     */
    public static double getDensity(final Activity context)
    {
        // -1 marks "not yet read"; the first Activity's display density is cached for all later
        // calls.
        if (density == -1)
        {
            DisplayMetrics displayMetrics = new DisplayMetrics();
            context.getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);

            density = displayMetrics.density;
        }

        return density;
    }
    
    /**
     * Scales the given value and converts the result to an integer.
     */
    public static int scaleToInt(int value, double scalingFactor)
    {
        // The cast truncates toward zero, e.g. 3 scaled by 1.5 gives 4.5 and returns 4.
        return (int) scale(value, scalingFactor);
    }
    
    /**
     * byte[]转换为String
     * 
     * @param bytes
     *            一个byte[]
     * @return 每一个byte值转换为两个小写十六进制字符，例如转换结果为：“2ab00f0e” 。
     */
    public static String toHexString(byte[] bytes)
    {
        // An empty array yields an empty string.
        StringBuffer buffer = new StringBuffer();
        for (byte b : bytes)
        {
            // High nibble first; the inner loop then switches to the low nibble, so each byte
            // yields two characters, e.g. 0x2a gives "2a".
            int n = (b >>> 4) & 0x0F;
            for (int i = 0; i < 2; i++)
            {
                if (n >= 0 && n <= 9)
                {
                    n += '0';
                    buffer.append((char) n);
                }
                else
                {
                    n -= 10;
                    buffer.append((char) (n + 'a'));
                }
                n = b & 0x0F;
            }
        }
        return buffer.toString();
    }
}
