/*
 * Plain holder for a truck's type, size and load, all kept as text.
 */
package com.ixdatix.android.objects;

public class Truck
{
    public String type = null;
    public String width = null;
    public String height = null;
    public String length = null;
    public String load = null;
}
