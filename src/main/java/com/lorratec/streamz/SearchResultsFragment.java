package com.lorratec.streamz;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import java.util.ArrayList;
import java.util.List;

/**
 * Lists the loaded channels whose name contains the argument "query" (case-insensitive, as the
 * search suggestions match), or the one channel whose stream id is the argument "cid".
 */
public class SearchResultsFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        ListView lvResults = (ListView) inflater.inflate(R.layout.fragment_search_results, container, false);

        String query = getArguments().getString("query");
        int cid = getArguments().getInt("cid");
        final List<Channel> results = new ArrayList<>();
        if (SolidIPTV.theChannelList != null) {
            for (Channel channel : SolidIPTV.theChannelList) {
                if (query != null ? channel.getName().toUpperCase().contains(query.toUpperCase())
                        : channel.getStreamId() == cid) {
                    results.add(channel);
                }
            }
        }

        lvResults.setAdapter(new ChannelsAdapter(getActivity(), results, R.layout.channel_list_item_layout,
                true, false));
        lvResults.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                SectionFragment.onItemClicked(results.get(position));
            }
        });
        return lvResults;
    }
}
