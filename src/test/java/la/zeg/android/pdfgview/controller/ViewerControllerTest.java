/*
 * Drives ViewerController end to end under Robolectric. Before each test, it starts the local
 * ViewerService HTTP server and writes a blank three-page PDF to a temp file with PDFBox. It then
 * sends that file's URI to MainController as an ACTION_VIEW intent and builds the activity
 * MainController starts. The tests fire WebViewClient callbacks and menu items by hand. They then
 * compare the WebView's last loaded URL against page(n), and check the controller's page fields,
 * dialogs and service request log.
 */
package la.zeg.android.pdfgview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.webkit.WebResourceError;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;

import gview.ViewerService;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import la.zeg.android.pdfgview.R;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

/** Opens a three-page PDF link as Android would, through MainController and the service's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ViewerControllerTest {

    private String uri;
    /**
     * Kept so the rotation test can recreate the same activity.
     */
    private ActivityController<ViewerController> controller;
    private ViewerController viewer;

    @Before
    public void open() throws Exception {
        // start() only creates the server the first time in the JVM, so calling it before every
        // test reuses one server.
        ViewerService.start();
        File file = File.createTempFile("document", ".pdf");
        file.deleteOnExit();
        try (PDDocument document = new PDDocument()) {
            for (int i = 0; i < 3; i++) {
                document.addPage(new PDPage());
            }
            document.save(file);
        }
        // A file: URI, which the service opens with URL.openStream just as it would an http: link.
        uri = file.toURI().toString();
        MainController main = Robolectric.buildActivity(MainController.class,
                new Intent(Intent.ACTION_VIEW, Uri.parse(uri))).setup().get();
        // The viewer is built from the intent MainController started, so every test also covers
        // MainController's routing of VIEW intents.
        controller = Robolectric.buildActivity(ViewerController.class, shadowOf(main).getNextStartedActivity()).setup();
        viewer = controller.get();
        // Polls up to 3000 times at 10 ms, idling the main looper each round so posted work runs.
        // It stops once viewer.uri is set; on timeout it does not fail, and the later assertions
        // catch it.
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

    /**
     * Builds the exact URL expected for a page; for example, page(2) ends in
     * "&pagenumber=2&w=960", with the file URI encoded by Uri.encode.
     */
    private String page(int number) {
        return viewer.getString(R.string.gview_fetch_url) + "?a=bi&url=" + Uri.encode(uri) + "&pagenumber=" + number + "&w=960";
    }

    /** The service fetches the document, then the viewer hides its loading views and shows page 1. */
    @Test
    public void opensThePdfLinkOnPageOne() {
        // The service logs raw queries, so this matches the encoded embedded request exactly.
        assertTrue(ViewerService.requests.contains("embedded=true&url=" + Uri.encode(uri)));
        assertEquals(View.GONE, viewer.findViewById(R.id.title).getVisibility());
        assertEquals(View.GONE, viewer.getProgressBar().getVisibility());
        assertEquals(page(1), loaded());
    }

    /** The loading dialog shows while the page loads. */
    @Test
    public void loadingDialogShowsUntilThePageFinishes() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        // The WebView callbacks are invoked directly here; the latest dialog must show after
        // onPageStarted and be gone after onPageFinished.
        client.onPageStarted(webView(), loaded(), null);
        Dialog loading = ShadowDialog.getLatestDialog();
        assertTrue(loading.isShowing());
        client.onPageFinished(webView(), loaded());
        assertFalse(loading.isShowing());
    }

    private void select(int id) {
        // Acts as a tap on the menu item with that id, in the options menu Robolectric recorded.
        shadowOf(viewer).getOptionsMenu().performIdentifierAction(id, 0);
    }

    /** First and Back do nothing on page 1; Next, Back and First move the page. */
    @Test
    public void firstBackAndNextMoveThePage() {
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        select(R.id.menu_first);
        select(R.id.menu_back);
        // The same client object, with the page number still 1, is taken to mean First and Back
        // loaded nothing.
        assertSame(client, shadowOf(webView()).getWebViewClient());
        assertEquals(1, viewer.currentPageNumber);
        select(R.id.menu_next);
        select(R.id.menu_next);
        assertEquals(page(3), loaded());
        select(R.id.menu_back);
        assertEquals(page(2), loaded());
        select(R.id.menu_first);
        assertEquals(page(1), loaded());
    }

    /** A page past the end comes back "Not Found"; the viewer returns to the page before and Next stops there. */
    @Test
    public void pastTheEndRecordsTheLastPageAndGoesBack() throws Exception {
        // Three Next presses from page 1 reach page 4, one past the three-page end.
        for (int i = 0; i < 3; i++) {
            select(R.id.menu_next);
        }
        String url = loaded();
        assertEquals(page(4), url);
        // Plays the WebView's part: it loads the stand-in's answer and takes its title.
        HttpURLConnection answer = (HttpURLConnection) new URL(url).openConnection();
        // The service answers page 4 with a 404, and getInputStream throws for codes of 400 and
        // up, so the body is read from the error stream.
        InputStream body = answer.getResponseCode() < 400 ? answer.getInputStream() : answer.getErrorStream();
        Matcher title = Pattern.compile("<title>(.*)</title>").matcher(new String(body.readAllBytes(), StandardCharsets.UTF_8));
        assertTrue(title.find());
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        client.onPageStarted(webView(), url, null);
        shadowOf(webView()).setCanGoBack(true);
        // Gives the WebView a back history whose current title is the service's "Not Found".
        shadowOf(webView()).pushEntryToHistory(title.group(1));
        client.onPageFinished(webView(), url);
        // After the page finishes, the viewer has recorded 3 as the last page, is back on page 3,
        // and has called goBack exactly once.
        assertEquals(3, viewer.lastPageNumber);
        assertEquals(3, viewer.currentPageNumber);
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
        select(R.id.menu_next);
        assertEquals(3, viewer.currentPageNumber);
        // Next at the recorded last page loads nothing, so the last loaded URL is still page 4's.
        assertEquals(url, loaded());
    }

    /**
     * Opens the go-to-page dialog, types into its EditText and clicks the given button; it then
     * idles the looper so work posted by the click runs.
     */
    private void goToPage(String text, int button) {
        select(R.id.sub_menu_page);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) shadowOf(dialog).getView()).setText(text);
        dialog.getButton(button).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** OK moves to the page entered; Cancel does nothing. */
    @Test
    public void goToPageMovesOnOkOnly() {
        // Cancel is tried first, with a valid page, and must leave page 1 in place.
        goToPage("2", AlertDialog.BUTTON_NEGATIVE);
        assertEquals(1, viewer.currentPageNumber);
        goToPage("3", AlertDialog.BUTTON_POSITIVE);
        assertEquals(page(3), loaded());
    }

    /** An empty field, text that is no number, or 0 keeps the page. */
    @Test
    public void goToPageKeepsThePageOnEmptyTextOrZero() {
        // Starting on page 2 makes it visible if a bad entry fell back to page 1.
        select(R.id.menu_next);
        for (String mistake : new String[] {"", "three", "0"}) {
            goToPage(mistake, AlertDialog.BUTTON_POSITIVE);
            assertEquals(2, viewer.currentPageNumber);
            assertEquals(page(2), loaded());
        }
    }

    /** Exit closes the viewer. */
    @Test
    public void exitClosesTheViewer() {
        select(R.id.sub_menu_exit);
        assertTrue(viewer.isFinishing());
    }

    /** About opens the About screen. */
    @Test
    public void aboutOpensTheAboutScreen() {
        select(R.id.sub_menu_about);
        assertEquals(AboutController.class.getName(), shadowOf(viewer).getNextStartedActivity().getComponent().getClassName());
    }

    /** After a configuration change the viewer shows the same page without fetching again. */
    @Test
    public void rotationKeepsThePageWithoutFetchingAgain() {
        select(R.id.menu_next);
        // The request count is taken before recreation, so any new fetch during recreate would
        // show as growth.
        int requests = ViewerService.requests.size();
        viewer = controller.recreate().get();
        assertEquals(page(2), loaded());
        assertEquals(requests, ViewerService.requests.size());
    }

    /** When the WebView reports an error for the page, the loading dialog closes and the viewer goes back. */
    @Test
    public void loadErrorClosesTheDialogAndGoesBack() {
        // The failing URL is the page just loaded, reported for the main frame.
        final Uri url = Uri.parse(loaded());
        WebViewClient client = shadowOf(webView()).getWebViewClient();
        shadowOf(webView()).setCanGoBack(true);
        client.onPageStarted(webView(), url.toString(), null);
        client.onReceivedError(webView(), new WebResourceRequest() {
            public Uri getUrl() { return url; }
            public boolean isForMainFrame() { return true; }
            public boolean isRedirect() { return false; }
            public boolean hasGesture() { return false; }
            public String getMethod() { return "GET"; }
            public Map<String, String> getRequestHeaders() { return null; }
        }, new WebResourceError() {
            // A host lookup failure as the reported error.
            public int getErrorCode() { return WebViewClient.ERROR_HOST_LOOKUP; }
            public CharSequence getDescription() { return "host lookup"; }
        });
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        // The dialog must close and the viewer must go back once, matching the end-of-document
        // path.
        assertEquals(1, shadowOf(webView()).getGoBackInvocations());
    }
}
