/*
 * Shows a remote PDF one page at a time as an image drawn by the viewer service inside a WebView,
 * with menu items for moving between pages. On a fresh start it shows a progress bar and hands the
 * URI to Item.fetch, and Item later calls callbackFromItem, which hides the loading widgets and
 * loads the current page through showPage. Page state is three ints: each move copies the current
 * page into beforePageNumber, changes currentPageNumber and reloads. ViewerClient reads the loaded
 * page's title to detect a page past the end and restores the previous page. The page numbers and
 * the URI survive a configuration change as a four-string Vector.
 */
package la.zeg.android.pdfgview.controller;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.util.Log;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.Vector;

import la.zeg.android.pdfgview.R;
import la.zeg.android.pdfgview.model.Item;

/**
 * ViewerController is controller for viewing PDF file.
 *
 */
public class ViewerController extends Activity implements Controller{
    /**
     * View width (px)
     */
    static final int DEFAULT_VIEW_WIDTH = 960;

    /**
     * Page number stack
     */
    int beforePageNumber = -1;
    /**
     * A value of -1 means unset; lastPageNumber stays -1 until a "Not Found" page is seen, and
     * until then the menu_next check sets no upper limit.
     */
    int currentPageNumber = -1;
    int lastPageNumber = -1;

    /**
     * URI of PDF file. 
     */
    String uri = null;

    /**
     * WebView.
     */
    WebView webView;

    /**
     * Called when the activity is first created. 
     */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);

        setContentView(R.layout.viewer);

        // The Vector is null on a fresh start; otherwise its order matches
        // onRetainNonConfigurationInstance: before, current, last, uri.
        Vector<String> data = (Vector<String>)getLastNonConfigurationInstance();
        if (data != null) {
            beforePageNumber = Integer.valueOf(data.get(0));
            currentPageNumber = Integer.valueOf(data.get(1));                
            lastPageNumber = Integer.valueOf(data.get(2));                
            uri = data.get(3); 
        }
             
        // After recreation with a stored URI, the fetch is skipped and the current page is
        // reloaded directly; a null uri means the fetch had not finished, so it starts again.
        if(currentPageNumber > -1 && uri != null){
            showPage();
        } else    
        {
            TextView title = (TextView)findViewById(R.id.title);
            title.setText(getString(R.string.loading));
            ProgressBar now_loading = getProgressBar();
            now_loading.setMax(100);
            now_loading.setVisibility(View.VISIBLE);
            String targetUri = getIntent().getExtras().getString("uri");
            // uri stays null here; callbackFromItem stores it, so showPage runs only after Item
            // has finished.
            beforePageNumber = currentPageNumber = 1;
            Item.fetch(this,targetUri);
        }
    }


    /**
     * Prepare and show a PDF page 
     */
    public void showPage(){
        webView = (WebView)findViewById(R.id.web_view);
        webView.setWebViewClient(new ViewerClient());
        webView.getSettings().setSupportZoom(true);
        webView.getSettings().setBuiltInZoomControls(true);
        webView.loadUrl(getString(R.string.gview_fetch_url) + "?a=bi&url=" + Uri.encode(uri) + "&pagenumber=" + currentPageNumber + "&w=" + DEFAULT_VIEW_WIDTH);
        webView.setInitialScale(100);
    }

    /**
     * Custom WebViewClient.
     */
    public final class ViewerClient extends WebViewClient
    {
        /**
         * Created in onPageStarted and dismissed in onPageFinished or onReceivedError.
         */
        private ProgressDialog loading;
        public void onPageStarted(WebView view, String url, Bitmap favicon){
            loading = new ProgressDialog(view.getContext());
            loading.setIndeterminate(true);
            loading.setMessage(getString(R.string.loading));
            loading.show();
        }
        public void onPageFinished(WebView view, String url){
            loading.dismiss();

            if (webView.getTitle() != null) {
                // Page beyond the end: remember the last page and return to the previous one.
                if (webView.getTitle().equals("Not Found")){
                    // A "Not Found" title means the page number is past the end; only a page right
                    // after the one before makes that one the limit that menu_next checks.
                    if (currentPageNumber == beforePageNumber + 1) {
                        lastPageNumber = currentPageNumber - 1;
                    }
                    // Example: on page 5, next sets before 5 and current 6; if page 6 is "Not
                    // Found", last becomes 5, current goes back to 5 and goBack shows page 5
                    // again. A jump from 3 to 20 leaves last unchanged, since 20 is not 3 + 1.
                    currentPageNumber = beforePageNumber;
                    webView.goBack();
                } else {
                    Log.d("PDFGView" ,webView.getTitle());
                }
            }
        }
        public void onReceivedError(WebView view, int code, String description, String url){
            loading.dismiss();
            webView.goBack();
        }
    }

    /**
     * Item calls this from onPostExecute on the UI thread; its doInBackground catches and logs
     * exceptions, so this also runs after a failed request.
     */
    public void callbackFromItem(String uri){
        this.uri = uri;
        ProgressBar now_loading = getProgressBar();
        TextView title = (TextView)findViewById(R.id.title);
        now_loading.setVisibility(View.GONE);
        title.setVisibility(View.GONE);
        showPage();
    }

    /**
     * Get progress bar for Model.
     */
    public ProgressBar getProgressBar(){
        return (ProgressBar)findViewById(R.id.now_loading);
    }

    /**
     * Create options menu from menu.xml file.
     */
    public boolean onCreateOptionsMenu(Menu menu){
        super.onCreateOptionsMenu(menu);
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.xml.menu, menu);
        return true;
    }

    /**
     * Do action when selected an item of menu.xml file.
     */
    public boolean onOptionsItemSelected(MenuItem item){
        switch (item.getItemId()){
            case R.id.menu_first:
                // Nothing happens on page 1 or before the first page number is set, so
                // beforePageNumber keeps its value.
                if (currentPageNumber > 1) {
                    beforePageNumber = currentPageNumber;
                    currentPageNumber = 1;
                    showPage();
                }                
            return true;
            
            case R.id.menu_back:
                if (currentPageNumber > 1) {
                    beforePageNumber = currentPageNumber;
                    currentPageNumber--;
                    showPage();
                }                
                return true;

            case R.id.menu_next:
                // Next is allowed while the last page is unknown (-1) or the current page is below
                // it.
                if (-1 == lastPageNumber || currentPageNumber < lastPageNumber){
                    beforePageNumber = currentPageNumber;
                    currentPageNumber++;
                    showPage();
                }
                return true;
            
            case R.id.sub_menu_page:
                pageAlert();
                return true;

            case R.id.sub_menu_exit:
                finish();
                return true;

            case R.id.sub_menu_about:
                /*Show about this application. */
                Intent intent = new Intent(this,AboutController.class);            
                startActivityForResult(intent, 0);
            return true;            

            default:
        }
        // Returning false for unknown items lets the system handle them.
        return false;
    }

    /**
     * Show alert dialog for setting current page number.
     */
    public void pageAlert(){

        AlertDialog.Builder alert = new AlertDialog.Builder(this);

        alert.setTitle(R.string.set_page_title);
        alert.setMessage(R.string.set_page_label);

        // Set an EditText view to get user input 
        final EditText input = new EditText(this);
        alert.setView(input);

        alert.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                /* Move page */
                int pageNumber = currentPageNumber;
                try {
                    // Text that is not a number leaves pageNumber at the current page, so the
                    // check below does nothing; zero and negative numbers are ignored too, while a
                    // number past the end is caught by the "Not Found" handling in ViewerClient.
                    pageNumber = Integer.valueOf(input.getText().toString());
                } catch (NumberFormatException e){}
                if (pageNumber > 0 && currentPageNumber != pageNumber) {
                    beforePageNumber = currentPageNumber;
                    currentPageNumber = pageNumber;
                    showPage();
                }
            }
        });

        alert.setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int whichButton) {
                // Canceled
            }
        });

        alert.show();
    }
    
    /**
     * Save variables and return them when ViewerController is recreated. 
     */
    public Object onRetainNonConfigurationInstance() {
        // Numbers are stored as strings so all four entries share one type; onCreate reads them
        // back by position.
        Vector<String> data = new Vector<String>();
        data.add("" + beforePageNumber);
        data.add("" + currentPageNumber);
        data.add("" + lastPageNumber);
        data.add(uri);
         
        return data;
     }
     
}
