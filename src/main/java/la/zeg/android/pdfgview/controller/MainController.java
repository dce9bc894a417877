package la.zeg.android.pdfgview.controller;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.util.Log;
import android.widget.ProgressBar;

import la.zeg.android.pdfgview.R;

/**
 * MainController is a core class of this application.
 * To start activities or ask Model to do something.
 */
public class MainController extends Activity implements Controller {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        setContentView(R.layout.main);
        
        // Switch activities depend on action.
        if (Intent.ACTION_VIEW.equals(getIntent().getAction())) {
            // Is VIEW (PDF file)
            Intent intent = new Intent(this, ViewerController.class);
            // Only the ACTION_VIEW path reaches here, and it requires intent data; a VIEW intent
            // without data would fail on getData() before the viewer starts.
            Log.d("PDFGView" ,getIntent().getData().toString());
            intent.putExtra("uri",getIntent().getData().toString());
            startActivityForResult(intent,0);            
        } else {
            // Is other (default)
            Intent intent = new Intent(this,AboutController.class);
            startActivityForResult(intent,0);
        }
        // This activity closes right after launching the next one, so it never receives that
        // activity's result and no result callback is defined here.
        finish();
    }
    
    /**
     * Get progress bar for Model.
     */
    public ProgressBar getProgressBar(){
        // May return null when the current layout has no now_loading view; the caller in Item
        // checks for null.
        return (ProgressBar)findViewById(R.id.now_loading);
    }
    
    /**
     * Callback to Controller when Model has done.
     * Empty method.
     * @param uri Fetched URI
     */
    public void callbackFromItem(String uri){
    }

}
