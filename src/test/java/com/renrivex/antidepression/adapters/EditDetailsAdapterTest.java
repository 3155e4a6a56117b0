/*
 * Checks that EditDetailsAdapter shows one position per day that has rows, and keeps those
 * positions right through set, add and remove. entry builds an entry dated day times DAY, with one
 * type 1 parameter holding the number unless it is null. title returns the first row's sympTitle
 * after checking that it matches the name of getItem's first entry.
 */
package com.renrivex.antidepression.adapters;

import static org.junit.Assert.assertEquals;

import com.renrivex.antidepression.AppTest;
import com.renrivex.antidepression.models.Parameters;
import com.renrivex.antidepression.models.TrackerActivity;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.Arrays;

public class EditDetailsAdapterTest extends AppTest {

    /**
     * 86,400,000 ms, so day 3 dates an entry at 259,200,000.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    /** An entry of the day; a null number gives an entry with no parameters and so no row. */
    private static TrackerActivity entry(long id, String name, long day, String number) {
        TrackerActivity entry = new TrackerActivity();
        entry.setId(id);
        entry.setSympId(id);
        entry.setName(name);
        entry.setSympDate(day * DAY);
        if (number != null) {
            Parameters hours = new Parameters();
            hours.setType(1);
            hours.setValue(number);
            entry.setParameters(new Parameters[] {hours});
        }
        return entry;
    }

    private static String title(EditDetailsAdapter adapter, int position) {
        assertEquals(adapter.getItem(position).get(0).getName(), adapter.getItems(position).get(0).sympTitle);
        return adapter.getItems(position).get(0).sympTitle;
    }

    @Test
    public void eachDateKeepsItsOwnRowsThroughSetAddAndRemove() {
        EditDetailsAdapter adapter = new EditDetailsAdapter(RuntimeEnvironment.getApplication(),
                new ArrayList<>(Arrays.asList(entry(1, "Sleep", 3, "7"), entry(2, "Walk", 2, "30"))));
        // set drops Sleep and Walk; Note, on day 4, has no parameters, so only Mood's day 5 gives
        // a position.
        adapter.set(new ArrayList<>(Arrays.asList(entry(3, "Mood", 5, "4"), entry(4, "Note", 4, null))));
        assertEquals(1, adapter.getCount());
        assertEquals("Mood", title(adapter, 0));

        adapter.add(new ArrayList<>(Arrays.asList(entry(5, "Walk", 1, "20"))));
        assertEquals(2, adapter.getCount());
        assertEquals("Mood", title(adapter, 0));
        assertEquals("Walk", title(adapter, 1));
        assertEquals(1, adapter.getPosition(adapter.getItem(1)));

        // Removing day 5 moves Walk up to position 0, and getPosition follows.
        adapter.remove(adapter.getItem(0));
        assertEquals(1, adapter.getCount());
        assertEquals("Walk", title(adapter, 0));
        assertEquals(0, adapter.getPosition(adapter.getItem(0)));
    }
}
