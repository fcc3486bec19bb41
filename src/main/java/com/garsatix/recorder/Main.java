package com.garsatix.recorder;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AppCompatActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

import util.FileStorage;
import util.Font;
import util.RecordListener;
import util.RecordSound;

/**
 * Start screen. It holds the three settings, opens Help and Archive, and runs the night recording:
 * it listens until the level reaches the threshold, records for the set time into
 * .NightSoundRecorder/, then listens again until the set number of recordings is made.
 */
public class Main extends AppCompatActivity
implements View.OnClickListener, SeekBar.OnSeekBarChangeListener, RecordListener {
	public static Font FONT;
	// id of the button that opened Help
	public static int INFO_CHOICE;

	private SeekBar m_SeekBarRecordNb, m_SeekBarThreshold, m_SeekBarTime;
	private TextView m_TextRecordNb, m_TextThreshold, m_TextTime, m_TextStatus;
	private ToggleButton m_ButtonRecord;
	private int m_RecordCount;
	private boolean m_Listening, m_Recording;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		FONT = new Font(this, "DejaVuSans.ttf");

		for (int id : new int[] {R.id.button_help, R.id.button_info_record_nb, R.id.button_info_threshold,
				R.id.button_info_time, R.id.button_record, R.id.button_archive}) {
			TextView button = findViewById(id);
			button.setOnClickListener(this);
			FONT.SetFont(button);
		}
		m_ButtonRecord = findViewById(R.id.button_record);
		m_TextRecordNb = findViewById(R.id.text_record_nb);
		m_TextThreshold = findViewById(R.id.text_threshold);
		m_TextTime = findViewById(R.id.text_time);
		m_TextStatus = findViewById(R.id.text_status);
		for (TextView text : new TextView[] {m_TextRecordNb, m_TextThreshold, m_TextTime, m_TextStatus}) {
			FONT.SetFont(text);
		}

		m_SeekBarRecordNb = findViewById(R.id.seek_bar_record_nb);
		m_SeekBarThreshold = findViewById(R.id.seek_bar_threshold);
		m_SeekBarTime = findViewById(R.id.seek_bar_time);
		m_SeekBarRecordNb.setOnSeekBarChangeListener(this);
		m_SeekBarThreshold.setOnSeekBarChangeListener(this);
		m_SeekBarTime.setOnSeekBarChangeListener(this);
		ShowSettings();
	}

	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.button_record:
			if (m_ButtonRecord.isChecked() == false) {
				// record off stops whatever runs
				m_Listening = false;
				m_Recording = false;
				RecordSound.GetInstance().StopRecording();
			} else if (FileStorage.GetInstance().GetSdCardMounted() == false) {
				Toast.makeText(this, getResources().getString(R.string.sd_card_not_mounted), Toast.LENGTH_SHORT).show();
				m_ButtonRecord.setChecked(false);
			} else {
				m_RecordCount = 0;
				Listen();
			}
			break;
		case R.id.button_archive:
			startActivity(new Intent(this, Archive.class));
			break;
		default:
			// help and info buttons: Help shows the text of the button that opened it
			INFO_CHOICE = v.getId();
			startActivity(new Intent(this, Help.class));
		}
	}

	@Override
	public void Update(long duration, final double amplitude) {
		// StartRecordingAndCheckDb calls this from its own thread, so views are touched on the UI thread
		runOnUiThread(new Runnable() {
			public void run() {
				m_TextStatus.setText(getString(m_Listening ? R.string.status_listening : R.string.status_recording, amplitude));
				if (m_Listening && amplitude >= GetThreshold()) {
					m_Listening = false;
					// Posted: RecordSound posts its update again once this call returns.
					m_ButtonRecord.post(new Runnable() {
						public void run() {
							RecordSound.GetInstance().StopRecording();
						}
					});
				}
			}
		});
	}

	@Override
	public void OnStopRecording() {
		// RecordSound clears its listener and updates after this call, so the next phase starts from a post,
		// late enough for the reading thread that stopped to see the stop before the next one starts.
		m_ButtonRecord.postDelayed(new Runnable() {
			public void run() {
				if (m_ButtonRecord.isChecked() == false) {
					return;
				}
				if (m_Recording == false) {
					// the listening reached the threshold
					m_Recording = true;
					String fileName = new SimpleDateFormat("yyyy-MM-dd_HH-mm-ss", Locale.US).format(new Date()) + Record_Item.EXTENSION;
					RecordSound.GetInstance().StartRecordingAndCheckDb((m_SeekBarTime.getProgress() + 1) * 1000,
							".NightSoundRecorder/", fileName, Main.this);
					return;
				}
				m_Recording = false;
				m_RecordCount ++;
				if (m_RecordCount < m_SeekBarRecordNb.getProgress() + 1) {
					Listen();
				} else {
					m_ButtonRecord.setChecked(false);
					m_TextStatus.setText(R.string.status_done);
				}
			}
		}, 100);
	}

	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
		ShowSettings();
	}

	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
	}

	private void Listen() {
		m_Listening = true;
		RecordSound.GetInstance().StartFakeRecordingToCheckDb(0, this);
	}

	// In the decibels of RecordSound.ComputeDecibel: 0 is full scale, quieter is negative.
	private int GetThreshold() {
		return m_SeekBarThreshold.getProgress() - m_SeekBarThreshold.getMax();
	}

	private void ShowSettings() {
		m_TextRecordNb.setText(getString(R.string.record_nb, m_SeekBarRecordNb.getProgress() + 1));
		m_TextThreshold.setText(getString(R.string.threshold, GetThreshold()));
		m_TextTime.setText(getString(R.string.time, m_SeekBarTime.getProgress() + 1));
	}
}
