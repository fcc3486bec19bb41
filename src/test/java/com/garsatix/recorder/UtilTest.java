package com.garsatix.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayOutputStream;
import java.util.concurrent.CountDownLatch;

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
		for (int step = 0; stopped.getCount() > 0 && step < 100; step ++) {
			MainTest.Step(10);
		}
		assertEquals(0, stopped.getCount());
		assertTrue(fed.size() > 0);
		assertArrayEquals(fed.toByteArray(), RecordSound.GetInstance().GetSound());
	}

	@Test
	public void ComputeDecibelRules() {
		RecordSound record = RecordSound.GetInstance();
		record.m_ComputeDecibelFromThreshold = 0;
		short[] buffer = new short[4000];
		for (int i = 0; i < buffer.length; i ++) {
			buffer[i] = (short)(i % 2 == 0 ? 16384 : -16384);
		}
		// the first two readings are dropped
		assertEquals(-100, record.ComputeDecibel(buffer), 0);
		assertEquals(-100, record.ComputeDecibel(buffer), 0);
		// the example of its comment
		assertEquals(-5.42, record.ComputeDecibel(buffer), 0.01);
		assertEquals(Double.NEGATIVE_INFINITY, record.ComputeDecibel(new short[4000]), 0);
	}
}
