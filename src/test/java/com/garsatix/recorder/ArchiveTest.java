/*
 * Drives the archive screen the way a user reaches it: tests write silent recordings into the
 * recorder's folder, start Main with storage mounted or removed, click its archive button and
 * build Archive from the intent that click started. Label and Highlighted ask the list's adapter
 * for a row's view, so they check what the list would draw at that position. The tests cover the
 * order and selection of the list, playing from the bar's place, renaming, deleting, and the empty
 * list when storage is missing.
 */
package com.garsatix.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

@RunWith(RobolectricTestRunner.class)
public class ArchiveTest {
	// a silent recording in the recorder's format: 8000 Hz mono 16-bit PCM
	static void WriteRecording(String name, int seconds) throws Exception {
		MainTest.Folder().mkdirs();
		FileOutputStream out = new FileOutputStream(new File(MainTest.Folder(), name));
		// 16000 bytes a second is 8000 samples of two bytes each, so 2 seconds writes 32000 zero
		// bytes.
		out.write(new byte[seconds * 16000]);
		out.close();
	}

	static Archive OpenArchive(boolean mounted) {
		Main main = MainTest.StartMain(mounted);
		main.findViewById(R.id.button_archive).performClick();
		// The started intent is built into Archive here, in place of the system launching it after
		// Main's click.
		return Robolectric.buildActivity(Archive.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	static String Label(Archive archive, int position) {
		ListView list = (ListView)archive.findViewById(R.id.list);
		return ((TextView)list.getAdapter().getView(position, null, list)).getText().toString();
	}

	static boolean Highlighted(Archive archive, int position) {
		ListView list = (ListView)archive.findViewById(R.id.list);
		// A selected row is expected to carry a ColorDrawable background, and other rows a
		// background of another type or none.
		return list.getAdapter().getView(position, null, list).getBackground() instanceof ColorDrawable;
	}

	@Test
	public void ListsRecordingsNewestFirst() throws Exception {
		// Written out of date order, so the order expected below has to come from sorting.
		WriteRecording("2026-12-14_22-00-00.pcm", 2);
		WriteRecording("2026-12-16_23-15-30_Garden.pcm", 60);
		WriteRecording("2026-12-15_01-02-03.pcm", 3);
		Archive archive = OpenArchive(true);
		AlertDialog popup = (AlertDialog)ShadowDialog.getLatestDialog();
		assertTrue(popup.isShowing());
		assertEquals(archive.getString(R.string.popup_archive), ((TextView)popup.findViewById(android.R.id.message)).getText().toString());

		assertEquals("2026-12-16 23:15:30 Garden", Label(archive, 0));
		assertEquals("2026-12-15 01:02:03", Label(archive, 1));
		assertEquals("2026-12-14 22:00:00", Label(archive, 2));
		assertTrue(Highlighted(archive, 0));
		TextView length = (TextView)archive.findViewById(R.id.play_len);
		// The 60-second file, selected first, is expected to show 01.00, minutes then seconds; the
		// 2-second file shows 00.02.
		assertEquals("01.00", length.getText().toString());

		ListView list = (ListView)archive.findViewById(R.id.list);
		// Position 2 is the oldest, 2-second recording; the highlight is expected to move to it
		// from the first row.
		list.performItemClick(null, 2, 2);
		assertFalse(Highlighted(archive, 0));
		assertTrue(Highlighted(archive, 2));
		assertEquals("00.02", length.getText().toString());
	}

	@Test
	public void PlaysFromTheBarsPlaceAndStopsOnTheSecondPress() throws Exception {
		WriteRecording("2026-12-16_23-15-30.pcm", 60);
		Archive archive = OpenArchive(true);
		SeekBar bar = (SeekBar)archive.findViewById(R.id.seek_bar_timer);
		TextView time = (TextView)archive.findViewById(R.id.play_zero);
		archive.onStartTrackingTouch(bar);
		bar.setProgress(50);
		archive.onStopTrackingTouch(bar);
		// The bar's place is taken when the touch ends; for the 60-second file, 50 is expected to
		// show 0.30.
		assertEquals("0.30", time.getText().toString());

		ToggleButton play = (ToggleButton)archive.findViewById(R.id.archive_play);
		play.performClick();
		// the player's thread starts its updates
		for (int step = 0; time.getText().toString().equals("0.30") && step < 100; step ++) {
			MainTest.Step(10);
		}
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
		// Six more seconds of clock: progress 60 with 00.36 is 36 of the 60 seconds, the same
		// scale that put 30 seconds at 50.
		assertEquals(60, bar.getProgress());
		assertEquals("00.36", time.getText().toString());

		play.performClick();
		assertFalse(play.isChecked());
		// The second press stops and puts the bar back at 0; the idle second after it checks that
		// no late update moves it again.
		assertEquals(0, bar.getProgress());
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
		assertEquals(0, bar.getProgress());
	}

	@Test
	public void RenamesAndDeletes() throws Exception {
		WriteRecording("2026-12-16_23-15-30.pcm", 1);
		WriteRecording("2026-12-15_01-02-03.pcm", 1);
		Archive archive = OpenArchive(true);
		archive.findViewById(R.id.archive_rename).performClick();
		AlertDialog rename = (AlertDialog)ShadowDialog.getLatestDialog();
		((EditText)((ViewGroup)rename.findViewById(androidx.appcompat.R.id.custom)).getChildAt(0)).setText("Garden");
		rename.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		assertTrue(new File(MainTest.Folder(), "2026-12-16_23-15-30_Garden.pcm").exists());
		assertEquals("2026-12-16 23:15:30 Garden", Label(archive, 0));

		// Delete acts on the selected row, the newest one after the rename, and leaves only the
		// other file.
		archive.findViewById(R.id.archive_delete).performClick();
		assertArrayEquals(new String[] {"2026-12-15_01-02-03.pcm"}, MainTest.Folder().list());
		assertEquals("2026-12-15 01:02:03", Label(archive, 0));
		archive.findViewById(R.id.archive_delete).performClick();
		assertEquals(0, MainTest.Folder().list().length);
		ListView list = (ListView)archive.findViewById(R.id.list);
		assertEquals(0, list.getAdapter().getCount());

		// nothing left to act on
		archive.findViewById(R.id.archive_play).performClick();
		archive.findViewById(R.id.archive_rename).performClick();
		archive.findViewById(R.id.archive_delete).performClick();
		// With no rows left, no press opened another dialog, so the latest dialog is still the
		// rename one.
		assertSame(rename, ShadowDialog.getLatestDialog());
		assertEquals(0, list.getAdapter().getCount());
	}

	@Test
	public void SdCardNotMountedShowsAnEmptyList() {
		Archive archive = OpenArchive(false);
		assertEquals(archive.getString(R.string.sd_card_not_mounted), ShadowToast.getTextOfLatestToast());
		assertEquals(0, ((ListView)archive.findViewById(R.id.list)).getAdapter().getCount());
	}
}
