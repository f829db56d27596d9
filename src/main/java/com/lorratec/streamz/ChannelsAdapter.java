package com.lorratec.streamz;

import android.content.Context;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import java.util.Collections;
import java.util.List;
import java.util.Set;

/**
 * Shows channels in the given item layout: the name, and a mark on the favourites.
 */
public class ChannelsAdapter extends ArrayAdapter<Channel> {

    private int layoutId;
    private boolean markFavourites;
    private boolean showNumber;

    /**
     * @param markFavourites whether the items of favourite channels show the mark
     * @param showNumber whether the channel's number stands before its name
     */
    public ChannelsAdapter(Context context, List<Channel> channels, int layoutId, boolean markFavourites,
            boolean showNumber) {
        super(context, layoutId, channels);
        this.layoutId = layoutId;
        this.markFavourites = markFavourites;
        this.showNumber = showNumber;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = convertView;
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(layoutId, parent, false);
        }
        Channel channel = getItem(position);
        TextView tvName = (TextView) view.findViewById(R.id.textview_channel_name);
        tvName.setText(showNumber ? channel.getNum() + ". " + channel.getName() : channel.getName());

        // Read on every draw, so notifyDataSetChanged shows a change of the saved set.
        Set<String> favouriteChannels = PreferenceManager.getDefaultSharedPreferences(getContext()).getStringSet(
                getContext().getString(R.string.key_favourite_channel_ids), Collections.<String>emptySet());
        boolean isFavourite = markFavourites && favouriteChannels.contains("" + channel.getStreamId());
        view.findViewById(R.id.imageview_favourite).setVisibility(isFavourite ? View.VISIBLE : View.GONE);
        return view;
    }
}
