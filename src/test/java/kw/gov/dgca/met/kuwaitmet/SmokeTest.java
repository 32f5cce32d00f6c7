package kw.gov.dgca.met.kuwaitmet;

import android.widget.TextView;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import static org.junit.Assert.*;

@RunWith(RobolectricTestRunner.class)
public class SmokeTest {
    @Before public void setUp() throws Exception { MetHost.start(); }
    @Test public void launches() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        MetHost.waitUntil(() -> a.findViewById(R.id.nearestStnName) != null);
        System.out.println("TITLE " + ((TextView) a.findViewById(R.id.toolbar_title)).getText());
        System.out.println("NEAREST " + ((TextView) a.findViewById(R.id.nearestStnName)).getText());
        System.out.println("ALERT " + ((TextView) a.findViewById(R.id.alertTypeMesssage)).getText());
    }
}
