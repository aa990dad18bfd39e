/*
 * Starts the app once under Robolectric against a StubServer on a local folder and prints the text
 * the Energize screen shows, walking the view tree down from the window's decor view.
 */
package com.bradarex.china;

import android.Manifest;
import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import java.io.File;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app under Robolectric, with the stub server serving the folder named by -Dvitals
 * (default: vitals), and prints what the Energize screen shows. Run it with
 * mvn -q test -Dtest=Launch
 */
@RunWith(RobolectricTestRunner.class)
public class Launch {

    @Test
    public void start() throws Exception {
        File folder = new File(System.getProperty("vitals", "vitals")).getAbsoluteFile();
        StubServer server = new StubServer(folder);
        // Config reads this property only when the class is initialized, so it is set before the
        // activity is built.
        System.setProperty("china.api.url", server.url());
        System.out.println("Server " + server.url() + " serves " + folder);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.READ_EXTERNAL_STORAGE);
        Activity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        print(activity.getWindow().getDecorView());
        server.stop();
    }

    private static void print(View view) {
        // Image buttons carry no text, so their content description is printed in brackets; text
        // views print their text, and view groups recurse into each child in order.
        if (view instanceof ImageButton) {
            System.out.println("[" + view.getContentDescription() + "]");
        } else if (view instanceof TextView) {
            System.out.println(((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                print(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
