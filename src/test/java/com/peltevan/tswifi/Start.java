package com.peltevan.tswifi;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import static org.robolectric.Shadows.shadowOf;

/**
 * The start (README): opens the launcher screen under Robolectric, the app's host here, with the backend
 * stand-in listening at the tswifi.server address and the device located where its geocoder knows the street,
 * prints what the screen shows, taps "enter" and prints the main screen.
 */
public class Start {

	public static void main(String[] args) {
		Result result = JUnitCore.runClasses(App.class);
		result.getFailures().forEach(f -> System.out.println(f.getTrace()));
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(RobolectricTestRunner.class)
	@Config(shadows = WifiTest.Places.class)
	public static class App {
		@Test
		public void start() {
			backend.BackendServer.start();
			TestSupport.locate(30.5763, 104.0712);
			EntryActivity entry = Robolectric.buildActivity(EntryActivity.class).setup().get();
			print("welcome screen", entry);
			entry.findViewById(R.id.enter_go).performClick();
			shadowOf(Looper.getMainLooper()).idle();
			Intent next = shadowOf(entry).getNextStartedActivity();
			System.out.println("-> tapped enter, opens " + next.getComponent().getShortClassName());
			Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
			shadowOf(Looper.getMainLooper()).idle();
			print("main screen", main);
		}
	}

	static void print(String title, Activity activity) {
		System.out.println("== " + title + " (" + activity.getClass().getSimpleName() + ")");
		print(activity.getWindow().getDecorView());
	}

	private static void print(View view) {
		if (view.getVisibility() != View.VISIBLE) {
			return;
		}
		if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
			System.out.println("  " + ((TextView) view).getText());
		}
		if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
				print(((ViewGroup) view).getChildAt(i));
			}
		}
	}
}
