/*
 * Adapts a list of PendingListDto items to rows of the list_item layout. Each row shows the item's
 * image resource, its transaction id after "Request No. ", and its description.
 */
package com.lormelix.rss.mobile.app.utilities;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.lormelix.rss.mobile.app.R;
import com.lormelix.rss.mobile.app.model.PendingListDto;

import java.util.ArrayList;

public class NumbersViewAdapter extends ArrayAdapter<PendingListDto> {

    /**
     * Resource id 0 is passed because getView inflates list_item itself instead of letting
     * ArrayAdapter inflate a row.
     */
    public NumbersViewAdapter(Context context, ArrayList<PendingListDto> objects) {
        super(context, 0, objects);
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View contentView = convertView;
        // Only a null convertView inflates a new row, and recycled rows are reused. Inflating with
        // attachToRoot false leaves attaching the row to the list.
        if (contentView == null) {
            contentView = LayoutInflater.from(getContext())
                    .inflate(R.layout.list_item, parent, false);
            this.notifyDataSetChanged();
        }

        final PendingListDto currentObject =
                getItem(position);
        final ImageView image =
                contentView.findViewById(R.id.imageView);
        // A null item at this position stops with AssertionError instead of binding empty values.
        if (currentObject == null) {
            throw new AssertionError();
        }
        image.setImageResource(
                currentObject.getImageId());
        final TextView textViewTop =
                contentView.findViewById(R.id.textView1);
        // For example, transaction id 42 is shown as "Request No. 42".
        textViewTop.setText("Request No. " + currentObject.getTransaction_id());
        final TextView textViewBottom =
                contentView.findViewById(R.id.textView2);
        textViewBottom.setText(currentObject.getDescription());
        this.notifyDataSetChanged();
        return contentView;
    }

}
