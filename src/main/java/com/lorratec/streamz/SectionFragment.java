/*
 * Loads a channel listing and shows it as one tab per category, each tab a grid or list of that
 * category's channels. On a new link, a Volley string request fetches the JSON, TabSetupTask
 * parses it into the static channel and category lists on SolidIPTV, and then builds the pager and
 * tabs. Those shared lists are the only data path: pages, tab titles and search suggestions all
 * read them by index or id, so they must be filled before the pager adapter is set. A link plus
 * mode that was already loaded skips the request and reuses the lists. Channel taps go to the
 * hosting activity through a static listener, and long taps toggle favourites in default
 * SharedPreferences.
 */
package com.lorratec.streamz;

import android.app.ProgressDialog;
import android.app.SearchManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.database.MatrixCursor;
import android.os.AsyncTask;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.provider.BaseColumns;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.CursorAdapter;
import android.support.v4.widget.SimpleCursorAdapter;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.SearchView;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.GridView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Response;
import com.android.volley.VolleyError;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Needs arguments "link", "mode" and "isGrid", and a host activity that implements
 * OnChannelSelectedListener, or onAttach throws.
 */
public class SectionFragment extends Fragment {

    /**
     * Static, so shared by every instance: the latest attach or view creation sets it, and any
     * instance's onDetach clears it.
     */
    private static OnChannelSelectedListener mListener;
    /**
     * Both pager views are bound in onCreateView and wired together only in setUpGrid or
     * setUpList, after parsing ends.
     */
    private TabLayout tabLayout;
    /**
     * Shared by the request callbacks and TabSetupTask, which between them dismiss it.
     */
    private ProgressDialog progressDialog;
    /**
     * Created in onCreateOptionsMenu; its cursor stays null until populateAdapter first runs.
     */
    private SimpleCursorAdapter mAdapter;
    private ViewPager mViewPager;
    private String apiLink;
    private boolean isGrid = true;
    /**
     * "live" keeps live channels, "vod" keeps the rest, and any other value keeps all of them; the
     * mode is also part of the cache key.
     */
    private String mode;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);

        mViewPager = (ViewPager) rootView.findViewById(R.id.container);
        tabLayout = (TabLayout) rootView.findViewById(R.id.tabs);
        
        progressDialog = new ProgressDialog(getContext());
        progressDialog.setMessage("Please Wait");
        progressDialog.setCancelable(false);

        // With no "isGrid" argument, pages default to the grid layout.
        isGrid = getArguments().getBoolean("isGrid", true);
        apiLink = getArguments().getString("link");
        mode = getArguments().getString("mode");
        // Shown again from the back stack, this fragment is still attached, but another instance's
        // onDetach may have cleared the listener since.
        mListener = (OnChannelSelectedListener) getActivity();

        // When this link was the last one loaded, in this mode, the static channel and category
        // lists still hold its data. The task therefore runs with a null object: nothing is
        // cleared or parsed, and the tabs are rebuilt from those lists.
        if (SolidIPTV.currentLoadedApiLink != null && SolidIPTV.currentLoadedApiLink.equals(apiLink + mode)) {
            new TabSetupTask(null).execute();
        } else {
            // The key is the link with the mode appended, so a link "L" opened in mode "live" is
            // stored as "Llive" and differs from the same link opened in "vod". Either failure
            // callback below resets it to null.
            SolidIPTV.currentLoadedApiLink = apiLink + mode;
            CustomStringRequest stringRequest = new CustomStringRequest(apiLink, new Response.Listener<String>() {
                @Override
                public void onResponse(String response) {
                    Log.i("mytag", "response: " + response);
                    try {
                        // The JSONObject constructor throws JSONException for a malformed body,
                        // which the catch below handles; parsing of a valid body happens off the
                        // main thread in the task.
                        new TabSetupTask(new JSONObject(response)).execute();
                    } catch (JSONException e) {
                        // A body that is not JSON sets up no tabs; the link is fetched again when
                        // it is opened again.
                        progressDialog.dismiss();
                        Toast.makeText(getContext(), "Error Fetching Data", Toast.LENGTH_SHORT).show();
                        SolidIPTV.currentLoadedApiLink = null;
                        e.printStackTrace();
                    }
                }
            }, new Response.ErrorListener() {
                @Override
                public void onErrorResponse(VolleyError error) {
                    progressDialog.dismiss();
                    Toast.makeText(getContext(), "Error Fetching Data", Toast.LENGTH_SHORT).show();
                    SolidIPTV.currentLoadedApiLink = null;
                    // A failed request also leaves this screen, while a body that is not JSON
                    // keeps it open with no tabs.
                    getFragmentManager().popBackStack();
                }
            });
            // The dialog cannot be cancelled, so it is dismissed on a failed request, on a body
            // that is not JSON, and once TabSetupTask has filled the shared lists.
            progressDialog.show();
            // Volley calls the listeners above on the main thread, so they can touch the dialog
            // and start the AsyncTask directly.
            SolidIPTV.globalRequestQueue.add(stringRequest);
        }
        // Without this, onCreateOptionsMenu and onPrepareOptionsMenu below are never called for
        // this fragment.
        setHasOptionsMenu(true);
        return rootView;
    }

    /**
     * Returns the link alone, without the mode that the cache key adds.
     */
    public String getCurrentApiLink() {
        return apiLink;
    }

    @Override
    public void onPrepareOptionsMenu(Menu menu) {
        // The check mark and layout icon follow the isGrid argument; nothing here changes isGrid,
        // so a different layout needs a new instance with new arguments.
        super.onPrepareOptionsMenu(menu);

        MenuItem listItem = menu.findItem(R.id.action_list);
        MenuItem gridItem = menu.findItem(R.id.action_grid);
        MenuItem layoutItem = menu.findItem(R.id.action_layout);

        if (isGrid) {
            gridItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_apps_selector);
        } else {
            listItem.setChecked(true);
            layoutItem.setIcon(R.drawable.ic_list_selector);
        }
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
        inflater.inflate(R.menu.fragment_main, menu);

        // The search item's action view must be the support SearchView, or this cast fails.
        SearchView searchView = (SearchView) menu.findItem(R.id.search).getActionView();
        // Maps the cursor's "channelName" column to the text1 view in each suggestion row.
        final String[] from = new String[] {"channelName"};
        final int[] to = new int[] {R.id.text1};

        mAdapter = new SimpleCursorAdapter(getActivity(), R.layout.search_list_item, null, from, to,
                CursorAdapter.FLAG_REGISTER_CONTENT_OBSERVER);
        searchView.setSuggestionsAdapter(mAdapter);

        searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
            @Override
            public boolean onQueryTextSubmit(String s) {
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putString("query", s);
                searchResultsFragment.setArguments(args);
                // The results replace this fragment with a back-stack entry, so pressing back
                // recreates this view, and onCreateView takes the cached branch instead of
                // fetching again.
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, searchResultsFragment)
                        .addToBackStack(null).commit();
                return true;
            }

            @Override
            public boolean onQueryTextChange(String s) {
                // Suggestions refresh only from three characters on; shorter text keeps the last
                // cursor. Returning false leaves the SearchView's own handling in place.
                if (s.length() > 2) {
                    populateAdapter(s);
                }
                return false;
            }
        });

        searchView.setOnSuggestionListener(new SearchView.OnSuggestionListener() {
            @Override
            public boolean onSuggestionSelect(int position) {
                return false;
            }

            @Override
            public boolean onSuggestionClick(int position) {
                // The adapter returns its cursor moved to the row; column 2 is the intent-data
                // column, which populateAdapter fills with the stream id.
                MatrixCursor cursor = (MatrixCursor) mAdapter.getItem(position);
                int cid = cursor.getInt(2);
                SearchResultsFragment searchResultsFragment = new SearchResultsFragment();
                Bundle args = new Bundle();
                args.putInt("cid", cid);
                searchResultsFragment.setArguments(args);
                getFragmentManager().beginTransaction().replace(R.id.fragment_holder, searchResultsFragment)
                        .addToBackStack(null).commit();
                return false;
            }
        });
    }

    /**
     * Matches case-insensitively anywhere in the name, so "bbc" matches "BBC One". Rows follow the
     * order of theChannelList, which is sorted by num, and both _ID and the intent-data column
     * hold the stream id. If the list was never created, the old cursor stays.
     */
    private void populateAdapter(String query) {
        if (SolidIPTV.theChannelList != null) {
            final MatrixCursor c = new MatrixCursor(new String[]{ BaseColumns._ID, "channelName",
                    SearchManager.SUGGEST_COLUMN_INTENT_DATA});
            for (int i = 0; i < SolidIPTV.theChannelList.size(); i++) {
                Channel channel = SolidIPTV.theChannelList.get(i);
                String name = channel.getName();
                int cid = channel.getStreamId();
                if (name.toUpperCase().contains(query.toUpperCase()))
                    c.addRow(new Object[] {cid, name, cid});
            }
            // changeCursor closes the previous cursor, so each keystroke past the threshold swaps
            // in a new one.
            mAdapter.changeCursor(c);
        }
    }

    /**
     * Must run only after the shared category list is filled, since the adapter's count and titles
     * read it. The child fragment manager is used because the pages are nested in this fragment.
     */
    private void setUpGrid() {
        // Create the adapter that will return a fragment for each category.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        // Creates one tab per page, titled from getPageTitle; zero categories means zero tabs.
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * The grid or list choice reaches each page through the adapter's getItem, not through this
     * method.
     */
    private void setUpList() {
        // Create the adapter that will return a fragment for each category.
        SectionsPagerAdapter mSectionsPagerAdapter = new SectionsPagerAdapter(getChildFragmentManager());

        // Set up the ViewPager with the sections adapter.
        mViewPager.setAdapter(mSectionsPagerAdapter);
        tabLayout.setupWithViewPager(mViewPager);
    }

    /**
     * A placeholder fragment containing a simple view.
     */
    public static class PlaceholderFragment extends Fragment {
        /**
         * The fragment argument representing the section number for a fragment.
         */
        private static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Read both for favourites on long tap and for the category lock check at the end of
         * onCreateView.
         */
        private SharedPreferences sharedPreferences;

        /**
         * Kept so the favourite dialog can refresh the views after the stored set changes.
         */
        private ChannelsAdapter channelsAdapter;

        public PlaceholderFragment() {
        }

        /**
         * Returns a new instance of this fragment for the given section
         * number.
         */
        static PlaceholderFragment newInstance(int sectionNumber, boolean isGrid) {
            // The section number is the tab position, and it is used directly as an index into
            // SolidIPTV.theCategoryList.
            PlaceholderFragment fragment = new PlaceholderFragment();
            Bundle args = new Bundle();
            args.putInt(ARG_SECTION_NUMBER, sectionNumber);
            args.putBoolean("isGrid", isGrid);
            fragment.setArguments(args);
            return fragment;
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                Bundle savedInstanceState) {
            View rootView = inflater.inflate(R.layout.fragment_placeholder, container, false);

            final boolean isGrid = getArguments().getBoolean("isGrid");
            final GridView gvChannels = (GridView) rootView.findViewById(R.id.gridview_channels);
            final ListView lvChannels = (ListView) rootView.findViewById(R.id.listview_channels);

            int tabPosition = getArguments().getInt(ARG_SECTION_NUMBER);

            final List<Channel> channelList = new ArrayList<>();

            // Needs theCategoryList to be non-null and to still hold this position; a reload that
            // shrinks the list between tab setup and page creation makes this index fail.
            int currentCategoryId = SolidIPTV.theCategoryList.get(tabPosition).getCategoryId();

            if (SolidIPTV.theChannelList != null) {

                // Keeps only this tab's channels, in the order of theChannelList, so positions in
                // channelList match the adapter's rows.
                for (int i = 0; i < SolidIPTV.theChannelList.size(); i++) {
                    Channel channel = SolidIPTV.theChannelList.get(i);
                    if (channel.getCategoryId() == currentCategoryId) {
                        channelList.add(channel);
                    }
                }
            }

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
                @Override
                public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                    // A negative position gets only a message and is never used as an index.
                    if (position < 0) {
                        Toast.makeText(getActivity(), "Please Restart App", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    final Channel selectedChannel = channelList.get(position);
                    // Notify the listener about the selected channel
                    onItemClicked(selectedChannel);
                }
            };

            AdapterView.OnItemLongClickListener onItemLongClickListener = new AdapterView.OnItemLongClickListener() {
                @Override
                public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
                    final Channel selectedChannel = channelList.get(position);
                    // Favourites are stored as a set of strings, so the id is made into text
                    // before the lookup; for example stream id 42 is looked up as "42".
                    String selectedChannelId = "" + selectedChannel.getStreamId();

                    // A copy is made because the set that getStringSet returns must not be
                    // modified.
                    final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(
                            getString(R.string.key_favourite_channel_ids), new HashSet<String>()));

                    addRemoveFavourites(selectedChannel, favouriteChannels.contains(selectedChannelId));
                    return true;
                }
            };

            // Only one of the two views is shown; both get the same list and listeners, and only
            // the layout resource differs.
            if (isGrid) {
                lvChannels.setVisibility(View.GONE);
                gvChannels.setVisibility(View.VISIBLE);
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_grid_item_layout,
                        true, false);
                gvChannels.setAdapter(channelsAdapter);
                gvChannels.setOnItemClickListener(onItemClickListener);
                gvChannels.setOnItemLongClickListener(onItemLongClickListener);
            } else {
                gvChannels.setVisibility(View.GONE);
                lvChannels.setVisibility(View.VISIBLE);
                channelsAdapter = new ChannelsAdapter(getActivity(), channelList, R.layout.channel_list_item_layout,
                        true, false);
                lvChannels.setAdapter(channelsAdapter);
                lvChannels.setOnItemClickListener(onItemClickListener);
                lvChannels.setOnItemLongClickListener(onItemLongClickListener);
            }

            sharedPreferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
            // When the lock key was never saved, the default locked ids come from the resource
            // array.
            Set<String> lockedCategories = sharedPreferences.getStringSet(getString(R.string.key_category_lock),
                    new HashSet<String>(Arrays.asList(getResources().getStringArray(R.array.default_locked_category_values))));

            Category selectedCategory = SolidIPTV.theCategoryList.get(tabPosition);
            // A category is hidden when it is listed as locked and has not been unlocked in
            // globalUnlockedCategoryIdsList; both views are hidden and the page shows no channels.
            if (lockedCategories.contains(""+selectedCategory.getCategoryId())
                        && !SolidIPTV.globalUnlockedCategoryIdsList.contains(selectedCategory.getCategoryId())) {
                gvChannels.setVisibility(View.GONE);
                lvChannels.setVisibility(View.GONE);
            }

            return rootView;
        }

        /**
         * The stored set is read again here and copied, changed only if the user confirms, and
         * then written back whole with apply, which saves it asynchronously. Choosing "No" changes
         * nothing. isFavourite picks the dialog, so a channel already in the set can only be
         * removed.
         */
        private void addRemoveFavourites(final Channel selectedChannel, final boolean isFavourite) {
            final Set<String> favouriteChannels = new HashSet<>(sharedPreferences.getStringSet(
                    getString(R.string.key_favourite_channel_ids), new HashSet<String>()));

            AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
            if (isFavourite) {
                builder.setTitle("Remove From Favourites")
                        .setMessage("Do you want to remove " + selectedChannel.getName() + " from your favourites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                favouriteChannels.remove(""+selectedChannel.getStreamId());
                                sharedPreferences.edit()
                                        .putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels)
                                        .apply();
                                // Asks the views to redraw after the change to the stored
                                // favourites.
                                channelsAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "Channel removed successfully from favourites", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            } else {
                builder.setTitle("Add To Favourites")
                        .setMessage("Do you want to add " + selectedChannel.getName() + " to your favourites?")
                        .setPositiveButton("Yes", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                favouriteChannels.add(""+selectedChannel.getStreamId());
                                sharedPreferences.edit()
                                        .putStringSet(getString(R.string.key_favourite_channel_ids), favouriteChannels)
                                        .apply();
                                channelsAdapter.notifyDataSetChanged();
                                Toast.makeText(getActivity(), "Channel added successfully to favourites", Toast.LENGTH_SHORT).show();
                            }
                        })
                        .setNegativeButton("No", null)
                        .show();
            }
        }
    }

    /**
     * A {@link FragmentPagerAdapter} that returns a fragment corresponding to
     * one of the sections/tabs/pages.
     */
    public class SectionsPagerAdapter extends FragmentPagerAdapter {

        SectionsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public Fragment getItem(int position) {
            // getItem is called to instantiate the fragment for the given page.
            return PlaceholderFragment.newInstance(position, isGrid);
        }

        @Override
        public int getCount() {
            // Zero categories makes zero pages, which onPostExecute reports with the error text.
            return SolidIPTV.theCategoryList.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return SolidIPTV.theCategoryList.get(position).getCategoryName();
        }
    }

    /**
     * onPreExecute on the main thread clears the shared lists and old pages, doInBackground fills
     * and sorts the lists, and onPostExecute builds the pager. With a null object, the first
     * getJSONObject in doInBackground throws a NullPointerException that the outer catch absorbs,
     * so the lists stay as they were.
     */
    private class TabSetupTask extends AsyncTask<Void, Void, Void> {
        JSONObject jsonObject;

        private TabSetupTask(JSONObject jsonObject) {
            this.jsonObject = jsonObject;
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Only a new response clears state; the cached path keeps both lists and any existing
            // pages.
            if (jsonObject != null) {
                if (SolidIPTV.theChannelList == null) {
                    SolidIPTV.theChannelList = new ArrayList<>();
                }
                if (SolidIPTV.theCategoryList == null) {
                    SolidIPTV.theCategoryList = new ArrayList<>();
                }
                SolidIPTV.theChannelList.clear();
                SolidIPTV.theCategoryList.clear();
                // Pages restored from the back stack still show the lists of an earlier load, so
                // they are removed and the pager builds new ones. getFragments may be null, and
                // holds null for a removed fragment.
                if (getChildFragmentManager().getFragments() != null) {
                    FragmentTransaction pages = getChildFragmentManager().beginTransaction();
                    for (Fragment page : getChildFragmentManager().getFragments()) {
                        if (page != null) {
                            pages.remove(page);
                        }
                    }
                    // The removal is committed at once, so no old page is still registered when
                    // onPostExecute sets the new adapter.
                    pages.commitNowAllowingStateLoss();
                }
            }
        }

        @Override
        protected Void doInBackground(Void... params) {
            try {
                // A missing "user_info", "server_info" or "available_channels" throws before any
                // channel is read, and the lists stay empty after the earlier clear.
                JSONObject userInfo = jsonObject.getJSONObject("user_info");
                JSONObject serverInfo = jsonObject.getJSONObject("server_info");

                SolidIPTV.theUserInfo = new UserInfo(userInfo);
                SolidIPTV.theServerInfo = new ServerInfo(serverInfo);

                JSONObject channelsObject = jsonObject.getJSONObject("available_channels");

                // Holds the last category seen, so a run of channels in one category checks the
                // category list only once.
                int prevcatId = 0;

                // The keys come in no guaranteed order, which is why both lists are sorted after
                // the loop.
                for(Iterator<String> iter = channelsObject.keys(); iter.hasNext();) {
                    String key = iter.next();
                    try {
                        JSONObject channelJson = channelsObject.getJSONObject(key);
                        int live = channelJson.getInt("live");
                        int num = channelJson.getInt("num");
                        String name = channelJson.getString("name");
                        String streamType = channelJson.getString("stream_type");
                        int streamId = channelJson.getInt("stream_id");
                        String stream_icon = channelJson.getString("stream_icon");
                        long added = channelJson.getLong("added");
                        String cat_id = channelJson.getString("category_id");
                        String cat_name = channelJson.getString("category_name");
                        // For a JSON null, getString returns the text "null", so that string is
                        // treated like a missing name.
                        if (cat_name == null || cat_name.equals("null") || cat_name.isEmpty()) {
                            cat_name = "No Category";
                        }
                        String container_extension = channelJson.getString("container_extension");
                        int currentCatId;
                        if (cat_id == null || cat_id.equals("null") || cat_id.isEmpty()) {
                            // Channels without a category id are grouped under this id, which
                            // sorts after any smaller id.
                            currentCatId = 999999;
                        } else{
                            // A non-numeric id throws here, and the catch below skips the channel.
                            currentCatId = Integer.parseInt(cat_id);
                        }
                        Channel channel = new Channel(num, Utils.trim(name), streamType, streamId, stream_icon,
                                added, currentCatId, cat_name, live, false);

                        if (mode.equals("live")) {
                            // Only entries with live equal to 1 are kept, and they get no
                            // container extension.
                            if (live == 1) {
                                SolidIPTV.theChannelList.add(channel);
                                if (currentCatId != prevcatId) {
                                    if (!isCategoryAdded(currentCatId)) {
                                        SolidIPTV.theCategoryList.add(new Category(currentCatId, cat_name, 0));
                                    }
                                    prevcatId = currentCatId;
                                }
                            }
                        } else if (mode.equals("vod")) {
                            // Any live value other than 1 counts as on demand, and the entry keeps
                            // its container extension.
                            if (live != 1) {
                                channel.setContainerExtension(container_extension);
                                SolidIPTV.theChannelList.add(channel);
                                if (currentCatId != prevcatId) {
                                    if (!isCategoryAdded(currentCatId)) {
                                        SolidIPTV.theCategoryList.add(new Category(currentCatId, cat_name, 0));
                                    }
                                    prevcatId = currentCatId;
                                }
                            }
                        } else {
                            // Any other mode keeps every entry, and only non-live ones get a
                            // container extension.
                            if (live != 1) {
                                channel.setContainerExtension(container_extension);
                            }
                            SolidIPTV.theChannelList.add(channel);
                            if (currentCatId != prevcatId) {
                                if (!isCategoryAdded(currentCatId)) {
                                    SolidIPTV.theCategoryList.add(new Category(currentCatId, cat_name, 0));
                                }
                                prevcatId = currentCatId;
                            }
                        }
                    } catch (JSONException | NumberFormatException e) {
                        // A channel with a missing field or a category id that is not a number is
                        // skipped, and the rest still load.
                        e.printStackTrace();
                    }

                }

                // Sets the tab order by ascending category id; for example ids 12, 3 and 999999
                // give tabs in the order 3, 12, 999999.
                Collections.sort(SolidIPTV.theCategoryList, new Comparator<Category>() {

                    @Override
                    public int compare(Category category, Category category1) {
                        return category.getCategoryId() - category1.getCategoryId();
                    }
                });

                // Sets the order by num used on every page and in search suggestions.
                Collections.sort(SolidIPTV.theChannelList, new Comparator<Channel>() {
                    @Override
                    public int compare(Channel lhs, Channel rhs) {
                        return lhs.getNum() - rhs.getNum();
                    }
                });

            } catch (Exception e) {
                // A failure outside the per-channel catch ends parsing here; onPostExecute still
                // runs and builds tabs from whatever the lists hold.
                e.printStackTrace();
            }
            return null;
        }

        // A category id of -1 is always treated as already added
        private boolean isCategoryAdded(int catId) {
            // Linear scan over the categories collected so far, called only when the category
            // changes from the previous channel.
            boolean isCategoryAdded = true;
            if (catId != -1) {
                isCategoryAdded = false;
                for (int i = 0; i < SolidIPTV.theCategoryList.size(); i++) {
                    Category category = SolidIPTV.theCategoryList.get(i);
                    if (category.getCategoryId() == catId) {
                        isCategoryAdded = true;
                        break;
                    }
                }
            }
            return isCategoryAdded;
        }

        @Override
        protected void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            progressDialog.dismiss();
            // The pager is built only here, on the main thread, once the lists are final.
            if (isGrid) {
                setUpGrid();
            } else {
                setUpList();
            }
            if (tabLayout.getTabCount() == 0) {
                // The error text sits in this fragment's own layout and stays hidden unless no tab
                // was built.
                final TextView tvError = (TextView) getView().findViewById(R.id.textview_1);
                tvError.setText("No channels available!\nPlease contact your service provider");
                tvError.setVisibility(View.VISIBLE);
            }
        }
    }

    /**
     * Static so the static PlaceholderFragment can call it without a reference to this fragment;
     * with no listener set, the tap is dropped.
     */
    public static void onItemClicked(Channel selectedChannel) {
        if (mListener != null) {
            mListener.onChannelSelected(selectedChannel);
        }
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnChannelSelectedListener) {
            mListener = (OnChannelSelectedListener) context;
        } else {
            // Failing here at attach time means a wrong host activity is caught before any channel
            // can be tapped.
            throw new RuntimeException(context.toString() + " must implement OnChannelSelectedListener");
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the listener shared by all instances, not just this one's.
        mListener = null;
    }
}
