/*
 * Checks the welcome screen and how it hands over to the main screen. Tapping enter starts
 * MainActivity and finishes the welcome screen, and the main screen then shows an IndexFragment.
 * Left untouched, the welcome screen opens the main screen by itself after a delay, and does so
 * once.
 */
package com.peltevan.tswifi;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.KeyEvent;

import com.peltevan.tswifi.fragment.IndexFragment;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.time.Duration;

import static com.peltevan.tswifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

/** The welcome screen and the main screen's tabs. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {

	@Before
	public void setUp() {
		reset();
	}

	@Test
	public void enterOpensMainWithTheIndexTab() {
		EntryActivity entry = open(EntryActivity.class);
		click(entry, R.id.enter_go);
		Intent next = started(entry);
		assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(entry.isFinishing());
		MainActivity main = open(MainActivity.class, next);
		// Fragments are tagged with the string form of their tab's view id, so the index tab's
		// fragment is found by R.id.tab_item_index.
		Fragment shown = main.fm.findFragmentByTag(String.valueOf(R.id.tab_item_index));
		assertTrue(shown instanceof IndexFragment);
		assertTrue(shown.isVisible());
	}

	@Test
	public void timerOpensMainWithoutATap() {
		EntryActivity entry = open(EntryActivity.class);
		// Advances the main looper's clock by 3.1 seconds with no tap, which runs the delayed
		// start.
		shadowOf(android.os.Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
		assertEquals(MainActivity.class.getName(), started(entry).getComponent().getClassName());
		// A second read finds nothing, so the timer started the main screen only once.
		assertNull(started(entry));
		assertTrue(entry.isFinishing());
	}
}
