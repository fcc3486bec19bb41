/*
 * Tests Main's start screen on Robolectric with a fed microphone and a stepped clock. StartMain
 * sets the storage state before the activity is built, Feed gives ShadowAudioRecord a source that
 * yields samples only as the clock moves, and Step moves that clock, lets the recorder's threads
 * run and drains the UI thread, so a listen, record and listen cycle runs in a bounded number of
 * steps. TearDown stops the shared RecordSound and clears the source after each test.
 */
package com.garsatix.recorder;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Typeface;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.time.Duration;

import util.RecordSound;

@RunWith(RobolectricTestRunner.class)
public class MainTest {
	static File Folder() {
		// The same folder Main passes to RecordSound, under external storage.
		return new File(Environment.getExternalStorageDirectory(), ".NightSoundRecorder");
	}

	@After
	public void TearDown() {
		// RecordSound is one shared instance, so a test that ends while it still listens would
		// leave it running into the next test.
		RecordSound.GetInstance().StopRecording();
		ShadowAudioRecord.clearSource();
	}

	static Main StartMain(boolean mounted) {
		ShadowEnvironment.setExternalStorageState(mounted ? Environment.MEDIA_MOUNTED : Environment.MEDIA_REMOVED);
		return Robolectric.buildActivity(Main.class).setup().get();
	}

	// Moves the clock, gives the recorder's threads the same time, then runs what is due on the UI thread.
	static void Step(int ms) throws InterruptedException {
		ShadowSystemClock.advanceBy(Duration.ofMillis(ms));
		Thread.sleep(ms);
		shadowOf(Looper.getMainLooper()).idle();
	}

	// The microphone hears samples of +-amplitude, 8000 a second of the clock, as a real one would.
	static void Feed(final short amplitude) {
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			private long m_Time = SystemClock.elapsedRealtime();

			public synchronized int readInShortArray(short[] buffer, int offset, int size, boolean blocking) {
				long now = SystemClock.elapsedRealtime();
				// Eight samples per elapsed millisecond makes 8000 a second, capped by the buffer:
				// 10 ms since the last read gives min(size, 80) samples.
				int count = (int)Math.min(size, (now - m_Time) * 8);
				for (int i = 0; i < count; i ++) {
					buffer[offset + i] = (short)(i % 2 == 0 ? amplitude : -amplitude);
				}
				// A full buffer moves m_Time on by only the time it covers, so unread time carries
				// over: 200 ms pending with size 1024 returns 1024 and keeps 72 ms; a short read
				// uses up everything up to now.
				m_Time = count == size ? m_Time + size / 8 : now;
				return count;
			}
		});
	}

	@Test
	public void StartsWithItsFont() {
		Main main = StartMain(true);
		Typeface font = ((TextView)main.findViewById(R.id.text_status)).getTypeface();
		assertNotEquals(Typeface.DEFAULT, font);
		// Both views hold the very same Typeface object, the one Main's FONT set on each of them.
		assertSame(font, ((TextView)main.findViewById(R.id.button_record)).getTypeface());
	}

	@Test
	public void HelpButtonsOpenHelpWithTheirText() {
		Main main = StartMain(true);
		int[][] buttons = {{R.id.button_help, R.string.help_main}, {R.id.button_info_record_nb, R.string.info_record_nb},
				{R.id.button_info_threshold, R.string.info_threshold}, {R.id.button_info_time, R.string.info_time}};
		for (int[] button : buttons) {
			main.findViewById(button[0]).performClick();
			// Each click must start Help; the test builds Help from that intent and checks it
			// shows the text for the button that was pressed.
			Intent intent = shadowOf(main).getNextStartedActivity();
			assertEquals(Help.class.getName(), intent.getComponent().getClassName());
			Help help = Robolectric.buildActivity(Help.class, intent).setup().get();
			assertEquals(main.getString(button[1]), ((TextView)help.findViewById(R.id.info)).getText().toString());
		}
	}

	@Test
	public void ArchiveButtonOpensArchive() {
		Main main = StartMain(true);
		main.findViewById(R.id.button_archive).performClick();
		assertEquals(Archive.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void LoudInputRecordsTheSetNumberOfFiles() throws Exception {
		Main main = StartMain(true);
		((SeekBar)main.findViewById(R.id.seek_bar_record_nb)).setProgress(1);
		((SeekBar)main.findViewById(R.id.seek_bar_time)).setProgress(0);
		Feed((short)16384);
		ToggleButton record = (ToggleButton)main.findViewById(R.id.button_record);
		record.performClick();
		// At most 500 steps, 5 seconds of clock; Main unchecks the button itself after the last
		// recording.
		for (int step = 0; record.isChecked() && step < 500; step ++) {
			Step(10);
		}
		assertFalse(record.isChecked());
		assertEquals(main.getString(R.string.status_done), ((TextView)main.findViewById(R.id.text_status)).getText());
		String[] names = Folder().list();
		assertEquals(2, names.length);
		for (String name : names) {
			// The name Main builds from the date and hour, with no session part.
			assertTrue(name, name.matches("\\d{4}-\\d\\d-\\d\\d_\\d\\d-\\d\\d-\\d\\d\\.pcm"));
			File file = new File(Folder(), name);
			// one second of 8000 Hz 16-bit samples, give or take the clock's steps
			assertEquals(16000, file.length(), 1600);
			DataInputStream samples = new DataInputStream(new FileInputStream(file));
			// readShort reads two bytes big-endian; the first sample must come back at the fed
			// magnitude, whatever its sign.
			assertEquals(16384, Math.abs(samples.readShort()));
			samples.close();
		}
	}

	@Test
	public void QuietInputRecordsNothingAndRecordOffStopsListening() throws Exception {
		Main main = StartMain(true);
		Feed((short)10);
		ToggleButton record = (ToggleButton)main.findViewById(R.id.button_record);
		record.performClick();
		// Half a second of quiet input, after which the recorder must still be listening with no
		// threshold reached.
		for (int step = 0; step < 50; step ++) {
			Step(10);
		}
		assertTrue(RecordSound.GetInstance().IsRecording());
		assertTrue(((TextView)main.findViewById(R.id.text_status)).getText().toString().startsWith("Listening"));
		record.performClick();
		// Record off stops the listening at once, before any step runs.
		assertFalse(RecordSound.GetInstance().IsRecording());
		Step(10);
		// File.list gives null for a folder that does not exist, so not even the folder was made.
		assertNull(Folder().list());
	}

	@Test
	public void SdCardNotMountedStartsNothing() {
		Main main = StartMain(false);
		ToggleButton record = (ToggleButton)main.findViewById(R.id.button_record);
		record.performClick();
		assertFalse(record.isChecked());
		assertFalse(RecordSound.GetInstance().IsRecording());
		assertEquals(main.getString(R.string.sd_card_not_mounted), ShadowToast.getTextOfLatestToast());
	}
}
