/*
 * Exercises the util classes directly on Robolectric: RecordSound with ShadowAudioRecord sources
 * and its decibel readings, FileStorage against external storage, util.Math's byte and random
 * helpers, and PlaySound from a byte array, a resource and a file. Tests that wait on a background
 * thread count a CountDownLatch down from a listener and poll in bounded loops of MainTest.Step,
 * so a stop that never comes fails an assertion instead of hanging. TearDown stops the shared
 * RecordSound and clears the source after each test.
 */
package com.garsatix.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.AudioRecord;
import android.os.Environment;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAudioRecord;
import org.robolectric.shadows.ShadowAudioTrack;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import util.FileStorage;
import util.PlayListener;
import util.PlaySound;
import util.RecordListener;
import util.RecordSound;

/**
 * The util calls that no screen reaches, through their real code.
 */
@RunWith(RobolectricTestRunner.class)
public class UtilTest {
	@After
	public void TearDown() {
		RecordSound.GetInstance().StopRecording();
		ShadowAudioRecord.clearSource();
	}

	@Test
	public void StartRecordingKeepsTheFedBytes() throws Exception {
		final ByteArrayOutputStream fed = new ByteArrayOutputStream();
		ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
			public int readInByteArray(byte[] buffer, int offset, int size, boolean blocking) {
				for (int i = 0; i < size; i ++) {
					// Each byte is its place in the whole stream modulo 256, so GetSound matching
					// fed shows the bytes kept in order with none lost or repeated.
					buffer[offset + i] = (byte)(fed.size() + i);
				}
				fed.write(buffer, offset, size);
				try {
					// a real microphone blocks until it has heard the buffer
					Thread.sleep(1);
				} catch (InterruptedException e) {
				}
				return size;
			}
		});
		final CountDownLatch stopped = new CountDownLatch(1);
		RecordSound.GetInstance().StartRecording(100, new RecordListener() {
			public void Update(long duration, double amplitude) {
			}

			public void OnStopRecording() {
				stopped.countDown();
			}
		});
		// Polls for up to a second of real time until the recording thread has started.
		for (int i = 0; !RecordSound.GetInstance().IsRecording() && i < 100; i ++) {
			Thread.sleep(10);
		}
		// The private AudioRecord is read by reflection before the stop, so its state can still be
		// checked afterwards.
		Field field = RecordSound.class.getDeclaredField("m_AudioRecord");
		field.setAccessible(true);
		AudioRecord recorder = (AudioRecord)field.get(RecordSound.GetInstance());
		for (int step = 0; stopped.getCount() > 0 && step < 100; step ++) {
			MainTest.Step(10);
		}
		assertEquals(0, stopped.getCount());
		assertTrue(fed.size() > 0);
		assertArrayEquals(fed.toByteArray(), RecordSound.GetInstance().GetSound());
		// the stop hands the microphone back
		assertEquals(AudioRecord.STATE_UNINITIALIZED, recorder.getState());
	}

	@Test
	public void ComputeDecibelRules() {
		RecordSound record = RecordSound.GetInstance();
		// The singleton keeps this field from one test to the next, so it is set before the first
		// reading.
		record.m_ComputeDecibelFromThreshold = 0;
		short[] buffer = new short[4000];
		for (int i = 0; i < buffer.length; i ++) {
			// Alternating +-16384 gives a steady level at half of the 16-bit range.
			buffer[i] = (short)(i % 2 == 0 ? 16384 : -16384);
		}
		// the first two readings are dropped
		assertEquals(-100, record.ComputeDecibel(buffer), 0);
		assertEquals(-100, record.ComputeDecibel(buffer), 0);
		// the example of its comment
		assertEquals(-5.42, record.ComputeDecibel(buffer), 0.01);
		assertEquals(Double.NEGATIVE_INFINITY, record.ComputeDecibel(new short[4000]), 0);
	}

	@Test
	public void FileStorageSavesLoadsAndDeletes() throws Exception {
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		FileStorage storage = FileStorage.GetInstance();
		byte[] content = {1, 2, 3, 4};
		assertTrue(storage.Save("data/", "a.bin", content));
		assertArrayEquals(content, storage.Load("data/", "a.bin"));
		// a given size cuts the content or pads it with zeros
		assertArrayEquals(new byte[] {1, 2}, storage.Load("data/", "a.bin", 2));
		assertArrayEquals(new byte[] {1, 2, 3, 4, 0, 0}, storage.Load("data/", "a.bin", 6));
		File file = new File(Environment.getExternalStorageDirectory(), "data/a.bin");
		assertTrue(storage.Delete(file));
		assertFalse(file.exists());
		// Once the file is deleted, Load gives null rather than an empty array.
		assertNull(storage.Load("data/", "a.bin"));
		assertTrue(storage.Save("data/", "empty.bin", new byte[0]));
		// on its own thread, so that a hang fails the test
		final byte[][] loaded = new byte[1][];
		Thread load = new Thread(() -> loaded[0] = storage.Load("data/", "empty.bin"));
		// A daemon thread stuck in Load cannot keep the test JVM from exiting; if join times out,
		// loaded[0] stays null and the assertion fails.
		load.setDaemon(true);
		load.start();
		load.join(10000);
		assertArrayEquals(new byte[0], loaded[0]);

		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
		assertFalse(FileStorage.GetInstance().Save("data/", "a.bin", content));
		// With storage removed, Save fails and writes nothing at the old path.
		assertFalse(file.exists());
	}

	@Test
	public void MathConversionsAndRandomRange() {
		assertArrayEquals(new byte[] {0x12, 0x34, 0x56, 0x78}, util.Math.Int2ByteArray(0x12345678));
		assertEquals(0x12345678, util.Math.ByteArray2Int(new byte[] {0x12, 0x34, 0x56, 0x78}));
		// -2 comes back unchanged, so the sign survives the four bytes.
		assertEquals(-2, util.Math.ByteArray2Int(util.Math.Int2ByteArray(-2)));
		assertEquals(0, util.Math.ByteArray2Int(new byte[3]));
		// Short2ByteArray writes big-endian, ByteArray2Short reads little-endian
		assertArrayEquals(new byte[] {0x12, 0x34}, util.Math.Short2ByteArray((short)0x1234));
		assertEquals(0x3412, util.Math.ByteArray2Short(new byte[] {0x12, 0x34}));
		// From offset 1, 0x12 is the low byte and 0xff the high one, which gives 0xff12.
		assertEquals((short)0xff12, util.Math.ByteArray2Short(new byte[] {0, 0x12, (byte)0xff}, 1));

		Set<Integer> drawn = new HashSet<Integer>();
		for (int i = 0; i < 200; i ++) {
			drawn.add(util.Math.RandomInt(3, 5));
		}
		// 200 draws hit exactly 3, 4 and 5, so both bounds are included and nothing outside them
		// appears.
		assertEquals(new HashSet<Integer>(Arrays.asList(3, 4, 5)), drawn);
	}

	/**
	 * Builds a listener whose only effect is counting the latch down when playing stops.
	 */
	static PlayListener StopListener(final CountDownLatch stopped) {
		return new PlayListener() {
			public void Update(long duration) {
			}

			public void OnStopPlaying(PlaySound playSound) {
				stopped.countDown();
			}
		};
	}

	@Test
	public void PlayingFromByteArrayStopsAndTellsTheListener() throws Exception {
		PlaySound player = new PlaySound();
		CountDownLatch stopped = new CountDownLatch(1);
		player.StartPlayingFromByteArray(new byte[16000], StopListener(stopped));
		for (int i = 0; !player.IsPlaying() && i < 100; i ++) {
			Thread.sleep(10);
		}
		assertTrue(player.IsPlaying());
		player.StopPlaying();
		assertFalse(player.IsPlaying());
		// Checked with no wait, so the listener must be told by the time StopPlaying returns.
		assertEquals(0, stopped.getCount());
	}

	@Test
	public void PlayingAMissingResourceTellsTheListener() {
		PlaySound player = new PlaySound();
		CountDownLatch stopped = new CountDownLatch(1);
		player.StartPlayingFromResource(RuntimeEnvironment.getApplication(), 0x7f0fffff, StopListener(stopped));
		// Checked with no wait: the start call itself must end the playing and tell the listener.
		assertFalse(player.IsPlaying());
		assertEquals(0, stopped.getCount());
	}

	@Test
	public void PlayAudioFileViaAudioTrackWritesTheFileAndStops() throws Exception {
		byte[] content = new byte[100000];
		for (int i = 0; i < content.length; i ++) {
			// A counting pattern, so the bytes heard show their order as well as their amount.
			content[i] = (byte)i;
		}
		File file = File.createTempFile("sound", ".pcm");
		FileOutputStream out = new FileOutputStream(file);
		out.write(content);
		out.close();
		final ByteArrayOutputStream heard = new ByteArrayOutputStream();
		// Collects every buffer written to any AudioTrack, so heard holds the whole stream the
		// player wrote.
		ShadowAudioTrack.addAudioDataListener((track, data, format) -> heard.write(data, 0, data.length));
		CountDownLatch stopped = new CountDownLatch(1);
		new PlaySound().PlayAudioFileViaAudioTrack(file.getPath(), StopListener(stopped));
		for (int step = 0; stopped.getCount() > 0 && step < 100; step ++) {
			MainTest.Step(10);
		}
		assertArrayEquals(content, heard.toByteArray());
		assertEquals(0, stopped.getCount());

		// a missing file ends the playing too, and the player's thread does not crash
		final Throwable[] crash = new Throwable[1];
		Thread.UncaughtExceptionHandler before = Thread.getDefaultUncaughtExceptionHandler();
		// An uncaught exception on the player's thread lands in crash instead of going unseen; the
		// old handler is put back afterwards.
		Thread.setDefaultUncaughtExceptionHandler((thread, e) -> crash[0] = e);
		CountDownLatch missing = new CountDownLatch(1);
		new PlaySound().PlayAudioFileViaAudioTrack(file.getPath() + ".missing", StopListener(missing));
		for (int step = 0; missing.getCount() > 0 && step < 100; step ++) {
			MainTest.Step(10);
		}
		// One more step lets the thread finish after telling the listener, so a late exception
		// still reaches crash before it is checked.
		MainTest.Step(10);
		Thread.setDefaultUncaughtExceptionHandler(before);
		assertEquals(0, missing.getCount());
		assertNull(crash[0]);
	}
}
