/*
 * Captures 16-bit mono PCM from the microphone at 8000 Hz through one shared RecordSound instance.
 * It can keep the bytes in memory, only measure loudness, or write samples to a file while
 * measuring. Each Start method stores the listener, then starts a background thread that opens an
 * AudioRecord, sets m_OnRecord and reads buffers until a time limit passes or m_OnRecord is
 * cleared. Meanwhile m_Update, posted on m_Handler, reports elapsed milliseconds and the latest
 * m_Decibels to the listener about every millisecond. StopRecording clears the flag, stops the
 * recorder, notifies the listener and resets the shared state, which ends both the read loop and
 * the update cycle.
 */
package util;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;
import android.os.Environment;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

public class RecordSound
{
	// 처음 두 번의 데시벨 측정값은 버리고 그 이후의 값을 사용한다.
	private static final int COMPUTE_DECIBEL_FROM_THRESHOLD = 2;
	public static final int SAMPLE_RATE_IN_HZ = 8000;
	public static final int CHANNEL_CONFIG = AudioFormat.CHANNEL_CONFIGURATION_MONO;
	public static final int AUDIO_FORMAT = AudioFormat.ENCODING_PCM_16BIT;

	/**
	 * Single shared instance; every Start method writes the same m_AudioRecord, m_RecordListener
	 * and timing fields, so a second Start call replaces those of the first.
	 */
	private static RecordSound RECORD_SOUND;

	private RecordListener m_RecordListener = null;
	private AudioRecord m_AudioRecord = null;
	private byte[] m_ByteArray = null;
	/**
	 * Counts ComputeDecibel calls since the last stop, up to COMPUTE_DECIBEL_FROM_THRESHOLD;
	 * StopRecording resets it so each session again discards its first readings.
	 */
	public int m_ComputeDecibelFromThreshold = 0;
	private boolean m_OnRecord = false;
	private long m_BeginTimer = 0;
	private double m_Decibels = 0;

	/**
	 * Created by the no-argument Handler constructor, so m_Update runs on the looper of the thread
	 * that first calls GetInstance.
	 */
	private Handler m_Handler = null;
	private Runnable m_Update = new Runnable()
	{
		public void run()
		{
			// 경과 시간과 현재 데시벨을 리스너에 알리고 다시 예약한다.
			m_RecordListener.Update( SystemClock.elapsedRealtime() - m_BeginTimer, m_Decibels );
			// Re-posts itself every millisecond, so the cycle keeps going until StopRecording
			// removes m_Update from m_Handler.
			m_Handler.postDelayed( m_Update, 1 );
		}
	};

	// 생성자
	private RecordSound()
	{
		m_Handler = new Handler();
	}

	public static RecordSound GetInstance()
	{
		// Lazily creates the instance on first use.
		if( RECORD_SOUND == null )
			RECORD_SOUND = new RecordSound();
		return RECORD_SOUND;
	}

	public byte[] GetSound()
	{
		// Only StartRecording fills this array, after its read loop ends; before that it holds
		// null or the previous session's bytes.
		return m_ByteArray;
	}

	public boolean IsRecording()
	{
		return m_OnRecord;
	}

	/*
	 * Start Recording
	 * RecordTime = value, It means constraint to record time( milliseconds ).
	 *				otherwise, It means unconstraint to record time.
	 */
	public void StartRecording( final int RecordTime, RecordListener _Listener )
	{
		m_RecordListener = _Listener;

		Thread recordThread = new Thread()
		{
			public void run()
			{
				try
				{
					final ByteArrayOutputStream Output = new ByteArrayOutputStream(); // Output Data

					// Set MinBufSize
					int bufferSize = AudioRecord.getMinBufferSize( SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT );

					// Make Buffer for AudioRecord.read
					byte[] inputBuffer = new byte[ bufferSize ];

					// Make AudioRecord
					m_AudioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize );
					m_AudioRecord.startRecording();
					// IsRecording reports true only from this point, after the recorder has
					// actually started.
					m_OnRecord = true;

					// Schedule Timer And Update
					m_BeginTimer = SystemClock.elapsedRealtime();
					m_Handler.postDelayed( m_Update, 1 );
					// StartRecording never computes a level, so the listener receives 0 decibels
					// throughout this mode.
					m_Decibels = 0;

					// Constraint Record
					if( 0 < RecordTime )
					{
						// End Time
						long endTime = SystemClock.elapsedRealtime() + RecordTime;

						// Till End Time, record
						while( endTime > SystemClock.elapsedRealtime() )
						{
							// Stop Record By StopRecording
							if( !m_OnRecord )
							{
								// Reached when another thread called StopRecording, which ends the
								// timed loop early.
								StopRecording();
								break;
							}

							// Reading Sound
							m_AudioRecord.read( inputBuffer, 0, bufferSize );
							Output.write( inputBuffer );
						}
					}
					// Unconstraint Record
					else
					{
						// Record Infinity
						while( m_OnRecord )
						{
							// Reading Sound
							m_AudioRecord.read( inputBuffer, 0, bufferSize );
							Output.write( inputBuffer );
						}
					}

					// 녹음 결과 저장
					m_ByteArray = Output.toByteArray();

					Output.close();

					// Timed sessions stop themselves here, which notifies the listener; untimed
					// sessions end only when something else calls StopRecording.
					if( 0 < RecordTime ) StopRecording();
				}
				catch( Throwable t )
				{
					// Any failure, including recorder setup, is only logged under this tag; the
					// listener is not told.
					Log.v( "MyDebug", "StartRecording: " + t.toString() );
				}
			}
		};

		recordThread.start();
	}

	// 데시벨 측정만하고 녹음하지 않는다.
	public void StartFakeRecordingToCheckDb( final int RecordTime, RecordListener _Listener )
	{
		m_RecordListener = _Listener;

		Thread recordThread = new Thread()
		{
			public void run()
			{
				try
				{
					// Set MinBufSize
					int bufferSize = AudioRecord.getMinBufferSize( SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT );

					// Make Buffer for AudioRecord.read
					short[] inputBuffer = new short[ bufferSize ];

					// Make AudioRecord
					m_AudioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize );
					m_AudioRecord.startRecording();
					m_OnRecord = true;

					// Schedule Timer And Update
					m_BeginTimer = SystemClock.elapsedRealtime();
					m_Handler.postDelayed( m_Update, 1 );

					// Constraint Record
					if( 0 < RecordTime )
					{
						// End Time
						long endTime = SystemClock.elapsedRealtime() + RecordTime;

						// Till End Time, record
						while( endTime > SystemClock.elapsedRealtime() )
						{
							// Stop Record By StopRecording
							if( !m_OnRecord )
							{
								StopRecording();
								break;
							}

							// Reading Sound
							m_AudioRecord.read( inputBuffer, 0, bufferSize );
							// Each buffer overwrites m_Decibels, so m_Update always reports the
							// level of the most recent read.
							m_Decibels = ComputeDecibel( inputBuffer );
						}
						// One more reading from the last buffer after the time limit, before the
						// session is stopped.
						m_Decibels = ComputeDecibel( inputBuffer );
					}
					// Unconstraint Record
					else
					{
						// Record Infinity
						while( m_OnRecord )
						{
							// Reading Sound
							m_AudioRecord.read( inputBuffer, 0, bufferSize );
							m_Decibels = ComputeDecibel( inputBuffer );
						}
					}

					if( 0 < RecordTime ) StopRecording();
				}
				catch( Throwable t )
				{
					Log.v( "MyDebug", "StartFakeRecordingToCheckDb: " + t.toString() );
				}
			}
		};

		recordThread.start();
	}

	// 녹음 하면서 데시벨도 측정한다
	public void StartRecordingAndCheckDb( final int RecordTime, final String Directory, final String FileName, RecordListener _Listener )
	{
		m_RecordListener = _Listener;

		Thread recordThread = new Thread()
		{
			public void run()
			{
				try
				{
					// 녹음 결과를 저장할 파일을 준비한다.
					String sdcard = Environment.getExternalStorageDirectory().getAbsolutePath() + "/" + Directory;
					File directoryFile = new File( sdcard );

					if( !directoryFile.exists() )
						directoryFile.mkdir();

					// FileName is appended to the directory path with no separator, so Directory
					// "rec" and FileName "/a.pcm" give ".../rec/a.pcm".
					File file = new File( sdcard + FileName );
					// An existing file of that name is deleted, so each session starts from an
					// empty file.
					if( file.exists() )
						file.delete();

					file.createNewFile();

					// 녹음 결과를 저장할 파일에 대한 stream을 설정한다.
					OutputStream outputStream = new FileOutputStream( file );
					// writeShort writes each sample big-endian with no header, so the file is raw
					// 8000 Hz mono 16-bit PCM.
					DataOutputStream dataOutputStream = new DataOutputStream( outputStream );

					int iRead = 0;

					// Set MinBufSize
					int bufferSize = AudioRecord.getMinBufferSize( SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT );

					// Make Buffer for AudioRecord.read
					short[] inputBuffer = new short[ bufferSize ];

					// Make AudioRecord
					m_AudioRecord = new AudioRecord( MediaRecorder.AudioSource.MIC, SAMPLE_RATE_IN_HZ, CHANNEL_CONFIG, AUDIO_FORMAT, bufferSize );
					m_AudioRecord.startRecording();
					m_OnRecord = true;

					// Schedule Timer And Update
					m_BeginTimer = SystemClock.elapsedRealtime();
					m_Handler.postDelayed( m_Update, 1 );

					// Constraint Record
					if( 0 < RecordTime )
					{
						// End Time
						long endTime = SystemClock.elapsedRealtime() + RecordTime;

						// Till End Time, record
						while( endTime > SystemClock.elapsedRealtime() )
						{
							// Stop Record By StopRecording
							if( !m_OnRecord )
							{
								StopRecording();
								break;
							}

							// Reading Sound
							iRead = m_AudioRecord.read( inputBuffer, 0, bufferSize );

							m_Decibels = ComputeDecibel( inputBuffer );

							// 읽은 샘플을 short 단위로 파일에 저장한다.
							for( int i = 0; i < iRead; ++i )
								dataOutputStream.writeShort( inputBuffer[ i ] );
						}

						// Sends a final update with the full RecordTime as elapsed time, and a
						// level recomputed from the last buffer.
						if( null != m_RecordListener )
							m_RecordListener.Update( RecordTime, ComputeDecibel( inputBuffer ) );
						// After this call m_OnRecord is false, so the untimed loop below is
						// skipped.
						if( 0 < RecordTime ) StopRecording();
						outputStream.close();
					}

					// Record Infinity
					while( m_OnRecord )
					{
						// Reading Sound
						iRead = m_AudioRecord.read( inputBuffer, 0, bufferSize );

						m_Decibels = ComputeDecibel( inputBuffer );

						// 읽은 샘플을 short 단위로 파일에 저장한다.
						for( int i = 0; i < iRead; ++i )
							dataOutputStream.writeShort( inputBuffer[ i ] );
					}
					outputStream.close();
				}
				catch( Throwable t )
				{
					Log.v( "MyDebug", "StartRecordingAndCheckDb: " + t.toString() );
				}
			}
		};

		recordThread.start();
	}

	// Stop Recording
	public void StopRecording()
	{
		if( m_OnRecord )
		{
			try
			{
				m_OnRecord = false;

				m_AudioRecord.stop();
				m_AudioRecord.release();

				m_AudioRecord = null;

				// 리스너에 중지를 알린다.
				m_RecordListener.OnStopRecording();
				m_RecordListener = null; // nullify record listener

				// 모든 값을 초기화한다.
				m_ComputeDecibelFromThreshold = 0;
				m_BeginTimer = 0;
				m_Decibels = 0;

				if( null != m_Handler )
					m_Handler.removeCallbacks( m_Update );
			}
			catch( Throwable t )
			{
				Log.v( "MyDebug", "StopRecording: " + t.toString() );
			}
		}
	}

	// 데시벨을 구하는 함수
	public final double ComputeDecibel( short[] readBuffer )
	{
		// 처음 두 번의 호출은 -100을 반환하고 건너뛴다.
		if( m_ComputeDecibelFromThreshold < COMPUTE_DECIBEL_FROM_THRESHOLD )
		{
			++m_ComputeDecibelFromThreshold;
			// The caller stores -100 as the level for these early buffers.
			return -100;
		}

		long sum = 0;
		long squareSum = 0;
		for( short sample : readBuffer )
		{
			sum += sample;
			// Each product is at most 32768 squared, which is 2^30 and fits in an int before it is
			// added to the long sum.
			squareSum += sample * sample;
		}
		// 분산을 16비트 최대 진폭의 제곱(2^30)으로 정규화한다.
		final double amplitude = squareSum - ( (double) sum * sum ) / readBuffer.length;
		// Example: samples alternating +16384 and -16384 give sum 0 and mean power 2^28; divided
		// by 2^30 that is 0.25, so the result is 10 times log10 0.25 plus 0.6, about -5.42. An
		// all-zero buffer gives log10 of 0, which is negative infinity.
		return 10 * Math.log10( amplitude / readBuffer.length / ( 32768.0 * 32768.0 ) ) + .6f;
	}
}
