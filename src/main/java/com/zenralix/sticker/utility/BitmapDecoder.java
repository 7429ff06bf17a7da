/*
 * Decodes a raw resource into an RGB_565 bitmap, downsampling by a factor derived from the
 * caller's Options and the screen's pixel count. computeInitialSampleSize finds a raw ratio, and
 * computeSampleSize rounds it up to a power of two up to 8, or to a multiple of 8 above that.
 * decodeResource then caps the factor at 2. The caller's options must already carry outWidth and
 * outHeight, for instance from a bounds-only decode.
 */
package com.zenralix.sticker.utility;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapFactory.Options;
import android.util.DisplayMetrics;
import android.util.TypedValue;

import java.io.InputStream;

public class BitmapDecoder
{
    public static Bitmap decodeResource(Context context,int resourceId,Options options)
    {
        Resources res = context.getResources();
        DisplayMetrics dm = res.getDisplayMetrics();
        // 将Resource转化为Stream再载入Bitmap
        TypedValue value = new TypedValue();
        InputStream inputstream = context.getResources().openRawResource(resourceId,value);
        Options opts = new Options();
        opts.outWidth = dm.widthPixels;
        opts.outHeight = dm.heightPixels;
        opts.inDensity = dm.densityDpi;
        // outWidth was just set to widthPixels, so this works out to densityDpi, the same as
        // inDensity, and the decode applies no density scaling.
        opts.inTargetDensity = (opts.outWidth * dm.densityDpi) / dm.widthPixels;
        opts.inJustDecodeBounds = false;
        // 设定缩放比例
        opts.inSampleSize = Math.min(2,computeSampleSize(options,-1,dm.widthPixels * dm.heightPixels));
        opts.inDither = false;
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        Bitmap bitmap = BitmapFactory.decodeStream(inputstream,null,opts);
        // The stream is closed only after decodeStream has consumed it.
        StreamUtils.closeStreamQuietly(inputstream);
        return bitmap;
    }

    public static int computeSampleSize(Options options,int minSideLength,int maxNumOfPixels)
    {
        int initialSize = computeInitialSampleSize(options,minSideLength,maxNumOfPixels);

        int roundedSize;
        // Example: an initial size of 5 doubles 1→2→4→8 and returns 8, while 12 takes the else
        // branch and becomes (12+7)/8*8 = 16.
        if (initialSize <= 8)
        {
            roundedSize = 1;
            while (roundedSize < initialSize)
            {
                roundedSize <<= 1;
            }
        }
        else
        {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }

    private static int computeInitialSampleSize(Options options,int minSideLength,int maxNumOfPixels)
    {
        double w = options.outWidth;
        double h = options.outHeight;

        // lowerBound is the smallest whole factor keeping w*h/factor² within the budget. A
        // 4000×3000 source with a 1920×1080 budget gives ceil(sqrt(12,000,000/2,073,600)) =
        // ceil(2.41) = 3. A zero-sized source gives 0, which computeSampleSize turns into 1.
        int lowerBound = (maxNumOfPixels == -1) ? 1 : (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        // upperBound is the largest factor that still leaves both sides at least minSideLength.
        // Without that limit it is 128.
        int upperBound = (minSideLength == -1) ? 128 : (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));

        // When the two limits conflict, the pixel budget takes priority.
        if (upperBound < lowerBound)
        {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }

        if ((maxNumOfPixels == -1) && (minSideLength == -1))
        {
            return 1;
        }
        else if (minSideLength == -1)
        {
            return lowerBound;
        }
        else
        {
            return upperBound;
        }
    }
}
