/*
 * Creates an empty .jpg file with a timestamped prefix in the shared public Pictures directory and
 * returns it. createTempFile adds random characters after the prefix, so two calls in the same
 * second still get different files. It throws IOException when the directory is missing or cannot
 * be written to.
 */
package com.ixdatix.android.utilities;

import android.os.Environment;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class ChooseImageUtilities
{
    public static File createImageFile()
        throws IOException
    {
        String timestamp = new SimpleDateFormat("yyyyMMddHHmmss", Locale.US).format(new Date());
        String filename="LittePanda_" + timestamp;
        File dir = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
            filename,  /* prefix */
            ".jpg",         /* suffix */
            dir      /* directory */
        );
        return image;
    }
}
