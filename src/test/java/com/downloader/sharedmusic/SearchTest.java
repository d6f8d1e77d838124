/*
 * Robolectric tests drive Search against the test server that Host starts before each test, with
 * results that depend on that server's catalogue. start launches the activity and waits for its
 * background requests. tab selects a page and returns its fragment's view. Host.rows and
 * Host.message read the list and the message of that view. scrollToBottom triggers paging and
 * reports whether a request began.
 */
package com.downloader.sharedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.NestedScrollView;
import android.support.v7.app.AlertDialog;
import android.view.View;

import com.downloader.sharedmusic.activity.Search;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SearchTest {

    /**
     * Host creates a server only when none exists, so a test that stopped it gets a fresh one in
     * the next test.
     */
    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    static Search start(String query) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), Search.class);
        // A null query leaves the extra out, so Search reads null.
        if (query != null) {
            intent.putExtra("query", query);
        }
        // setup() runs the activity up to resumed, and settle waits until the first page's
        // requests, server then 4shared, have finished.
        Search search = Robolectric.buildActivity(Search.class, intent).setup().get();
        Host.settle();
        return search;
    }

    static View tab(Search search, int position) throws Exception {
        ((ViewPager) search.findViewById(R.id.viewPager)).setCurrentItem(position);
        Host.settle();
        // Relies on the fragment manager listing the tab fragments in position order.
        return search.getSupportFragmentManager().getFragments().get(position).getView();
    }

    /** Scrolls the tab to the bottom and says whether that started a request. */
    private static boolean scrollToBottom(View tab) throws Exception {
        NestedScrollView scroll = tab.findViewById(R.id.nestedScroll);
        // Scrolling to the top first makes the second scroll a real change, so the list's scroll
        // handling runs even if the view already sat at the bottom.
        scroll.scrollTo(0, 0);
        scroll.scrollTo(0, scroll.getChildAt(0).getBottom() - scroll.getHeight());
        // A showing progress dialog right after the scroll is the sign a request started; it is
        // read before settle, which lets the request finish and close the dialog.
        boolean requested = ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().isShowing();
        Host.settle();
        return requested;
    }

    @Test
    public void fourSharedTabListsTenMusicFilesAndAnAd() throws Exception {
        List<String> rows = Host.rows(tab(start("love"), 0));
        // Ten results plus one ad row, the ad being last.
        assertEquals(11, rows.size());
        // Only month and year are fixed because the printed day depends on the time zone.
        assertTrue(rows.get(0), rows.get(0).matches("Love_Song_Acoustic\\.mp3 \\| \\d\\d-03-2025 .* · 3\\.4 MB · 35119 downloads"));
        assertEquals("Ad", rows.get(10));
    }

    @Test
    public void googleTabSearchesWhenSelected() throws Exception {
        Search search = start("love");
        // Before its tab is selected, Google's list is still empty.
        assertTrue(Host.rows(search.getSupportFragmentManager().getFragments().get(1).getView()).isEmpty());
        List<String> rows = Host.rows(tab(search, 1));
        assertEquals(11, rows.size());
        assertEquals("Love Song Acoustic.mp3 | https://www.4shared.com/mp3/f1001/Love_Song_Acoustic_mp3.html", rows.get(0));
    }

    @Test
    public void withoutAQueryBothTabsSayIt() throws Exception {
        Search search = start(null);
        for (int position = 0; position < 2; position++) {
            View tab = search.getSupportFragmentManager().getFragments().get(position).getView();
            // Each fragment reports the missing query on its own, without any request.
            assertEquals("Something went wrong: query null or empty", Host.message(tab));
        }
    }

    @Test
    public void fourSharedPagesOnScrollUntilAnEmptyPage() throws Exception {
        View tab = tab(start("love"), 0);
        assertTrue(scrollToBottom(tab));
        List<String> rows = Host.rows(tab);
        // The second page adds three rows: 11 + 3 = 14.
        assertEquals(14, rows.size());
        assertTrue(rows.get(13), rows.get(13).startsWith("Whole_Lotta_Love_Rock.mp3"));
        assertTrue(scrollToBottom(tab));
        // The third page is empty: the rows stay at 14 and no message appears.
        assertEquals(14, Host.rows(tab).size());
        assertNull(Host.message(tab));
        // After an empty page, scrolling starts no further request.
        assertFalse(scrollToBottom(tab));
    }

    @Test
    public void fourSharedLaterPageFailureClosesTheProgressDialog() throws Exception {
        View tab = tab(start("love"), 0);
        // With the server gone, the next page request fails.
        Host.stopServer();
        assertTrue(scrollToBottom(tab));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // A failed later page keeps the 11 rows already shown and shows no message.
        assertEquals(11, Host.rows(tab).size());
        assertNull(Host.message(tab));
    }

    @Test
    public void googleNextPageLeavesImagesOut() throws Exception {
        View tab = tab(start("love"), 1);
        assertTrue(scrollToBottom(tab));
        List<String> rows = Host.rows(tab);
        // The next page adds four rows, 11 + 4 = 15, with image results left out.
        assertEquals(15, rows.size());
        assertTrue(rows.get(13), rows.get(13).startsWith("Whole Lotta Love Rock.mp3"));
        assertTrue(rows.get(14), rows.get(14).startsWith("Love Lyrics.pdf"));
    }

    @Test
    public void firstPageShowsTheServersErrorAndAnUnreachableServer() throws Exception {
        // The query " " makes the server answer with an error, and its text appears after the step
        // name.
        assertEquals("Something went wrong: getDataServer smartContent Unknow error", Host.message(tab(start(" "), 0)));
        Host.stopServer();
        Search search = start("love");
        // With the server down, each tab reports its own failure message.
        assertEquals("Something went wrong: getDataServer smartContent null", Host.message(tab(search, 0)));
        assertEquals("Something went wrong: jsonObject null", Host.message(tab(search, 1)));
    }

    @Test
    public void spellingDialogYesSearchesTheCorrection() throws Exception {
        Search search = start("lvoe");
        // A misspelled query makes both tabs say nothing was found and opens a dialog offering the
        // correction.
        assertEquals("Nothing found for \"lvoe\"", Host.message(tab(search, 0)));
        assertEquals("Nothing found for \"lvoe\"", Host.message(tab(search, 1)));
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Host.settle();
        // Confirming starts a new Search with the corrected query, which the shadow reads from the
        // recorded intent.
        Intent next = shadowOf(search).getNextStartedActivity();
        assertEquals(Search.class.getName(), next.getComponent().getClassName());
        assertEquals("love", next.getStringExtra("query"));
    }
}
