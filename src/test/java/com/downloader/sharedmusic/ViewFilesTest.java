package com.downloader.sharedmusic;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.DialogFragment;
import android.content.Intent;
import android.net.Uri;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.downloader.sharedmusic.activity.Search;
import com.downloader.sharedmusic.activity.ViewFiles;
import com.downloader.sharedmusic.utils.ValidationUrl;

import java.io.ByteArrayOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class ViewFilesTest {

    @Before
    public void startServer() throws Exception {
        Host.startServer();
    }

    private static Intent clickFirstRow(Search search, int position) throws Exception {
        RecyclerView list = SearchTest.tab(search, position).findViewById(R.id.recyclerView);
        list.getChildAt(0).findViewById(R.id.filecontent).performClick();
        return shadowOf(search).getNextStartedActivity();
    }

    private static ViewFiles open(String fileid) throws Exception {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewFiles.class).putExtra("fileid", fileid);
        ViewFiles viewFiles = Robolectric.buildActivity(ViewFiles.class, intent).setup().get();
        Host.settle();
        return viewFiles;
    }

    /** Taps Download, through the tutorial while it shows, and answers the save dialog. */
    private static ByteArrayOutputStream download(ViewFiles viewFiles, boolean tutorial, boolean dontShow) throws Exception {
        viewFiles.findViewById(R.id.buttonDownload).performClick();
        Host.settle();
        DialogFragment storageFramework = (DialogFragment) viewFiles.getFragmentManager().findFragmentByTag("storageframework");
        assertEquals(tutorial, storageFramework != null && storageFramework.isVisible());
        if (tutorial) {
            if (dontShow) {
                storageFramework.getDialog().findViewById(R.id.dontshow).performClick();
            }
            storageFramework.getDialog().findViewById(R.id.buttonContinue).performClick();
            Host.settle();
        }
        Intent request = shadowOf(viewFiles).getNextStartedActivity();
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, request.getAction());
        assertEquals("Love_Song_Acoustic.mp3", request.getStringExtra(Intent.EXTRA_TITLE));
        assertEquals("audio/mpeg", request.getType());
        Uri document = Uri.parse("content://documents/love.mp3");
        ByteArrayOutputStream written = new ByteArrayOutputStream();
        shadowOf(viewFiles.getContentResolver()).registerOutputStream(document, written);
        shadowOf(viewFiles).receiveResult(request, Activity.RESULT_OK, new Intent().setData(document));
        Host.settle();
        return written;
    }

    @Test
    public void fourSharedRowOpensItsFile() throws Exception {
        Intent next = clickFirstRow(SearchTest.start("love"), 0);
        assertEquals(ViewFiles.class.getName(), next.getComponent().getClassName());
        assertEquals("f1001", next.getStringExtra("fileid"));
    }

    @Test
    public void googleRowOpensAFourSharedLinkOnly() throws Exception {
        Search search = SearchTest.start("love");
        Intent next = clickFirstRow(search, 1);
        assertEquals(ViewFiles.class.getName(), next.getComponent().getClassName());
        assertEquals("f1001", next.getStringExtra("fileid"));

        ValidationUrl validationUrl = new ValidationUrl(search);
        validationUrl.addUrl("https://example.com/music/song.mp3");
        assertFalse(validationUrl.isValid());
        assertNull(shadowOf(search).getNextStartedActivity());
        assertEquals("This link can't be opened", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void viewFilesShowsTheFileOrTheError() throws Exception {
        ViewFiles viewFiles = open("f1001");
        assertEquals("Love_Song_Acoustic.mp3", ((TextView) viewFiles.findViewById(R.id.name)).getText().toString());
        assertTrue(((TextView) viewFiles.findViewById(R.id.info)).getText().toString().endsWith("3.4 MB · 35119 downloads"));
        assertEquals(View.VISIBLE, viewFiles.findViewById(R.id.buttonDownload).getVisibility());

        viewFiles = open("nothing");
        assertEquals("Something went wrong: getDataServer smartContent", ((TextView) viewFiles.findViewById(R.id.info)).getText().toString());
        assertEquals(View.GONE, viewFiles.findViewById(R.id.buttonDownload).getVisibility());
    }

    @Test
    public void downloadSavesTheBytesAndDontShowSkipsTheTutorial() throws Exception {
        ViewFiles viewFiles = open("f1001");
        ByteArrayOutputStream written = download(viewFiles, true, true);
        assertEquals(3616506, written.size());
        assertTrue(written.toString("UTF-8").startsWith("f1001:Love_Song_Acoustic.mp3\n"));
        assertEquals("File saved", ShadowToast.getTextOfLatestToast());

        assertEquals(3616506, download(open("f1001"), false, false).size());
    }
}
