package com.downloader.sharedmusic;

import static org.robolectric.Shadows.shadowOf;

import android.net.Uri;
import android.os.AsyncTask;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ThreadPoolExecutor;

import org.robolectric.RuntimeEnvironment;

import standin.StandInServer;

/**
 * What the tests and the start command share: the stand-in server on the port the app's settings
 * name, waiting for the app's background requests, and reading a search tab's rows.
 */
public final class Host {
    private static StandInServer server;

    private Host() {
    }

    public static void startServer() throws Exception {
        if (server == null) {
            int port = Uri.parse(RuntimeEnvironment.getApplication().getString(R.string.server_url)).getPort();
            server = new StandInServer(port, Paths.get("stubs/server/catalogue.tsv"));
        }
    }

    public static void stopServer() {
        if (server != null) {
            server.stop();
            server = null;
        }
    }

    /**
     * Runs the main looper until no background task has been running or queued for a while, so that
     * a chain of requests (server, then 4shared) has finished.
     */
    public static void settle() throws InterruptedException {
        ThreadPoolExecutor pool = (ThreadPoolExecutor) AsyncTask.THREAD_POOL_EXECUTOR;
        long end = System.currentTimeMillis() + 30000;
        for (int quiet = 0; quiet < 5 && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            quiet = pool.getActiveCount() == 0 && pool.getQueue().isEmpty() ? quiet + 1 : 0;
            Thread.sleep(20);
        }
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * @return each row of a search tab: its name and info, or "Ad" for an ad row
     */
    public static List<String> rows(View tab) {
        RecyclerView list = tab.findViewById(R.id.recyclerView);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            rows.add(row.findViewById(R.id.filecontent).getVisibility() == View.VISIBLE
                    ? ((TextView) row.findViewById(R.id.name)).getText() + " | " + ((TextView) row.findViewById(R.id.info)).getText()
                    : "Ad");
        }
        return rows;
    }

    /**
     * @return the tab's message, or null while it is hidden
     */
    public static String message(View tab) {
        View info = tab.findViewById(R.id.info);
        return info.getVisibility() == View.VISIBLE ? ((TextView) tab.findViewById(R.id.textinfo)).getText().toString() : null;
    }
}
