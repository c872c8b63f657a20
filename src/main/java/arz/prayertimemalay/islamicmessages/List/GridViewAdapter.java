/*
 * Turns each ImageItem into a grid cell: the cell is a recycled view or a fresh inflation of the
 * layout given to the constructor, and its R.id.text view gets the item's label, text size and
 * height.
 */
package arz.prayertimemalay.islamicmessages.List;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import arz.prayertimemalay.R;

import java.util.ArrayList;

/**
 * Shows each phrase's label in a cell of the given layout, at the item's text size and height.
 */
public class GridViewAdapter extends ArrayAdapter<ImageItem> {
    int layoutResourceId;

    public GridViewAdapter(Context context, int layoutResourceId, ArrayList<ImageItem> data) {
        super(context, layoutResourceId, data);
        this.layoutResourceId = layoutResourceId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // Reusing convertView avoids an inflation per row, but a recycled cell still holds the
        // previous item's values, so all three text properties below are set on every call.
        View cell = convertView != null ? convertView : LayoutInflater.from(getContext()).inflate(layoutResourceId, parent, false);
        ImageItem item = getItem(position);
        TextView label = cell.findViewById(R.id.text);
        label.setText(item.label);
        label.setTextSize(item.textSize);
        label.setHeight(item.height);
        return cell;
    }
}
