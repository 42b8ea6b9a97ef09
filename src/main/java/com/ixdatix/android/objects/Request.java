/*
 * Holds one transport request as the server describes it and builds it from a JSON object.
 * parseJsonObject copies each known key into a public field, mostly with lenient opt lookups. It
 * keeps the raw JSON text, which toString returns, and turns the optional travel_path array into
 * PathPoint objects. Flags sent as integers become booleans by comparing them with 1.
 */
package com.ixdatix.android.objects;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Request
{
    public int id = 0;
    public String datetime = null;
    
    public String origin_address = null;
    public String origin_province = null;
    public String origin_city = null;
    public String origin_district = null;
    public double origin_lat = 0;
    public double origin_lng = 0;
    
    public String dest_address = null;
    public String dest_province = null;
    public String dest_city = null;
    public String dest_district = null;
    public double dest_lat = 0;
    public double dest_lng = 0;
    
    /**
     * After parseJsonObject this is never null, though it may be empty.
     */
    public ArrayList<PathPoint> travel_path = null;
    
    public String truck_type = null;
    public String truck_width = null;
    public String truck_length = null;
    public String truck_load = null;
    public String goods_weight = null;
    
    public boolean goods_fragile = false;
    public boolean private_negotiation = false;
    public int num_staff_following = 0;
    public boolean follow_to_return = false;
    
    public String remarks = null;
    public float propose_price = 0;
    public boolean road_fee_included = false;
    public boolean avoid_highway = false;
        
    public String status = null;
    public String request_timestamp = null;
    
    public String text_origin = null;
    public String text_destination = null;
    public String text_truck = null;
    public String text_remarks = null;
    public String text_job = null;
    public String text_time = null;
    public String text_status = null;
    
    public int num_of_quotes = 0;
    
    public String name = null;
    public String phone = null;
    public String number_plate = null;
    
    public boolean quote_submitted = false;
    public boolean report_delivered = false;
    
    /**
     * Raw JSON text stored by parseJsonObject. A Request built by hand keeps null here, so its
     * toString returns null.
     */
    public String json = null;
    
    @Override
    public String toString()
    {
        return json;
    }
    
    /**
     * Missing keys at the top level do not throw: optString gives "", optInt gives 0 and optDouble
     * gives NaN. Only the travel_path entries are read strictly. A waypoint missing any of its six
     * keys, or an element that is not an object, throws JSONException and the whole parse fails.
     */
    public static Request parseJsonObject(JSONObject j) throws JSONException
    {
        Request o = new Request();
        o.json = j.toString();
        
        o.id = j.optInt("transaction_id");
        o.datetime = j.optString("job_datetime");
        
        o.origin_address = j.optString("origin_address");
        o.origin_province = j.optString("origin_province");
        o.origin_city = j.optString("origin_city");
        o.origin_district = j.optString("origin_district");
        // A missing coordinate becomes NaN, not 0.
        o.origin_lat = j.optDouble("origin_lat");
        o.origin_lng = j.optDouble("origin_lng");
            
        o.dest_address = j.optString("destination_address");
        o.dest_province = j.optString("destination_province");
        o.dest_city = j.optString("destination_city");
        o.dest_district = j.optString("destination_district");
        o.dest_lat = j.optDouble("destination_lat");
        o.dest_lng = j.optDouble("destination_lng");
            
        // The list is always created, even when the key is absent or not an array, so callers can
        // iterate over it without a null check.
        o.travel_path = new ArrayList<PathPoint>();
        JSONArray path_array = j.optJSONArray("travel_path");
        if (path_array != null)
        {
            for (int i = 0; i < path_array.length(); i++)
            {
                JSONObject x = path_array.getJSONObject(i);
                PathPoint p = new PathPoint();
                p.address = x.getString("address");
                p.city = x.getString("city");
                p.district = x.getString("district");
                p.province = x.getString("province");
                p.lat = x.getDouble("lat");
                p.lng = x.getDouble("lng");
                    
                o.travel_path.add(p);
            }
        }
            
        o.truck_type = j.optString("truck_type");
        o.truck_width = j.optString("truck_width");
        o.truck_length = j.optString("truck_length");
        // truck_load is read from the key "truck_weight".
        o.truck_load = j.optString("truck_weight");
            
        o.goods_weight = j.optString("goods_weight");
        // Only the value 1 counts as true; 0, any other number or a missing key gives false.
        // optInt also converts numeric strings, so "1" is true.
        o.goods_fragile = j.optInt("goods_fragile") == 1;
        o.private_negotiation = j.optInt("private_negotiation") == 1;
        o.num_staff_following = j.optInt("num_of_staff_following");
        o.follow_to_return = j.optInt("follow_to_return") == 1;

        // remarks comes from "other_note" and propose_price from "payment_to_driver". A missing
        // price becomes NaN after the float cast.
        o.remarks = j.optString("other_note");
        o.propose_price = (float)j.optDouble("payment_to_driver");
        o.road_fee_included = j.optInt("road_fee_included") == 1;
        o.avoid_highway = j.optInt("avoid_highway") == 1;
        
        o.request_timestamp = j.optString("request_timestamp");
        
        o.status = j.optString("status");
                                
        o.text_origin = j.optString("text_origin");
        o.text_destination = j.optString("text_destination");
        o.text_truck = j.optString("text_truck");
        o.text_remarks = j.optString("text_remarks");
        o.text_job = j.optString("text_job");
        o.text_time = j.optString("text_time");
        o.text_status = j.optString("text_status");
        
        o.name = j.optString("name");
        o.phone = j.optString("phone");
        o.number_plate = j.optString("number_plate");
        
        // quote_submitted comes from "quoted_by_driver".
        o.quote_submitted = j.optInt("quoted_by_driver") == 1;
        o.report_delivered = j.optInt("report_delivered") == 1;
            
        return o;
    }
}
