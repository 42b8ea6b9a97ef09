/*
 * Plain data holder for a driver's quote: the price, truck size and image, the driver's contact
 * and rating, distance, number plate, position and insurance rate. All fields are public and start
 * at null or zero.
 */
package com.ixdatix.android.objects;

public class Quotation
{
    public int id = 0;
    public float price = 0;
    public String truck_image = null;
    public String truck_details = null;
    public String truck_width = null;
    public String truck_length = null;
    public String truck_height = null;
    public String truck_load = null;
    public int driver_id = 0;
    public String driver_name = null;
    public String driver_phone = null;
    public int driver_rating = 0;
    public int driver_num_ratings = 0;
    public String distance = null;
    public String number_plate = null;
    public double lat = 0;
    public double lng = 0;
    public double insurance_rate = 0;
}
