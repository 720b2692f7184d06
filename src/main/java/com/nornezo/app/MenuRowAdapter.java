/*
 * Adapter for the side-menu list that inflates a menu_row layout for each MenuItem and fills in
 * its icon and label.
 */
package com.nornezo.app;

import android.app.Activity;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;

import nornezo.live.screen.stream.foryoutube.R;

public final class MenuRowAdapter extends ArrayAdapter<MenuItem> {
    public MenuRowAdapter(MainActivity activity, Context context, int resource,
                          ArrayList<MenuItem> items) {
        super(context, R.layout.menu_row, items);
        this.context = context;
        this.items = items;
    }

    @Override
    public final View getView(int position, View convertView, ViewGroup parent) {
        // The context is cast to Activity to get its inflater, so it must be an Activity;
        // OpenMenuListener passes MainActivity.
        LayoutInflater inflater = ((Activity) context).getLayoutInflater();
        // Each call inflates a fresh row, whatever convertView holds.
        View row = inflater.inflate(layoutRes, parent, false);
        ImageView menuIcon = (ImageView) row.findViewById(R.id.menu_row_icon);
        TextView menuName = (TextView) row.findViewById(R.id.menu_row_name);
        // position must be within items, the same list passed to the superclass, so the list's
        // count matches.
        MenuItem item = items.get(position);
        menuIcon.setImageResource(item.iconRes);
        menuName.setText(item.label);
        return row;
    }

    private Context context;

    private ArrayList<MenuItem> items = null;

    private int layoutRes = R.layout.menu_row;
}
