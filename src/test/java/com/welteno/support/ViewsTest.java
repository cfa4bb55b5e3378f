/*
 * Tests the support views on a screen: a vertical LinearLayout set as the content of a plain
 * Activity that is built fresh for each test. The stopwatch and toggle views change text over
 * time, so their states are checked with waitUntil, which takes a condition and a limit in
 * milliseconds. The list views are driven directly through their adapter or by explicit measure
 * calls, and their results are checked right away.
 */
package com.welteno.support;

import android.app.Activity;
import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.welteno.standin.AndroidHost;
import com.welteno.support.view.AutoToggleTextView;
import com.welteno.support.view.ExpandableHeightListView;
import com.welteno.support.view.ListAsLinearLayout;
import com.welteno.support.view.SVPWatchView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static com.welteno.standin.AndroidHost.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Job 22: the support views, on screen. */
@RunWith(RobolectricTestRunner.class)
public class ViewsTest {
    private Activity activity;
    private LinearLayout screen;

    @Before
    public void screen() {
        AndroidHost.startProcess("views-device");
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        screen = new LinearLayout(activity);
        screen.setOrientation(LinearLayout.VERTICAL);
        activity.setContentView(screen);
    }

    /**
     * Reads a view's current text as a String for the comparisons.
     */
    private static String text(TextView view) {
        return view.getText().toString();
    }

    @Test
    public void aWatchShowsTheTimeSinceItsStartAndTurnsRedPastItsThreshold() {
        SVPWatchView watch = new SVPWatchView(activity);
        screen.addView(watch);
        // The condition is always false, so this only waits 1.2 s, and the assertion then rests on
        // an unstarted watch showing no text.
        assertTrue(waitUntil(() -> false, 1200) || text(watch).isEmpty());
        // A start time 90.5 s in the past shows 01:30 or 01:31, depending on where the next tick
        // falls.
        watch.start(System.currentTimeMillis() - 90_500);
        assertTrue(waitUntil(() -> text(watch).equals("01:30") || text(watch).equals("01:31"), 2000));
        assertEquals(Color.BLACK, watch.getCurrentTextColor());
        // A threshold of 60 is below the roughly 90 elapsed seconds, so the text turns red on a
        // following tick.
        watch.threshold(60);
        assertTrue(waitUntil(() -> watch.getCurrentTextColor() == Color.RED, 2000));
        // Stopping clears the text instead of freezing the last value.
        watch.stop();
        assertTrue(waitUntil(() -> text(watch).isEmpty(), 2000));
    }

    @Test
    public void aToggleViewTurnsThroughItsTexts() {
        AutoToggleTextView toggle = new AutoToggleTextView(activity);
        screen.addView(toggle);
        // A single text is shown at once.
        toggle.startWithTexts(new String[] {"one"});
        assertEquals("one", text(toggle));
        // Restarting with three texts replaces the single one.
        toggle.startWithTexts(new String[] {"a", "b", "c"});
        List<String> seen = new ArrayList<>();
        assertTrue(waitUntil(() -> {
            // Records each new text once, and skips the earlier single text.
            if (!text(toggle).equals("one") && (seen.isEmpty() || !seen.get(seen.size() - 1).equals(text(toggle)))) seen.add(text(toggle));
            return seen.size() == 3;
        }, 5000));
        // The order b, c, a shows the texts advancing in array order and wrapping back to the
        // first.
        assertEquals(Arrays.asList("b", "c", "a"), seen);
        toggle.stop();
    }

    @Test
    public void aListAsLinearLayoutFillsItsOwnRowsFromTheAdapter() {
        // The rows are children created up front and identified by generated ids, and the adapter
        // fills them in place.
        ListAsLinearLayout list = new ListAsLinearLayout(activity);
        int[] ids = new int[3];
        for (int i = 0; i < ids.length; i++) {
            TextView row = new TextView(activity);
            row.setId(ids[i] = View.generateViewId());
            list.addView(row);
        }
        screen.addView(list);
        List<String> items = new ArrayList<>(Arrays.asList("Alice", "Bob"));
        BaseAdapter adapter = new BaseAdapter() {
            @Override
            public int getCount() {
                return items.size();
            }

            @Override
            public Object getItem(int position) {
                return items.get(position);
            }

            @Override
            public long getItemId(int position) {
                return position;
            }

            // Fills the row view it is handed and never creates one, so it relies on the layout
            // passing its own rows.
            @Override
            public View getView(int position, View view, ViewGroup parent) {
                ((TextView) view).setText(items.get(position));
                return view;
            }
        };
        list.setAdapter(ids, adapter);
        // The refill runs on notifyDataSetChanged. Two items fill the first two rows, and the
        // third row is hidden.
        adapter.notifyDataSetChanged();
        assertEquals("Bob", text(list.findViewById(ids[1])));
        assertEquals(View.GONE, list.findViewById(ids[2]).getVisibility());

        // Four items but only three rows: the third row is shown with Carol, and Dave has no row.
        items.add("Carol");
        items.add("Dave");
        adapter.notifyDataSetChanged();
        assertEquals(View.VISIBLE, list.findViewById(ids[2]).getVisibility());
        assertEquals("Carol", text(list.findViewById(ids[2])));
    }

    @Test
    public void anExpandedListTakesTheHeightOfAllItsRows() {
        String[] rows = new String[30];
        Arrays.fill(rows, "row");
        ExpandableHeightListView list = new ExpandableHeightListView(activity);
        list.setAdapter(new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1, rows));
        // The layout params fix the height at 100, which setExpanded later replaces.
        screen.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 100));
        int width = View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY);
        int height = View.MeasureSpec.makeMeasureSpec(100, View.MeasureSpec.AT_MOST);
        list.measure(width, height);
        // Without expansion, the AT_MOST spec caps the list at 100.
        assertEquals(100, list.getMeasuredHeight());

        // Once expanded, all 30 rows are measured, giving well over 1000 px, and that height is
        // written back into the layout params.
        list.setExpanded(true);
        list.measure(width, height);
        assertTrue(list.getMeasuredHeight() > 1000);
        assertEquals(list.getMeasuredHeight(), list.getLayoutParams().height);
    }
}
