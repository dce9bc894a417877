package la.zeg.android.pdfgview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import gview.ViewerService;
import java.io.File;
import la.zeg.android.pdfgview.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

/** Opens a three-page PDF link as Android would, through MainController and the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewerControllerTest {

    private String uri;
    private ActivityController<ViewerController> controller;
    private ViewerController viewer;

    @Before
    public void open() throws Exception {
        ViewerService.start();
        File file = File.createTempFile("document", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        uri = file.toURI().toString();
        MainController main = Robolectric.buildActivity(MainController.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        controller = Robolectric.buildActivity(ViewerController.class, shadowOf(main).getNextStartedActivity()).setup();
        viewer = controller.get();
        for (int wait = 0; viewer.uri == null && wait < 3000; wait++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
    }

    private WebView webView() {
        return viewer.findViewById(R.id.web_view);
    }

    private String loaded() {
        return shadowOf(webView()).getLastLoadedUrl();
    }

    private String page(int number) {
        return viewer.getString(R.string.gview_fetch_url) + "?a=bi&url=" + Uri.encode(uri) + "&pagenumber=" + number + "&w=960";
    }

    /** Job 3: the service fetches the document, then the viewer hides its loading views and shows page 1. */
    @Test
    public void opensThePdfLinkOnPageOne() {
        assertTrue(ViewerService.requests.contains("embedded=true&url=" + Uri.encode(uri)));
        assertEquals(View.GONE, viewer.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, viewer.getProgressBar().getVisibility());
        assertEquals(page(1), loaded());
    }

    /** Job 4: the loading dialog shows while the page loads. */
    @Test
    public void loadingDialogShowsUntilThePageFinishes() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), loaded(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(webView(), loaded());
        assertFalse(loading.isShowing());
    }
}
