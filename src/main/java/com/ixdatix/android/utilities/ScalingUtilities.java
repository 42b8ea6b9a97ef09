package com.ixdatix.android.utilities;

import android.content.Context;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.ExifInterface;
import android.net.Uri;
import android.provider.MediaStore;

/**
 * Scales and rotates photos before they are uploaded.
 */
public class ScalingUtilities
{
    public enum ScalingLogic
    {
        FIT
    }

    /**
     * The rotation in degrees that MediaStore records for an image, or 0 if it has none.
     */
    public static int getUriOrientation(Context context, Uri uri)
    {
        int rotation = 0;
        try
        {
            Cursor cursor = context.getContentResolver().query(uri,
                new String[] { MediaStore.Images.ImageColumns.ORIENTATION }, null, null, null);
            if (cursor != null)
            {
                if (cursor.moveToFirst())
                {
                    rotation = cursor.getInt(0);
                }
                cursor.close();
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return rotation;
    }

    /**
     * The rotation in degrees that a JPEG file's EXIF orientation asks for, or 0.
     */
    public static int getRotation(String path)
    {
        try
        {
            ExifInterface exif = new ExifInterface(path);
            switch (exif.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL))
            {
                case ExifInterface.ORIENTATION_ROTATE_90: return 90;
                case ExifInterface.ORIENTATION_ROTATE_180: return 180;
                case ExifInterface.ORIENTATION_ROTATE_270: return 270;
            }
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
        return 0;
    }

    /**
     * Decodes a file, sampled down while decoding, then scaled to fit dst_width x dst_height and
     * rotated.
     */
    public static Bitmap decodeFile(String path, int dst_width, int dst_height, ScalingLogic logic, int rotation)
    {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeFile(path, options);
        int sample = 1;
        while (options.outWidth / (sample * 2) >= dst_width && options.outHeight / (sample * 2) >= dst_height)
        {
            sample *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sample;
        Bitmap unscaled = BitmapFactory.decodeFile(path, options);
        Bitmap scaled = createScaledBitmap(unscaled, dst_width, dst_height, logic, rotation);
        if (scaled != unscaled)
        {
            unscaled.recycle();
        }
        return scaled;
    }

    /**
     * Rotates a bitmap and scales it to fit dst_width x dst_height, keeping its aspect.
     */
    public static Bitmap createScaledBitmap(Bitmap bitmap, int dst_width, int dst_height, ScalingLogic logic, int rotation)
    {
        boolean turned = rotation % 180 != 0;
        int width = turned ? bitmap.getHeight() : bitmap.getWidth();
        int height = turned ? bitmap.getWidth() : bitmap.getHeight();
        float scale = Math.min((float)dst_width / width, (float)dst_height / height);
        Matrix matrix = new Matrix();
        matrix.postRotate(rotation);
        matrix.postScale(scale, scale);
        return Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(), matrix, true);
    }
}
