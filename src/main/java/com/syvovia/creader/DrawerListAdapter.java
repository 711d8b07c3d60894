package com.syvovia.creader;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

// Adapter for the navigation drawer list with icons.
public class DrawerListAdapter extends BaseAdapter {
  Context context;
  LayoutInflater inflater;
  String[] titles;
  int[] icons;
  public DrawerListAdapter(Context context, String[] titles, int[] icons) {
    this.context = context;
    this.titles = titles;
    this.icons = icons;
  }

  @Override
  public int getCount() {
    return titles.length;
  }

  @Override
  public Object getItem(int position) {
    return titles[position];
  }

  @Override
  public long getItemId(int position) {
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    TextView txtTitle;
    ImageView imgIcon;

    inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
    View itemView = inflater.inflate(R.layout.drawer_list_item_1, parent, false);

    // Locate the TextView in drawer_list_item_1.xml
    txtTitle = itemView.findViewById(R.id.title);

    // Locate the ImageView in drawer_list_item_1.xml
    imgIcon = itemView.findViewById(R.id.icon);

    // Set the results into TextViews
    txtTitle.setText(titles[position]);

    // Set the results into ImageView
    imgIcon.setImageResource(icons[position]);

    return itemView;
  }
}
