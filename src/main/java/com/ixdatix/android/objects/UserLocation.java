/*
 * Stores a user position with a fixed fallback and converts it to and from a "##"-separated string
 * of six fields: lat, lng, city, province, district and address. toString and parseString use the
 * same order, so a value written by one reads back with the other.
 */
package com.ixdatix.android.objects;

public class UserLocation
{
    /**
     * All four default text fields hold the same place name.
     */
    public static final String default_city = "广州";
    public static final String default_province = "广州";
    public static final String default_address = "广州";
    public static final String default_district = "广州";
    public static final double default_lat = 23.124825;
    public static final double default_lng = 113.265365;

    public String city = null;
    public String province = null;
    public String district = null;
    public String address = null;
    public double lat = 0;
    public double lng = 0;
    
    /**
     * Each call returns a new instance, so callers may change it freely.
     */
    public static UserLocation getDefault()
    {
        UserLocation l = new UserLocation();
        l.city = default_city;
        l.province = default_province;
        l.address = default_address;
        l.district = default_district;
        l.lat = default_lat;
        l.lng = default_lng;
        return l;
    }
    
    @Override
    public String toString()
    {
        // Null text fields are written as the literal "null", and parseString reads that back as
        // the string "null", not as null. For example, lat 1.5, lng 2.0, city "A" and the other
        // fields null give "1.5##2.0##A##null##null##null".
        String str = "";
        str += Double.toString(lat) + "##";
        str += Double.toString(lng) + "##";
        str += city + "##";
        str += province + "##";
        str += district + "##";
        str += address;
        return str;
    }
    
    public static final UserLocation parseString(String str)
    {
        UserLocation location = new UserLocation();
        // The limit of -1 keeps trailing empty fields, so an empty address still yields six parts.
        // Fewer than six parts throws ArrayIndexOutOfBoundsException, and non-numeric coordinates
        // throw NumberFormatException. A "##" inside a text field shifts the fields that follow
        // it.
        String[] parts = str.split("##", -1);
        location.lat = Double.parseDouble(parts[0]);
        location.lng = Double.parseDouble(parts[1]);
        location.city = parts[2];
        location.province = parts[3];
        location.district = parts[4];
        location.address = parts[5];
        return location;
    }
}
