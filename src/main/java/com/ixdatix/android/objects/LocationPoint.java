/*
 * Plain holder for a named place: its coordinates plus city, district, province and address text.
 */
package com.ixdatix.android.objects;

public class LocationPoint
{
    public String name = null;
    public double lat = 0;
    public double lng = 0;
    public String city = null;
    public String district = null;
    public String province = null;
    public String address = null;
}
