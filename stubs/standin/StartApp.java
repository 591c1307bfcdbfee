/*
 * Drives the app on Robolectric from launch to one tag read, in an order that matters: the tag
 * intent goes to the StatusActivity built from the intent that MainActivity's button started, and
 * the screen is read only after the main looper idles.
 */
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.TextView;

import com.welsaza.app.sic43n1x.MainActivity;
import com.welsaza.app.sic43n1x.R;
import com.welsaza.app.sic43n1x.status.StatusActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowToast;

/**
 * The app's start, as its host (the phone, played by Robolectric) runs it: MainActivity from the
 * launcher intent, the Status button, a stand-in tag tapped, then what the Status screen shows is
 * printed. Run by the README's start command, not by the test suite.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {

    @Test
    public void start() {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_NFC, true);
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, launch).setup().get();
        main.findViewById(R.id.btnStatus).performClick();
        ActivityController<StatusActivity> status =
                Robolectric.buildActivity(StatusActivity.class, shadowOf(main).getNextStartedActivity()).setup();
        shadowOf(Looper.getMainLooper()).idle();
        status.newIntent(new StandInTag(144).tap());
        shadowOf(Looper.getMainLooper()).idle();

        StatusActivity screen = status.get();
        StringBuilder out = new StringBuilder("Toast: " + ShadowToast.getTextOfLatestToast() + "\n");
        ViewGroup table = (ViewGroup) screen.findViewById(R.id.tvUid).getParent().getParent();
        for (int i = 0; i < table.getChildCount(); i++) {
            if (table.getChildAt(i) instanceof ViewGroup) {
                ViewGroup row = (ViewGroup) table.getChildAt(i);
                out.append(((TextView) row.getChildAt(0)).getText()).append(": ")
                        .append(((TextView) row.getChildAt(1)).getText()).append('\n');
            }
        }
        String dump = ((TextView) screen.findViewById(R.id.tvReadBlock)).getText().toString();
        out.append("Memory Content:\n").append(dump, 0, Math.min(dump.length(), 400));
        System.out.println(out);
    }
}
