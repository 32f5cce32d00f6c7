package kw.gov.dgca.met.kuwaitmet;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.FileOutputStream;
import java.io.IOException;

/**
 * The start: runs the app under Robolectric against the stand-in met server. It launches
 * MainActivity, waits until the page has loaded, opens the drawer item named by -Dpage (e.g.
 * -Dpage=nav_forecasts) when one is given, prints the texts on the screen and saves the screen to
 * target/screen.png. Run with: mvn -B test -Dtest=AppRun [-Dpage=nav_...]
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AppRun {

    @Test
    public void run() throws IOException {
        MetHost.start();
        MainActivity activity = MetHost.launch();
        String page = System.getProperty("page", "");
        if (!page.isEmpty()) {
            MetHost.open(activity, activity.getResources().getIdentifier(page, "id", activity.getPackageName()));
        }
        // lets the remaining work (the home data, images) end
        long end = System.currentTimeMillis() + 1500;
        MetHost.waitUntil(() -> System.currentTimeMillis() > end);

        View screen = activity.getWindow().getDecorView();
        printTexts(screen);
        Bitmap bitmap = Bitmap.createBitmap(screen.getWidth(), screen.getHeight(), Bitmap.Config.ARGB_8888);
        screen.draw(new Canvas(bitmap));
        try (FileOutputStream out = new FileOutputStream("target/screen.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("Screen saved to target/screen.png");
    }

    private static void printTexts(View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println(((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                printTexts(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
