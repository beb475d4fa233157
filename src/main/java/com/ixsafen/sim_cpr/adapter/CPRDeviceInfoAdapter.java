/*
 * Keeps two parallel lists of titles and values, which addItem always grows together, so an index
 * pairs a title with its value. Each add refreshes the attached list. getView fills the platform's
 * two-line row with the pair at the given position and reuses a recycled row when it gets one.
 */
package com.ixsafen.sim_cpr.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/**
 * Two-line list of the sensor's info: the title on the first line, its value on the second.
 */
public class CPRDeviceInfoAdapter extends BaseAdapter {
    private LayoutInflater mInflater;
    private List<String> mTitles = new ArrayList<>();
    private List<String> mValues = new ArrayList<>();

    public CPRDeviceInfoAdapter(Context context) {
        mInflater = LayoutInflater.from(context);
    }

    /**
     * Both lists must stay the same length, since getCount reads the titles while getItem and
     * getView also read the values.
     */
    public void addItem(String title, String value) {
        mTitles.add(title);
        mValues.add(value);
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return mTitles.size();
    }

    @Override
    public Object getItem(int position) {
        // Returns only the value string, not its title.
        return mValues.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {
        // A non-null view is a recycled two-line row, so only its two texts are set again.
        if (view == null) {
            view = mInflater.inflate(android.R.layout.simple_list_item_2, viewGroup, false);
        }
        ((TextView) view.findViewById(android.R.id.text1)).setText(mTitles.get(position));
        ((TextView) view.findViewById(android.R.id.text2)).setText(mValues.get(position));
        return view;
    }
}
