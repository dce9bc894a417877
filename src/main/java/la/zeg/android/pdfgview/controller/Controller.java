package la.zeg.android.pdfgview.controller;

import android.widget.ProgressBar;

/**
 * Controller interface class.
 * Applications are targeted to use this interface from Model.
 */
public interface Controller {

    // Get progress bar for Model.
    public ProgressBar getProgressBar();

    // Callback to Controller after Model has done.
    public void callbackFromItem(String uri);
}
