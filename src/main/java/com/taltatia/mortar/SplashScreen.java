package com.taltatia.mortar;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * The splash image that the engine shows while it resumes.
 */
public class SplashScreen
{
    public static class RawPixelData
    {
        /** ARGB, row by row. */
        public int[] Pixels = null;
        public int Width = 0;
        public int Height = 0;
        public boolean HasAlpha = false;

        /**
         * Decodes the raw image resource; the fields stay empty when it cannot be decoded.
         */
        public void Load(Context context, int rawResId)
        {
            Bitmap bitmap = BitmapFactory.decodeStream(context.getResources().openRawResource(rawResId));
            if (bitmap == null)
            {
                return;
            }
            Width = bitmap.getWidth();
            Height = bitmap.getHeight();
            HasAlpha = bitmap.hasAlpha();
            Pixels = new int[Width * Height];
            bitmap.getPixels(Pixels, 0, Width, 0, 0, Width, Height);
            bitmap.recycle();
        }
    }
}
