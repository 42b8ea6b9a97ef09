/*
 * Supplies autocomplete rows from a list of LocationPoint suggestions and shows each one as "city
 * district name". The adapter keeps the list object passed to its constructor, so the caller
 * updates suggestions by changing that list, and the filter then notifies the view. Filtering
 * never narrows the list: any non-null constraint returns every suggestion.
 */
package com.ixdatix.android.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.ixdatix.android.R;
import com.ixdatix.android.objects.LocationPoint;

import java.util.ArrayList;

public class PlacesAutoCompleteAdapter
    extends ArrayAdapter<LocationPoint>
    implements Filterable
{
    /**
     * The same list object is also given to the superclass. The count and the items are read from
     * it directly.
     */
    private ArrayList<LocationPoint> suggestions;
    private Context context;
    
    public PlacesAutoCompleteAdapter(Context context, int textViewResourceId, ArrayList<LocationPoint> suggestions)
    {
        super(context, textViewResourceId, suggestions);
        this.suggestions = suggestions;
        this.context = context;
    }
    
    @Override
    public int getCount()
    {
        return suggestions.size();
    }
    
    @Override
    public LocationPoint getItem(int position)
    {
        return suggestions.get(position);
    }
    
    @Override
    public View getView(int pos, View v, ViewGroup parent)
    {
        // A row is inflated only when no recycled view is offered. Inflating with a null parent
        // ignores the layout parameters of the row's root.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        if (v == null)
        {
            v = inflater.inflate(R.layout.item_autocomplete, null);
        }
        TextView text_field = (TextView) v.findViewById(R.id.text);
        // Null fields appear as the text "null".
        String name = suggestions.get(pos).city + " " + suggestions.get(pos).district + " " + suggestions.get(pos).name;
        text_field.setText(name);
        
        return v;
    }
    
    @Override
    public Filter getFilter()
    {
        Filter filter = new Filter()
        {
            @Override
            protected FilterResults performFiltering(CharSequence constraint)
            {
                FilterResults filterResults = new FilterResults();
                // A null constraint leaves the count at 0, which publishResults treats as no data.
                if (constraint != null)
                {
                    filterResults.values = suggestions;
                    filterResults.count = suggestions.size();
                }
                return filterResults;
            }
            
            @Override
            protected void publishResults(CharSequence constraint, FilterResults results)
            {
                // performFiltering runs on a worker thread and publishResults on the UI thread. A
                // positive count refreshes the list, and otherwise the list is marked invalid.
                if (results != null && results.count > 0)
                {
                    notifyDataSetChanged();
                }
                else
                {
                    notifyDataSetInvalidated();
                }
            }
        };
        
        return filter;
    }
}
