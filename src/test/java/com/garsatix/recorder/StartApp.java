package com.garsatix.recorder;

import android.content.Intent;
import android.os.Environment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;

/**
 * The app's start on Robolectric, its host here: mounts the SD card, launches Main as the
 * launcher does and prints what the screen shows. Run with mvn -q test -Dtest=StartApp.
 */
@RunWith(RobolectricTestRunner.class)
public class StartApp {
	@Test
	public void Start() {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
				.getLaunchIntentForPackage("com.garsatix.recorder");
		Main main = Robolectric.buildActivity(Main.class, launch).setup().get();
		System.out.println(main.getTitle());
		Print(main.findViewById(android.R.id.content));
	}

	private static void Print(View view) {
		if (view instanceof TextView) {
			System.out.println(view.getClass().getSimpleName() + ": " + ((TextView)view).getText());
		} else if (view instanceof ViewGroup) {
			for (int i = 0; i < ((ViewGroup)view).getChildCount(); i ++) {
				Print(((ViewGroup)view).getChildAt(i));
			}
		}
	}
}
