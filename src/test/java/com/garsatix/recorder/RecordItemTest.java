/*
 * Checks Record_Item's names against a real file in the recorder's folder: formatting, adding a
 * session and taking it off again by rename, a rename that fails, and the date and hour parts used
 * for ordering.
 */
package com.garsatix.recorder;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Environment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class RecordItemTest {
	@Test
	public void NameRules() throws Exception {
		// Mounted storage, since the renames go through FileStorage.
		ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
		File folder = MainTest.Folder();
		folder.mkdirs();
		new File(folder, "2026-12-16_23-15-30.pcm").createNewFile();
		Record_Item item = new Record_Item("2026-12-16_23-15-30.pcm");
		assertEquals("2026-12-16 23:15:30", item.GetFormattedName());

		item.SetSession("Garden");
		assertEquals("2026-12-16_23-15-30_Garden.pcm", item.GetFileName());
		assertEquals("2026-12-16 23:15:30 Garden", item.GetFormattedName());
		assertArrayEquals(new String[] {"2026-12-16_23-15-30_Garden.pcm"}, folder.list());
		item.SetSession("");
		// An empty session takes the suffix off again, back to the plain date and hour name.
		assertArrayEquals(new String[] {"2026-12-16_23-15-30.pcm"}, folder.list());

		// a file that is not on storage keeps its name
		Record_Item gone = new Record_Item("2026-01-02_03-04-05_Old.pcm");
		gone.SetSession("New");
		assertEquals("2026-01-02_03-04-05_Old.pcm", gone.GetFileName());

		// year first and zero-padded, so a plain text compare puts the newest first
		String newer = Record_Item.FormatItemDate("2026-12-01_09-05-00.pcm") + Record_Item.FormatItemHour("2026-12-01_09-05-00.pcm");
		String older = Record_Item.FormatItemDate("2026-09-30_23-59-59_Garden.pcm") + Record_Item.FormatItemHour("2026-09-30_23-59-59_Garden.pcm");
		assertEquals("2026-12-0109:05:00", newer);
		// The two strings first differ at index 5, '1' against '0', so the December one sorts
		// after the September one.
		assertTrue(newer.compareToIgnoreCase(older) > 0);
	}
}
