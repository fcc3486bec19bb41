/*
 * Plays 16-bit PCM from a byte array, from a file, or from a file path, and plays raw resources
 * through MediaPlayer, starting each one on a background thread. The byte-array and file paths set
 * m_OnPlayFromByteArray. All three AudioTrack paths end in onMarkerReached, which pauses the
 * track, notifies the listener once and stops the 100 ms update loop. The resource path ends in
 * onCompletion instead. Both file methods create a Handler on the calling thread, so they need a
 * thread with a Looper. Only one listener and one track or player are held at a time, so each new
 * start replaces the previous references.
 */
package util;

import android.content.Context;
import android.content.res.Resources;
import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.SystemClock;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class PlaySound  implements AudioTrack.OnPlaybackPositionUpdateListener, MediaPlayer.OnCompletionListener
{
	private AudioTrack m_AudioTrack = null;
	private MediaPlayer m_MediaPlayer = null;
	/**
	 * True while a track started from a byte array or file is active. Clearing it in
	 * onMarkerReached also ends the file writer loop.
	 */
	private boolean m_OnPlayFromByteArray = false;
	private boolean m_OnPlayFromResource = false;
	private PlayListener m_PlayListener = null;
	private Handler m_Handler = null;
	/**
	 * Elapsed-realtime start point that m_Update measures from; reset to 0 on stop.
	 */
	private long m_BeginTimer = 0;
	
	/**
	 * Reposts itself every 100 ms on m_Handler until onMarkerReached removes it. For example, 2.3
	 * s after start it reports about 2300.
	 */
	private Runnable m_Update = new Runnable()
	{
		public void run()
		{
			long duration = SystemClock.elapsedRealtime() - m_BeginTimer;
			m_PlayListener.Update(  duration);
			m_Handler.postDelayed( m_Update, 100);
		}
	};
	
	/**
	 * Routes to whichever stop path matches the active source. The AudioTrack flag is checked
	 * first.
	 */
	public void Destroy()
	{
		Log.v( "MyDebug", "PlaySound-Destroy");
		if ( m_OnPlayFromByteArray) onMarkerReached( m_AudioTrack);
		else if ( m_OnPlayFromResource) StopPlayingFromResource();
	}
	
	public boolean IsPlaying()
	{
		return m_OnPlayFromByteArray || m_OnPlayFromResource;
	}
	
	/**
	 * The buffer equals the clip length, so one blocking write in MODE_STREAM holds the whole
	 * clip. m_Update is not posted here, so the listener only gets OnStopPlaying.
	 */
	public void StartPlayingFromByteArray( final byte[] sound, PlayListener playListener)
	{	
		m_PlayListener = playListener;
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{			
					int samplerate = RecordSound.SAMPLE_RATE_IN_HZ;
					m_AudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, samplerate, AudioFormat.CHANNEL_CONFIGURATION_MONO,
							AudioFormat.ENCODING_PCM_16BIT, sound.length, AudioTrack.MODE_STREAM);
					// The marker counts frames, and a mono 16-bit frame is 2 bytes, so 88200 bytes
					// gives a marker at 44100 frames.
					m_AudioTrack.setNotificationMarkerPosition( sound.length / 2);
					m_AudioTrack.setPlaybackPositionUpdateListener( PlaySound.this);
					// Set before play so that Destroy or StopPlaying issued during the write finds
					// the track.
					m_OnPlayFromByteArray = true;
						
					m_AudioTrack.play();
					m_AudioTrack.write( sound, 0, sound.length);
				}
				catch( Throwable e)
				{
					Log.v( "MyDebug", "StartPlaying: " + e.toString());
				}
			}
		}.start();
	}
	
	public void StartPlayingFromFile( final File file, PlayListener playListener, final int fromInPercent)
	{
		m_PlayListener = playListener;
		m_Handler = new Handler();
		new Thread()
		{
			@Override
			public void run()
			{
				try
				{			
					// Counts 16-bit samples. For a 200000-byte file and fromInPercent 25, this
					// gives 100000 samples, begin 25000, a 50000-byte skip, and a marker at 75000.
					int sizePcmInTwoByte = (int)file.length() / 2;
					DataInputStream dis = new DataInputStream( new BufferedInputStream( new FileInputStream(file)));		
					int samplerate = RecordSound.SAMPLE_RATE_IN_HZ;
					int channelConfig = AudioFormat.CHANNEL_CONFIGURATION_MONO;
					int audioEncoding = AudioFormat.ENCODING_PCM_16BIT;	
					// Using the minimum buffer makes each write block, so the loop below is paced
					// by playback.
					int bufferSizeMax = AudioTrack.getMinBufferSize( samplerate, channelConfig, audioEncoding);
					Log.v( "MyDebug", "StartPlayingFromFile-bufferSizeMax: " + bufferSizeMax);					
					int begin = sizePcmInTwoByte * fromInPercent / 100;
					Log.v( "MyDebug", "PlaySound-StartPlayingFromFile-begin:" + begin + " / " + sizePcmInTwoByte);
					m_AudioTrack = new AudioTrack( AudioManager.STREAM_MUSIC, samplerate, channelConfig, audioEncoding, bufferSizeMax, AudioTrack.MODE_STREAM);
					// The end is at the number of samples written, from begin to the end of the file.
					m_AudioTrack.setNotificationMarkerPosition( sizePcmInTwoByte - begin);
					m_AudioTrack.setPlaybackPositionUpdateListener( PlaySound.this);
					m_OnPlayFromByteArray = true;
					m_BeginTimer = SystemClock.elapsedRealtime();
					// m_Update runs on the handler's thread, not on this worker thread.
					m_Handler.postDelayed( m_Update, 100);
					m_AudioTrack.play();
						
					Log.v( "MyDebug", "StartPlayingFromFile-begin write-dis.available():" + dis.available());
					dis.skip( begin * 2);
					while ( dis.available() > 0)
					{
						// Lets StopPlaying, which clears the flag, end writing before the file is
						// done.
						if ( !m_OnPlayFromByteArray)
						{
							Log.v( "MyDebug", "StartPlayingFromFile-stop before end");
							break;
						}
				        short[] shortBuffer = new short[1];
				        shortBuffer[0] = dis.readShort();
				        m_AudioTrack.write( shortBuffer, 0, 1);
					}
					Log.v( "MyDebug", "StartPlayingFromFile-close stream");
					dis.close();
				}
				catch( Throwable e)
				{
					Log.v( "MyDebug", "StartPlayingFromFile: " + e.toString());
				}
			}
		}.start();
	}
	
	public void PlayAudioFileViaAudioTrack( final String filePath, PlayListener playListener)
	{
		m_PlayListener = playListener;
		m_Handler = new Handler();
		final Handler handler = m_Handler;
		new Thread(){
			@Override
			public void run(){
				try{
					if ( filePath != null){
						// Uses a fixed 44100 Hz stereo format, independent of
						// RecordSound.SAMPLE_RATE_IN_HZ.
						int intSize = AudioTrack.getMinBufferSize( 44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
						AudioFormat.ENCODING_PCM_16BIT);
						AudioTrack at = new AudioTrack( AudioManager.STREAM_MUSIC,44100, AudioFormat.CHANNEL_CONFIGURATION_STEREO, 
								AudioFormat.ENCODING_PCM_16BIT, intSize, AudioTrack.MODE_STREAM);
						m_BeginTimer = SystemClock.elapsedRealtime();
						m_Handler.postDelayed( m_Update, 100);
						File file = new File( filePath);
						// Streams the file in 512 KB chunks, stopping at the file's length or at
						// end of stream.
						byte[] bt = new byte[512*1024];	
						FileInputStream fis = null;
						try {
							fis = new FileInputStream(file);
						} catch (FileNotFoundException e) {
							e.printStackTrace();
							return;
						}
						int len = (int)file.length(); 
						at.play();
						int offset = 0;
						while( offset < len){
							int readLen = fis.read(bt,0,512*1024);
							if ( readLen == -1 ) {
								break;
		            		} 
							at.write( bt, 0, readLen);
							offset += readLen;
						}
						fis.close();
						// Stops and releases the track only after the last chunk has been written.
						at.stop();
						at.release();
					}
				}catch (IOException e){
					e.printStackTrace();
				}finally{
					// The end, or an error, stops the updates and tells the listener on the
					// handler's thread.
					handler.post( new Runnable(){
						public void run(){
							onMarkerReached( null);
						}
					});
				}
			}
		}.start();
	}
	
	/**
	 * Uses the same path as a natural end, so the listener is told exactly as if the marker had
	 * been reached.
	 */
	public void StopPlaying()
	{
		onMarkerReached( m_AudioTrack);
	}
	
	@Override
	public void onMarkerReached( AudioTrack audioTrack)
	{
		Log.v( "MyDebug", "PlaySound-onMarkerReached");
		try
		{
			// Clearing this first ends the file writer loop on its next sample.
			m_OnPlayFromByteArray = false;
			if ( audioTrack != null)
			{
				audioTrack.pause();
			}

			if ( m_PlayListener != null)
			{
				m_PlayListener.OnStopPlaying( this);
				// Clearing the listener after the callback keeps a later marker event, or a second
				// stop, from notifying it again.
				m_PlayListener = null;
			}
			
			if ( m_Handler != null)
			{
				m_Handler.removeCallbacks( m_Update);
				m_Handler = null;
			}
			m_BeginTimer = 0;
		}
		catch( Throwable e)
		{
			Log.v( "MyDebug", "onMarkerReached: " + e.toString());
		}
	}
	
    @Override
	public void onPeriodicNotification(AudioTrack arg0)
	{}
    
    /**
     * openRawResourceFd checks on the caller's thread that the resource exists. On
     * NotFoundException, Destroy runs with m_OnPlayFromResource already true and, if no track is
     * active, reaches onCompletion to notify the listener.
     */
    public void StartPlayingFromResource( final Context context, final int soundFromResource, PlayListener playListener)
    {
		m_PlayListener = playListener;
		m_OnPlayFromResource = true;
        try
        {
        	context.getResources().openRawResourceFd( soundFromResource);
        	new Thread()
        	{
        		@Override
        		public void run()
        		{ 
        			try
        			{
        				m_MediaPlayer = MediaPlayer.create( context, soundFromResource);
        				m_MediaPlayer.start();
                    	m_MediaPlayer.setOnCompletionListener( PlaySound.this);  
        			}
        			catch( Throwable e1)
        			{
        				Log.v( "MyDebug", "StartPlayingFromResource-Throwable: " + e1.toString());
        			}
        		}
        	}.start();
        }
        catch( Resources.NotFoundException e)
        {
        	Log.v( "MyDebug", "StartPlayingFromResource-Resources.NotFoundException: " + e.toString());
        	Destroy();
        }
    }
    
    /**
     * Releases the player and notifies the listener once, then clears it.
     */
    @Override
    public void onCompletion( MediaPlayer mp)
    {
		m_OnPlayFromResource = false;
		if ( mp != null)
		{
			mp.stop();
			mp.release();
		}

		if ( m_PlayListener != null)
		{
			m_PlayListener.OnStopPlaying( this);
			m_PlayListener = null;
		}
    }

    /**
     * Reuses onCompletion with the held player, so a manual stop releases it just as the natural
     * end does.
     */
    private void StopPlayingFromResource()
    {
    	onCompletion( m_MediaPlayer);
    }
}
