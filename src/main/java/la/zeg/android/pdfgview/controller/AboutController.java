package la.zeg.android.pdfgview.controller;

import android.app.Activity;
import android.os.Bundle;

import la.zeg.android.pdfgview.R;

/**
 * AboutController shows about this application.
 */
public class AboutController extends Activity {

    /** Called when the activity is first created. */
    @Override
    public void onCreate(Bundle icicle) {
        super.onCreate(icicle);
        // MainControllerTest expects this layout's root to hold exactly three TextViews.
        setContentView(R.layout.about);
    }

}
