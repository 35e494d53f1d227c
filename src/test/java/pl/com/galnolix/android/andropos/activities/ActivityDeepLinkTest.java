package pl.com.galnolix.android.andropos.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * Return from the ElbeVik payment app: its link resolves, through the manifest, to
 * ActivityDeepLink, which hands the result to the open card-payment dialog (none here) and closes.
 * The screen is named by class name so that this test compiles while it is still out of the build.
 */
@RunWith(RobolectricTestRunner.class)
public class ActivityDeepLinkTest {
    static final String RETURN_LINK = "http://www.posvendor.example/payment/elbevik?result=0";

    @SuppressWarnings("unchecked")
    @Test
    public void paymentAppLinkOpensDeepLinkScreenWhichCloses() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Intent link = new Intent(Intent.ACTION_VIEW, Uri.parse(RETURN_LINK)).addCategory(Intent.CATEGORY_BROWSABLE);
        link.setPackage(app.getPackageName());

        List<ResolveInfo> found = app.getPackageManager().queryIntentActivities(link, 0);
        assertEquals(1, found.size());
        String name = found.get(0).activityInfo.name;
        assertEquals("pl.com.galnolix.android.andropos.activities.ActivityDeepLink", name);

        link.setClassName(app, name);
        Activity screen = Robolectric.buildActivity((Class<? extends Activity>) Class.forName(name), link).setup().get();
        assertTrue(screen.isFinishing());
    }
}
