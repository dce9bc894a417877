package la.zeg.android.pdfgview.model;

import android.app.Activity;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.widget.ProgressBar;

import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.URI;

import la.zeg.android.pdfgview.R;
import la.zeg.android.pdfgview.controller.Controller;

import org.apache.http.HttpResponse;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

/**
 * Model class of MVC architecture.
 */
public class Item extends AsyncTask<String, Integer , Object> {

    /**
     * Use this Controller to operate view.
     */
    private Controller controller;

    /**
     * Item ID.
     */
    public int id;

    /**
     * URI of file.
     */
    public String uri;

    /**
     * HTTP method code.
     */
    private int method_code;

    /**
     * Method code for each method of Item class.
     */
    private static final int METHOD_FETCH = 1;

    private HttpClient httpClient;
    private HttpGet httpGet;

    /**
     * Constructor with URI.
     *
     * @param uri URI string
     */
    public Item(String uri){
        this.uri = uri;
    }

    /**
     * Default constructor.
     */
    public Item(){
        // Only this constructor sets up the HTTP objects; an Item made with the uri constructor
        // has no client, so doInBackground would fail with an exception that is caught and logged.
        httpClient = new DefaultHttpClient();
        httpGet = new HttpGet();
    }


    /**
     * Fetch the document (GET request) through the viewer service.
     *
     * @param controller Controller for UI operation.
     * @param uri URI for fetching.
     */
    static public void fetch(Controller controller, String uri){
        Item item = new Item();
        item.controller = controller;
        item.method_code = METHOD_FETCH;
        item.uri = uri;
        // Runs the request on a background thread; it must be called from the UI thread, and each
        // Item can be executed only once.
        item.execute(((Activity)controller).getString(R.string.gview_fetch_url)+
                "?embedded=true"
                + "&url="
                + Uri.encode(uri));
    }

    
    /**
     * Update(execute) in background process.
     * 
     * @param params
     */
    @Override
    protected Object doInBackground(String... params){
        publishProgress(0);
        String uri = params[0];
        Log.d("PDFGView",uri);
        try {
            httpGet.setURI(new URI(uri));
            // HttpClient.execute
            HttpResponse resp = httpClient.execute(httpGet);
            // The status code is read and thrown away, so an error response is still drained and
            // counted as finished.
            resp.getStatusLine().getStatusCode();
            publishProgress(30);
            // The body is decoded as UTF-8 only so that it can be read to the end; its content is
            // never used.
            InputStreamReader in = new InputStreamReader(resp.getEntity().getContent(), "UTF-8");
            switch (method_code){
                case METHOD_FETCH:
                    fetchRead(in);
                break;
            }
            in.close();
            httpClient.getConnectionManager().shutdown();
        } catch (Exception e) {
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.w("PDFGView",sw.toString());
        }
        return null;
    }

    /**
     * Read function. (fetch)
     * Reads the response to the end and discards it.
     * 
     * @param in InputStreamReader object.
     */
    protected void fetchRead(InputStreamReader in)
    {
        try {
            int ch;
            do {
                // Reading to the end completes the request; doInBackground then closes the response.
                ch = in.read();
            } while (-1 != ch);
        }
        catch (IOException e){
            StringWriter sw = new StringWriter();
            PrintWriter pw = new PrintWriter(sw);
            e.printStackTrace(pw);
            Log.w("PDFGView",sw.toString());
        }

    }

    /**
     * Callback for UI thread. (Is not work in the background process.)
     * Update progress.
     */
    protected void onProgressUpdate(Integer... progress){
        ProgressBar now_loading = controller.getProgressBar();
        // The varargs array is non-null in practice, so the check that matters is the null
        // progress bar when the layout has no now_loading view.
        if(progress != null && now_loading != null){
            now_loading.setProgress(progress[0]);
        }
    }

    /**
     * Callback for UI thread. (Is not work in the background process.)
     * Call controller.
     */
    protected void onPostExecute(Object obj){
        // The progress update is posted after the callback has already run, so the bar is set to
        // 100 after it has been hidden.
        publishProgress(100);        
        // Passes the original document uri, not the service URL, so the viewer builds its page
        // requests from the same source.
        controller.callbackFromItem(uri);
    }

}
