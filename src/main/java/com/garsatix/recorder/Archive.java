/*
 * Lists the recordings found in a folder on external storage, newest first, and lets the user
 * select one, play it from a chosen seek position, rename its session or delete it.
 * CreateAdapterList reads and sorts the file names, wraps them in Record_Item objects and selects
 * the first row through onItemClick, which derives the duration from the file size and rewinds the
 * position. PlaySound reports progress through Update and the end of playback through
 * OnStopPlaying. m_FromInPercent and m_TimeFromInMs hold the seek start for both. An m_ItemClicked
 * of -1 means nothing is selected, and the buttons then do nothing.
 */
package com.garsatix.recorder;

import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Environment;
import android.text.InputFilter;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;

import com.flurry.android.FlurryAgent;

import java.io.File;
import java.util.Arrays;
import java.util.Calendar;
import java.util.Comparator;
import java.util.TimeZone;

import util.FileStorage;
import util.PlayListener;
import util.PlaySound;

public class Archive extends AppCompatActivity
implements AdapterView.OnItemClickListener, PlayListener, View.OnClickListener, SeekBar.OnSeekBarChangeListener {
	private ArchiveAdapter m_Adapter;
	/**
	 * Built in the same sorted order as the adapter's strings, so a list position indexes its
	 * record directly.
	 */
	private Record_Item[] m_ListRecord;
	private ListView m_ListView;
	private TextView m_PlayLen, m_PlayZero;
	/**
	 * m_FromInPercent is the seek start as 0 to 100, passed to the player and added to the
	 * progress in Update.
	 */
	private int m_ItemClicked, m_FromInPercent;
	/**
	 * m_TimeFromInMs is the same start in milliseconds, added to the elapsed time the player
	 * reports.
	 */
	private long m_DurationInMs, m_TimeFromInMs;
	private SeekBar m_SeekBarTimer;
	private PlaySound m_PlaySound;
	private File m_FileToPlay;
	/**
	 * Set just before a stop this activity requests, so OnStopPlaying leaves the progress where it
	 * is rather than jumping to the end.
	 */
	private boolean m_StopManually;

	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.archive);
		m_Adapter = null;
		m_ListRecord = null;
		m_ListView = null;
		m_ItemClicked = 0;
		m_DurationInMs = 0;
		m_SeekBarTimer = null;
		m_FromInPercent = 0;
		m_FileToPlay = null;
		m_PlaySound = new PlaySound();
		m_TimeFromInMs = 0;
		m_StopManually = false;

		m_PlayZero = findViewById(R.id.play_zero);
		m_PlayZero.setText("0.00");
		Main.FONT.SetFont(m_PlayZero);
		m_PlayLen = findViewById(R.id.play_len);
		Main.FONT.SetFont(m_PlayLen);

		findViewById(R.id.archive_play).setOnClickListener(this);
		findViewById(R.id.archive_rename).setOnClickListener(this);
		findViewById(R.id.archive_delete).setOnClickListener(this);

		m_SeekBarTimer = findViewById(R.id.seek_bar_timer);
		m_SeekBarTimer.setOnSeekBarChangeListener(this);
		m_ListView = findViewById(R.id.list);
		m_ListView.setOnItemClickListener(this);

		// get list of file
		CreateAdapterList();
		// The info popup is shown each time the screen is created and is closed with its OK
		// button.
		showDialog(0);
	}
	
	@Override
	public void onResume() {
		super.onResume();
	}
	
	@Override
	public void onPause() {
		super.onPause();
	}
	
	@Override
	public void onStop() {
		super.onStop();
		
		// stop manually
		StopManually();
	}
	
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
		// stop manually
		StopManually();
		
		m_Adapter.SetItemClicked(position);
		m_ItemClicked = position;

		// get file to play
		String FileName = m_ListRecord[position].GetFileName();
		String URLSdCard = Environment.getExternalStorageDirectory().getAbsolutePath() +
						   "/.NightSoundRecorder/";
		m_FileToPlay = new File(URLSdCard + FileName);
		
		// display time
		long lengthInByte = m_FileToPlay.length();
		// The file size is divided by 16000 bytes per second (8000 Hz, 2 bytes a sample) before
		// multiplying, so the duration drops partial seconds. For example, 100000 bytes gives 6 s,
		// so 6000 ms.
		long lengthInMs = lengthInByte / 16000 * 1000;
		m_DurationInMs = lengthInMs;
		long min, sec;
		// For example, 1,000,000 bytes gives 62 s, so 62000 ms, which is shown as min 1 and sec 2,
		// "01.02".
		min = (lengthInMs / 1000) / 60;
		sec = (lengthInMs / 1000) % 60;
		String dateZero = String.format("%02d", min) + "." + String.format("%02d", sec);
		m_PlayLen.setText(dateZero);
		// Selecting a recording rewinds the seek start, so the next play begins at zero.
		m_PlayZero.setText("0.00");
		m_SeekBarTimer.setProgress(0);
		m_TimeFromInMs = 0;
		m_FromInPercent = 0;
	}

	public void onClick(View v) {
		// -1 is set when the list is empty, so this guard keeps the buttons from indexing
		// m_ListRecord or playing a null file.
		if (m_ItemClicked == -1) {
			return;
		}
		
		switch(v.getId()) {
		case R.id.archive_play:
			// The play button toggles: it starts from the seek start, or else stops and rewinds to
			// zero.
			if (m_PlaySound.IsPlaying() == false) {
				m_PlaySound.StartPlayingFromFile(m_FileToPlay, this, m_FromInPercent);
				FlurryAgent.logEvent("04_ARCHIVE_PLAY");
			} else {
				StopManually();
				m_FromInPercent = 0;
				m_SeekBarTimer.setProgress(0);
				m_PlayZero.setText("0.00");
				m_TimeFromInMs = 0;
			}
			break;
		case R.id.archive_rename:
			showDialog(1);
			FlurryAgent.logEvent("04_ARCHIVE_EDIT");
			break;
		case R.id.archive_delete:
			// stop manually
			StopManually();
			
			FlurryAgent.logEvent("04_ARCHIVE_DELETE");
			// The list is rebuilt after the delete, which either selects the new first row or sets
			// -1 when no recording is left.
			FileStorage.GetInstance().Delete(".NightSoundRecorder/",
											 m_ListRecord[m_ItemClicked].GetFileName());
			CreateAdapterList();
			break;
		}
	}

	@Override
	public void OnStopPlaying(PlaySound p) {
		// Only a natural end moves the bar to 100 and shows the full duration. A manual stop keeps
		// the position it reached.
		if (m_StopManually == false) {
			m_SeekBarTimer.setProgress(100);
			m_PlayZero.setText(GetDateFormattedFromMs(m_DurationInMs));
		}
		ToggleButton buttonPlay = findViewById(R.id.archive_play);
		buttonPlay.setChecked(false);
		// Cleared so the next natural end is treated as one.
		m_StopManually = false;
	}

	@Override
	public void Update(long timeInMs) {
		// Durations under 16000 bytes round to 0, so this check also prevents a division by zero.
		if (m_DurationInMs != 0){
			// timeInMs counts from the start of playback, so the offset percent is added. For
			// example, a start of 50 with 6000 of 60000 ms elapsed gives 50 + 10 = 60.
			m_SeekBarTimer.setProgress(m_FromInPercent+(int)((timeInMs * 100)/m_DurationInMs));
			timeInMs += m_TimeFromInMs;
			// Offset plus elapsed time can pass the end, so both the bar and the clock are
			// clamped.
			if (timeInMs > m_DurationInMs) {
				m_SeekBarTimer.setProgress(100);
				timeInMs = m_DurationInMs;
			}
			long sec = timeInMs / 1000;
			long min = sec / 60;
			sec = sec % 60;
			String dateZero = String.format("%02d", min) + "." + String.format("%02d", sec);
			m_PlayZero.setText(dateZero);
		}
	}
	
	@Override
	public void onStartTrackingTouch(SeekBar seekBar) {
		// stop manually
		StopManually();
	}
	
	@Override
	public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
	}

	@Override
	public void onStopTrackingTouch(SeekBar seekBar) {
		 m_FromInPercent = seekBar.getProgress();
		 // For example, progress 25 on a duration of 62000 ms gives 15500 ms, shown as "0.15".
		 m_TimeFromInMs = (m_DurationInMs * m_FromInPercent) / 100;
		 m_PlayZero.setText(GetDateFormattedFromMs(m_TimeFromInMs));
	}
	
	public void onDestroy() {
		super.onDestroy();
		m_ListRecord = null;
		m_ListView = null;
		m_PlayZero = null;
		m_PlayLen = null;
		m_ItemClicked = -1;
		m_DurationInMs = 0;
		m_SeekBarTimer = null;
		m_FromInPercent = 0;
		m_FileToPlay = null;
		m_TimeFromInMs = 0;
		m_StopManually = false;
		// stop manually
		StopManually();
		// The player is released only after any playback has been stopped. Nulling it makes later
		// StopManually calls skip it.
		m_PlaySound.Destroy();
		m_PlaySound = null;
	}
	
	private String GetDateFormattedFromMs(long timeInMs) {
		// UTC so the local offset does not shift the minutes of a duration
		Calendar date = Calendar.getInstance(TimeZone.getTimeZone("UTC"));
		date.setTimeInMillis(timeInMs);
		// Calendar.MINUTE wraps at 60, so an hour or more shows only the minutes past the hour.
		// Unlike elsewhere, the minutes are not zero-padded here.
		return String.valueOf(date.get(Calendar.MINUTE)) + "." + String.format("%02d", date.get(Calendar.SECOND));
	}
	
	private void CreateAdapterList() {
		// check SDCard mounted
		String[] listFileName = null;
		if (FileStorage.GetInstance().GetSdCardMounted() == true) {
			listFileName = FileStorage.GetInstance().ListFileName(".NightSoundRecorder/");
		} else {
			// With no card mounted, listFileName stays null and the empty-list branch below runs.
			Toast.makeText(this, getResources().getString(R.string.sd_card_not_mounted), Toast.LENGTH_SHORT).show();
		}
		
		// create array of string
		m_ListRecord = null;
		if ((listFileName != null) && (listFileName.length > 0)) {
			// sort by date and hour, newest first
			Arrays.sort(listFileName, new Comparator<String>()
		            {
		                public int compare(String p_Str1, String p_Str2)
		                {
		                	// The arguments are swapped so that the larger date-and-hour text
		                	// sorts first. The comparison ignores case and works character by
		                	// character on the strings Record_Item formats.
		                	return (Record_Item.FormatItemDate(p_Str2) + Record_Item.FormatItemHour(p_Str2)).compareToIgnoreCase(Record_Item.FormatItemDate(p_Str1) + Record_Item.FormatItemHour(p_Str1));
		                }
		            });
			m_ListRecord = new Record_Item[listFileName.length];
			String[] stringItems = new String[listFileName.length];
			for (int iterList = 0;iterList < listFileName.length;iterList ++) {
				m_ListRecord[iterList] = new Record_Item(listFileName[iterList]);
				stringItems[iterList] = m_ListRecord[iterList].GetFormattedName();
			}

			m_Adapter = new ArchiveAdapter(stringItems, this);
			m_ListView.setAdapter(m_Adapter);
			// Selects the first row, which loads its file and duration.
			onItemClick(m_ListView, null, 0, 0);
		} else {
			ArrayAdapter<String> emptyAdapter = new ArrayAdapter<String>(this, R.layout.list_item, new String[]{});
			// The empty adapter replaces any earlier one, so a deleted last item disappears from
			// view.
			m_ListView.setAdapter(emptyAdapter);
			m_ItemClicked = -1;
		}		
	}
	
	private void StopManually() {
		// handle case of press back or home during while playing sound
		if (m_PlaySound != null && m_PlaySound.IsPlaying() == true) {
			m_StopManually = true;
			// The flag is set before stopping, so the OnStopPlaying callback sees it.
			m_PlaySound.StopPlaying();
		}
	}
	
	
	@Override
	public Dialog onCreateDialog(int id) {
	    Dialog dialog = null;
	    AlertDialog.Builder builder;
	    
	    switch(id) {
	    case 0:
	    	builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.popup_archive))
	    	.setCancelable(true)
	    	.setNeutralButton("OK", new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// removeDialog discards the dialog, so the next showDialog builds it again
					// through onCreateDialog.
					removeDialog(0);
				}
			});
	    	dialog = builder.create();
	        break;
	    case 1:
	    	// show dialog to user an edit box
	    	final EditText input = new EditText(this);
	    	// Session names typed in the box are limited to 32 characters.
	    	final int lengthMax = 32;
	        input.setFilters(new InputFilter[] {new InputFilter.LengthFilter(lengthMax)});
	    	String s_cancel = getString(R.string.popup_rename_cancel);
	    	String s_ok = "OK";
	    	builder = new AlertDialog.Builder(this);
	    	builder.setMessage(getString(R.string.popup_rename))
	    	.setCancelable(true)
	    	.setView(input)
	    	.setNegativeButton(s_cancel, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					removeDialog(1);
				}
			})
			.setPositiveButton(s_ok, new DialogInterface.OnClickListener() {
				
				@Override
				public void onClick(DialogInterface dialog, int which) {
					// Once the session is set, the list is rebuilt from storage so the new name
					// shows, and the first row is selected again.
					m_ListRecord[m_ItemClicked].SetSession(input.getText().toString());
					CreateAdapterList();
					removeDialog(1);
				}
			});
	    	dialog = builder.create();
	        break; 
	    default:
	        dialog = null;	        
	    }
	    
	    return dialog;
	}
}
