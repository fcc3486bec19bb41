package com.garsatix.recorder;

import util.FileStorage;

/**
 * One recording of the archive, named date_hour[_session].pcm in .NightSoundRecorder/, for example
 * 2026-12-16_23-15-30.pcm or, once renamed, 2026-12-16_23-15-30_Garden.pcm.
 */
public class Record_Item {
	// "yyyy-MM-dd_HH-mm-ss": the date and hour start every name
	private static final int DATE_HOUR_LENGTH = 19;
	static final String EXTENSION = ".pcm";
	private String m_FileName;

	public Record_Item(String fileName) {
		m_FileName = fileName;
	}

	public String GetFileName() {
		return m_FileName;
	}

	public String GetFormattedName() {
		String session = m_FileName.substring(DATE_HOUR_LENGTH, m_FileName.length() - EXTENSION.length()).replaceFirst("^_", "");
		return (FormatItemDate(m_FileName) + " " + FormatItemHour(m_FileName) + " " + session).trim();
	}

	/**
	 * Renames the file so it keeps its date and hour and carries the new session; an empty session
	 * removes it. The name stays as it was when the rename fails.
	 */
	public void SetSession(String session) {
		String fileName = m_FileName.substring(0, DATE_HOUR_LENGTH) + (session.isEmpty() ? "" : "_" + session) + EXTENSION;
		if (FileStorage.GetInstance().Rename(".NightSoundRecorder/", m_FileName, fileName)) {
			m_FileName = fileName;
		}
	}

	// Year first and zero-padded, so a plain text compare orders by date: "2026-12-16".
	public static String FormatItemDate(String fileName) {
		return fileName.substring(0, 10);
	}

	// Zero-padded: "23:15:30".
	public static String FormatItemHour(String fileName) {
		return fileName.substring(11, DATE_HOUR_LENGTH).replace('-', ':');
	}
}
