/*
 * Starts the backend stub with the activity's key and salt and points the activity at its base URL
 * through a system property. It then builds the activity under Robolectric and polls until the
 * post list has loaded. Finally it prints the title, every stream in the spinner and the fields of
 * each post row to stdout. The stub is stopped in finally, so a failed wait or cast still shuts it
 * down.
 */
package ch.beekeeper.example;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import ch.beekeeper.sdk.ui.R;
import ch.beekeeper.stub.BeekeeperBackendStub;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Starts the backend stand-in and the example activity in Robolectric (the Android host here), waits for the home
 * screen and prints what it shows. Run: mvn -q test -Dtest=ExampleRun -Dsurefire.failIfNoSpecifiedTests=false
 */
@RunWith(RobolectricTestRunner.class)
public class ExampleRun {

    @Test
    public void run() throws Exception {
        BeekeeperBackendStub backend = BeekeeperBackendStub.start(ExampleActivity.API_KEY, ExampleActivity.SALT);
        // Set before the activity is built, so the stub's URL is already in place when setup runs.
        System.setProperty(ExampleActivity.BASE_URL_SETTING, backend.getBaseUrl());
        try {
            ExampleActivity activity = Robolectric.buildActivity(ExampleActivity.class).setup().get();

            ListView posts = null;
            // Polls at most 500 times with 20 ms sleeps, about 10 s in all, and stops once the
            // list holds more than one row. Each pass idles the main looper so that callbacks
            // posted to it run.
            for (int i = 0; i < 500 && (posts == null || posts.getAdapter().getCount() <= 1); i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
                posts = (ListView) activity.findViewById(R.id.beekeeper_stream_list);
            }
            // The null check catches only a list view that never appeared. A list that stays at
            // one row falls through after the 500 passes and is printed as it is.
            if (posts == null)
                throw new AssertionError("the home screen did not load");

            System.out.println("Title: " + activity.getTitle());
            Spinner streams = (Spinner) activity.findViewById(R.id.beekeeper_home_streams);
            for (int i = 0; i < streams.getCount(); i++)
                System.out.println("Stream: " + streams.getItemAtPosition(i));
            System.out.println("Posts of " + streams.getSelectedItem() + ":");
            ListAdapter adapter = posts.getAdapter();
            // Rows the adapter reports as disabled are skipped and print no line.
            for (int i = 0; i < adapter.getCount(); i++) {
                if (!adapter.isEnabled(i))
                    continue;
                // Passing null as convertView asks the adapter for a fresh row each time, so no
                // row is reused between prints.
                View row = adapter.getView(i, null, posts);
                System.out.println("- " + text(row, R.id.beekeeper_stream_post_user) + ": "
                        + text(row, R.id.beekeeper_stream_post_title) + " | "
                        + text(row, R.id.beekeeper_stream_post_text) + " | "
                        + text(row, R.id.beekeeper_stream_post_counter_likes) + " "
                        + text(row, R.id.beekeeper_stream_post_counter_comments));
            }
        } finally {
            backend.stop();
        }
    }

    /**
     * A field that is hidden or gone prints as an empty string, so the separators of the line stay
     * in place.
     */
    private static String text(View row, int id) {
        TextView view = (TextView) row.findViewById(id);
        return view.getVisibility() == View.VISIBLE ? view.getText().toString() : "";
    }
}
