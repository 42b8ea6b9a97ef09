/*
 * Plain holder for one travel-path waypoint, filled by Request.parseJsonObject.
 */
package com.ixdatix.android.objects;

public class PathPoint
{
    public String city = null;
    public String district = null;
    public String address = null;
    public String province = null;
    public double lat = 0;
    public double lng = 0;
}
