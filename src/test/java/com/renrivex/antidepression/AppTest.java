/*
 * Runs every subclass under Robolectric and calls Host.reset before each test, which waits out
 * earlier background tasks, reseeds the server and closes the app database.
 */
package com.renrivex.antidepression;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * Base of the tests that go through the app: each starts from the server's seed data and an empty
 * database.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    @Before
    public void resetHost() throws Exception {
        Host.reset();
    }
}
