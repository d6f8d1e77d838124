package com.downloader.sharedmusic;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.downloader.sharedmusic.activity.Search;

import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/**
 * The start command: runs Search the way its host does, with the server the settings name.
 * mvn -q test -Dtest=StartSearch -Dquery="love" [-Dshot=screen.png]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartSearch {

    @Test
    public void start() throws Exception {
        Search search = SearchTest.start(System.getProperty("query"));
        ViewPager viewPager = search.findViewById(R.id.viewPager);
        for (int position = 0; position < 2; position++) {
            View tab = SearchTest.tab(search, position);
            System.out.println("== " + viewPager.getAdapter().getPageTitle(position));
            String message = Host.message(tab);
            if (message != null) {
                System.out.println(message);
            }
            for (String row : Host.rows(tab)) {
                System.out.println(row);
            }
        }
        String shot = System.getProperty("shot");
        if (shot != null && !shot.isEmpty()) {
            View screen = search.getWindow().getDecorView();
            Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
            screen.draw(new Canvas(bitmap));
            try (FileOutputStream out = new FileOutputStream(shot)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
        }
    }
}
