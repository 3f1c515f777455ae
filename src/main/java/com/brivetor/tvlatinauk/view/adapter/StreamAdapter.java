package com.brivetor.tvlatinauk.view.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.brivetor.myiptv.media.R;
import com.brivetor.tvlatinauk.model.LiveCategory;

import java.util.ArrayList;
import java.util.Locale;

/**
 * The live screen's channel list: number and name of each stream, filtered by name or number.
 */
public class StreamAdapter extends BaseAdapter implements Filterable {
    private final Context context;
    private final ArrayList<LiveCategory> streams;
    private ArrayList<LiveCategory> filteredList;
    private TextView noRecordView;

    public StreamAdapter(Context context, ArrayList<LiveCategory> streams) {
        this.context = context;
        this.streams = streams;
        this.filteredList = streams;
    }

    public void setNoRecordView(TextView noRecordView) {
        this.noRecordView = noRecordView;
    }

    public ArrayList<LiveCategory> getFilteredList() {
        return filteredList;
    }

    @Override
    public int getCount() {
        return filteredList.size();
    }

    @Override
    public LiveCategory getItem(int position) {
        return filteredList.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = LayoutInflater.from(context).inflate(R.layout.row_stream, parent, false);
        }
        LiveCategory stream = filteredList.get(position);
        ((TextView) convertView.findViewById(R.id.tv_channel_num)).setText(stream.getNum());
        ((TextView) convertView.findViewById(R.id.tv_channel_name)).setText(stream.getName());
        return convertView;
    }

    @Override
    public Filter getFilter() {
        return new Filter() {
            @Override
            protected FilterResults performFiltering(CharSequence constraint) {
                String query = constraint == null ? "" : constraint.toString().trim().toLowerCase(Locale.getDefault());
                ArrayList<LiveCategory> matches = new ArrayList<>();
                for (LiveCategory stream : streams) {
                    String name = stream.getName() == null ? "" : stream.getName().toLowerCase(Locale.getDefault());
                    if (name.contains(query) || query.equals(stream.getNum())) {
                        matches.add(stream);
                    }
                }
                FilterResults results = new FilterResults();
                results.values = matches;
                results.count = matches.size();
                return results;
            }

            @Override
            @SuppressWarnings("unchecked")
            protected void publishResults(CharSequence constraint, FilterResults results) {
                filteredList = (ArrayList<LiveCategory>) results.values;
                if (noRecordView != null) {
                    noRecordView.setVisibility(filteredList.isEmpty() ? View.VISIBLE : View.GONE);
                }
                notifyDataSetChanged();
            }
        };
    }
}
