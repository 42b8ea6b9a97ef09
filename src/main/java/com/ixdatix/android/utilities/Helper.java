/*
 * Small stateless helpers used across the app: a network-error dialog, the app version name, a
 * phone-number check, a timestamped image name, an MD5 hex digest, and date and time text built
 * with localized weekday, am/pm and unit labels from resources.
 */
package com.ixdatix.android.utilities;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.res.Resources;
import android.text.TextUtils;

import com.ixdatix.android.R;

import java.security.MessageDigest;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

public class Helper
{    
    /**
     * Must run on the UI thread with a context that can show dialogs, such as an activity. The
     * single button only closes the dialog.
     */
    public final static void invokeNetworkErrorDialog(Context context)
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(context);
        builder.setMessage(R.string.network_error)
            .setPositiveButton(R.string.back, new DialogInterface.OnClickListener()
            {
                public void onClick(DialogInterface dialog, int id)
                {
                    dialog.cancel();
                }
            });
        builder.create().show();
    }

    public static final String getVersion(Context context)
    {
        // "1.0" is returned if the package lookup throws. Otherwise the manifest's versionName is
        // returned as it is.
        String version = "1.0";
        try
        {
            PackageInfo pInfo = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            version = pInfo.versionName;
        }
        catch(Exception e)
        {
        }

        return version;
    }

    /**
     * Accepts only strings of at least 8 characters that are all digits, with no upper limit.
     * "12345678" passes, while "1234567" and "1234-5678" fail. A null string throws
     * NullPointerException.
     */
    public static final boolean isValidPhoneNumber(String str)
    {
        if (str.isEmpty() || !TextUtils.isDigitsOnly(str) || str.length() < 8)
        {
            return false;
        }
        else
        {
            return true;
        }
    }
    
    /**
     * The name has one-second resolution, so two calls within the same second return the same name
     * in the form yyyyMMdd_HHmmss.jpg.
     */
    public static String generateImageFileName()
    {
        SimpleDateFormat format = new SimpleDateFormat("yyyyMMdd_HHmmss", Locale.US);
        Date now = new Date();
        String timestamp = format.format(now);
        return timestamp + ".jpg";
    }

    public static String getMD5Digest(String original)
    {
        String digest = "";
        
        try
        {
            MessageDigest md = MessageDigest.getInstance("MD5");
            // getBytes uses the platform default charset, so non-ASCII input is hashed as that
            // encoding's bytes.
            md.update(original.getBytes());
            byte[] md5_digest = md.digest();
            
            StringBuffer sb = new StringBuffer();
            for (byte b : md5_digest)
            {
                // b & 0xff maps the signed byte to 0..255, and %02x pads it to two hex digits.
                // Byte -1 becomes "ff" and 10 becomes "0a", giving 32 characters for the 16-byte
                // digest.
                sb.append(String.format("%02x", b & 0xff));
            }
            digest = sb.toString();
        }
        catch (Exception ex)
        {
            ex.printStackTrace();
        }    
       
        // Returns "" if the digest step throws.
        return digest;
    }
    
    /**
     * month_of_year is zero-based as in Calendar, so 0 selects January. The time-of-day fields
     * keep the current time, which does not affect the formatted date. The output is "yyyy-MM-dd
     * (weekday)".
     */
    public static String getDate(Resources res, int year, int month_of_year, int day_of_month)
    {
        Calendar c = Calendar.getInstance();
        c.set(Calendar.YEAR, year);
        // Calendar is lenient by default, so out-of-range values roll over. For example, day 32 of
        // month 0 becomes the first day of month 1.
        c.set(Calendar.MONTH, month_of_year);
        c.set(Calendar.DAY_OF_MONTH, day_of_month);
        
        int day_of_week = c.get(Calendar.DAY_OF_WEEK);
        String day_str = "";
        
        switch (day_of_week)
        {
            case Calendar.SUNDAY:
                day_str = res.getString(R.string.sunday);
                break;
            
            case Calendar.MONDAY:
                day_str = res.getString(R.string.monday);
                break;
            
            case Calendar.TUESDAY:
                day_str = res.getString(R.string.tuesday);
                break;
            
            case Calendar.WEDNESDAY:
                day_str = res.getString(R.string.wednesday);
                break;
            
             case Calendar.THURSDAY:
                day_str = res.getString(R.string.thursday);
                break;
            
            case Calendar.FRIDAY:
                day_str = res.getString(R.string.friday);
                break;
                
            case Calendar.SATURDAY:
                day_str = res.getString(R.string.saturday);
                break;   
        }
        
        SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd", Locale.US);
        String date = sdf.format(c.getTime());
        
        return date + " (" + day_str + ")";
    }
    
    public static String getTime(Resources res, int hour_of_day, int minute)
    {
        String am_pm = "";
        
        // Converts to 12-hour form: 12 stays 12 with the pm label, 13 becomes 1 with pm, and 0
        // stays 0 with am and is shown as "00".
        if (hour_of_day >= 12)
        {
            am_pm = res.getString(R.string.pm);
            if (hour_of_day > 12)
            {
                hour_of_day -= 12;
            }
        }
        else
        {
            am_pm = res.getString(R.string.am);
        }
        
        String hour_str = Integer.toString(hour_of_day);
        String min_str = Integer.toString(minute);
        // Pads single digits, so hour 9 and minute 5 become "09" and "05".
        if (hour_str.length() == 1)
        {
            hour_str = "0" + hour_str;
        }
        if (min_str.length() == 1)
        {
            min_str = "0" + min_str;
        }
        
        // For (14, 5), the result is the pm label, "02", the hour label, "05" and the minute
        // label, separated by single spaces.
        String output = am_pm + " " + hour_str + " " + res.getString(R.string.hour) + " " + min_str + " "+ res.getString(R.string.minute);
        return output;
    }
}
