/*
 * Builds a two-page ViewPager whose adapter makes a Search4shared fragment for position 0 and a
 * SearchGoogle fragment for position 1. Each fragment gets the query and its own position as
 * arguments. instantiateItem records every live fragment in tabs. The page listener reads tabs to
 * call loadData on whichever fragment the user selects, so a fragment must have been instantiated
 * before its page can be loaded.
 */
package com.downloader.sharedmusic.activity;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AppCompatActivity;
import android.view.ViewGroup;

import com.downloader.sharedmusic.R;
import com.downloader.sharedmusic.fragment.Search4shared;
import com.downloader.sharedmusic.fragment.SearchGoogle;

/**
 * Shows the results for the extra "query" in two tabs: 4shared's music at position 0, which fetches
 * at once, and Google's at position 1, which fetches when its tab is first selected.
 */
public class Search extends AppCompatActivity {
    /**
     * Holds the live fragment for each position, and its length also sets the page count to 2; an
     * entry stays null until instantiateItem has run for that position.
     */
    private final Fragment[] tabs = new Fragment[2];

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_search);
        // May be null when the extra is missing; it is passed on unchanged, and each fragment then
        // reports the missing query itself.
        final String query = getIntent().getStringExtra("query");
        ViewPager viewPager = findViewById(R.id.viewPager);
        viewPager.setAdapter(new FragmentPagerAdapter(getSupportFragmentManager()) {
            @Override
            public Fragment getItem(int position) {
                Bundle bundle = new Bundle();
                bundle.putString("query", query);
                bundle.putInt("position", position);
                Fragment fragment;
                if(position == 0){
                    // Category 1 is music.
                    bundle.putInt("categoryid", 1);
                    fragment = new Search4shared();
                }
                else {
                    // An empty sortType: GoogleConnect adds no sort parameter when the value is
                    // null or empty.
                    bundle.putString("sortType", "");
                    fragment = new SearchGoogle();
                }
                fragment.setArguments(bundle);
                return fragment;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // Restored fragments are not made again by getItem(), so they are kept from here.
                tabs[position] = (Fragment) super.instantiateItem(container, position);
                return tabs[position];
            }

            @Override
            public CharSequence getPageTitle(int position) {
                return getString(position == 0 ? R.string.tab_4shared : R.string.tab_google);
            }

            @Override
            public int getCount() {
                return tabs.length;
            }
        });
        viewPager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                // The instanceof checks also skip a null entry, so selecting a page whose fragment
                // is not yet recorded does nothing; selecting a tab again calls loadData again,
                // and the fragment decides whether that refetches.
                if(tabs[position] instanceof Search4shared){
                    ((Search4shared) tabs[position]).loadData();
                }
                else if(tabs[position] instanceof SearchGoogle){
                    ((SearchGoogle) tabs[position]).loadData();
                }
            }
        });
    }
}
