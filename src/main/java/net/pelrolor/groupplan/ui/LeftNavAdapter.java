/*
 * Backs the drawer list with a fixed label array, row ids equal to positions, and one marked
 * index; getView draws every row and setSelection moves the mark and redraws.
 */
package net.pelrolor.groupplan.ui;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import net.pelrolor.groupplan.R;

/**
 * Rows of the left drawer, one per label. The row of the screen on show is marked through
 * setSelection; its index counts rows without the list header.
 */
public class LeftNavAdapter extends BaseAdapter {

    private Context context;
    private String[] items;
    /**
     * -1 matches no position, so no row is marked until setSelection is called.
     */
    private int selected = -1;

    public LeftNavAdapter(Context context, String[] items) {
        this.context = context;
        this.items = items;
    }

    @Override
    public int getCount() {
        return items.length;
    }

    @Override
    public String getItem(int position) {
        return items[position];
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View row = convertView;
        // A recycled row keeps its old text, typeface and background, so all three are set on
        // every call below.
        if (row == null) {
            row = LayoutInflater.from(context).inflate(R.layout.left_nav_row, parent, false);
        }
        TextView label = (TextView) row.findViewById(R.id.leftNavRowLbl);
        label.setText(getItem(position));
        boolean isSelected = position == selected;
        label.setTypeface(null, isSelected ? Typeface.BOLD : Typeface.NORMAL);
        row.setBackgroundColor(isSelected ? 0x33000000 : Color.TRANSPARENT);
        return row;
    }

    public void setSelection(int position) {
        selected = position;
        // Makes the list rebind its visible rows, clearing the old mark and drawing the new one.
        notifyDataSetChanged();
    }
}
