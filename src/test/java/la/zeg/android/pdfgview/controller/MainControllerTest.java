/*
 * Runs MainController and AboutController under Robolectric. It checks that a launcher intent
 * makes MainController start AboutController and finish itself, and that the About layout holds
 * exactly three TextViews whose texts match three string resources in order.
 */
package la.zeg.android.pdfgview.controller;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.ViewGroup;
import android.widget.TextView;

import la.zeg.android.pdfgview.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class MainControllerTest {

    /** From the home screen, MainController starts the About screen and finishes. */
    @Test
    public void launchStartsAboutAndFinishes() {
        // ACTION_MAIN with CATEGORY_LAUNCHER is what the home screen sends, so this is the path
        // with no document to open.
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        MainController main = Robolectric.buildActivity(MainController.class, launch).setup().get();
        // Robolectric records the intent passed to startActivity rather than starting it, so only
        // the target class name is checked.
        Intent next = shadowOf(main).getNextStartedActivity();
        assertEquals(AboutController.class.getName(), next.getComponent().getClassName());
        assertTrue(main.isFinishing());
    }

    /** The About screen shows its three texts. */
    @Test
    public void aboutShowsItsTexts() {
        AboutController about = Robolectric.buildActivity(AboutController.class).setup().get();
        ViewGroup content = about.findViewById(android.R.id.content);
        // The first child of the content frame is the root of R.layout.about; the test takes that
        // root to be a ViewGroup whose direct children are the texts.
        ViewGroup texts = (ViewGroup) content.getChildAt(0);
        int[] expected = {R.string.about_description, R.string.about_1_0_0, R.string.about_contact};
        // The count is compared first, so an extra or missing text fails before the loop indexes
        // past the end.
        assertEquals(expected.length, texts.getChildCount());
        for (int i = 0; i < expected.length; i++) {
            assertEquals(about.getString(expected[i]), ((TextView) texts.getChildAt(i)).getText().toString());
        }
    }
}
