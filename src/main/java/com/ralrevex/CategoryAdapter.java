/*
 * Feeds a ListView from a list of string maps, showing an English and a Hindi text in each row of
 * the given layout. The same class serves both category rows and bhajan rows because getView picks
 * the key prefix per map. updateResults swaps the whole backing list and asks the list to redraw.
 * getView reuses a recycled row when one is offered and fades each row in unless animate(false)
 * was called.
 */
package com.ralrevex;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.BaseAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * Rows of categories (name_en, name_hi) or of bhajans (title_en, title_hi), in the row layout
 * that the list names.
 */
public class CategoryAdapter extends BaseAdapter {

    private final Context context;
    private final int rowLayout;
    private ArrayList<HashMap<String, String>> items;
    private boolean animate = true;

    public CategoryAdapter(Context context, ArrayList<HashMap<String, String>> items, int rowLayout) {
        this.context = context;
        this.items = items;
        this.rowLayout = rowLayout;
    }

    /** Turns the rows' entry animation on or off. */
    public void animate(boolean animate) {
        this.animate = animate;
    }

    public void updateResults(ArrayList<HashMap<String, String>> results) {
        // The list is held, not copied, so later changes the caller makes to it show on the next
        // redraw.
        items = results;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return items.size();
    }

    @Override
    public Object getItem(int position) {
        return items.get(position);
    }

    @Override
    public long getItemId(int position) {
        // The position doubles as the id, so ids follow the current list and change after
        // updateResults.
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        if (row == null) {
            // Inflating against the parent with attachToRoot false gives the row the parent's
            // layout params without adding it; the ListView adds the row itself.
            row = LayoutInflater.from(context).inflate(rowLayout, parent, false);
        }
        HashMap<String, String> item = items.get(position);
        // A map holding title_en is treated as a bhajan, and any other map as a category; e.g.
        // {name_en: "Aarti", name_hi: ...} fills the two texts from name_en and name_hi.
        String prefix = item.containsKey("title_en") ? "title_" : "name_";
        ((TextView) row.findViewById(R.id.row_en)).setText(item.get(prefix + "en"));
        ((TextView) row.findViewById(R.id.row_hi)).setText(item.get(prefix + "hi"));
        // The fade runs on every getView call, including rows recycled while scrolling.
        if (animate) {
            row.startAnimation(AnimationUtils.loadAnimation(context, android.R.anim.fade_in));
        }
        return row;
    }
}
