package la.zeg.android.pdfgview;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import gview.ViewerService;
import la.zeg.android.pdfgview.controller.MainController;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * The start: plays Android's part for the app and prints what its screen shows.
 * `mvn -q test -Dtest=Start` launches it from the home screen; with -Dpdf=URL it opens that PDF
 * link, through the viewer service's stand-in (stubs/). Not a test: `mvn test` does not run it.
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    @Test
    public void start() throws Exception {
        String pdf = System.getProperty("pdf");
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        if (pdf != null) {
            ViewerService.start();
            launch = new Intent(Intent.ACTION_VIEW, Uri.parse(pdf));
        }
        Activity main = Robolectric.buildActivity(MainController.class, launch).setup().get();
        // The screen printed is the one MainController starts, not MainController itself.
        Intent next = shadowOf(main).getNextStartedActivity();
        Activity screen = Robolectric.buildActivity(
                Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class), next).setup().get();
        WebView webView = screen.findViewById(R.id.web_view);
        // Polls up to 3000 times at 10 ms each, about 30 s, and idles the main looper between
        // tries so posted work can load the page. The About screen has no WebView, so it skips
        // this.
        for (int wait = 0; webView != null && shadowOf(webView).getLastLoadedUrl() == null && wait < 3000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        System.out.println(screen.getClass().getName());
        print(screen.getWindow().getDecorView());
        if (webView != null) {
            System.out.println("WebView: " + shadowOf(webView).getLastLoadedUrl());
        }
    }

    private static void print(View view) {
        // Hidden or gone views are skipped along with all their children, so only what the screen
        // shows is printed.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
