package com.lorratec.streamz;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.Menu;
import android.view.MenuItem;

/**
 * The start: shows a section of the configured API link, and plays the channel that is selected
 * in it.
 */
public class MainActivity extends AppCompatActivity implements OnChannelSelectedListener {

    private String mode = "live";
    private boolean isGrid = true;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        if (savedInstanceState == null) {
            showSection();
        }
    }

    /**
     * Shows the section of the link preference in the current mode and layout, on the back stack.
     */
    private void showSection() {
        String link = PreferenceManager.getDefaultSharedPreferences(this)
                .getString(getString(R.string.key_api_link), getString(R.string.default_api_link));
        Bundle args = new Bundle();
        args.putString("link", link);
        args.putString("mode", mode);
        args.putBoolean("isGrid", isGrid);
        SectionFragment sectionFragment = new SectionFragment();
        sectionFragment.setArguments(args);
        getSupportFragmentManager().beginTransaction().replace(R.id.fragment_holder, sectionFragment)
                .addToBackStack(null).commit();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        if (id == R.id.action_grid || id == R.id.action_list) {
            // Same link and mode, so the section reuses the loaded lists.
            isGrid = id == R.id.action_grid;
        } else if (id == R.id.action_live || id == R.id.action_movies || id == R.id.action_all) {
            mode = id == R.id.action_live ? "live" : id == R.id.action_movies ? "vod" : "all";
            // The loaded lists hold one mode's channels, so the section is fetched anew.
            SolidIPTV.currentLoadedApiLink = null;
        } else {
            return super.onOptionsItemSelected(item);
        }
        showSection();
        return true;
    }

    /**
     * Opens the channel's stream, from the server and user of the last load.
     */
    @Override
    public void onChannelSelected(Channel channel) {
        ServerInfo serverInfo = SolidIPTV.theServerInfo;
        UserInfo userInfo = SolidIPTV.theUserInfo;
        String extension = channel.getContainerExtension();
        boolean isLive = TextUtils.isEmpty(extension);
        String url = "http://" + serverInfo.getUrl() + ":" + serverInfo.getPort() + (isLive ? "/live/" : "/movie/")
                + userInfo.getUsername() + "/" + userInfo.getPassword() + "/" + channel.getStreamId()
                + "." + (isLive ? "ts" : extension);
        Intent intent = new Intent(Intent.ACTION_VIEW);
        intent.setDataAndType(Uri.parse(url), "video/*");
        startActivity(intent);
    }
}
