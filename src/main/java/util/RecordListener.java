/*
 * Receives recording progress as a duration with an amplitude, and a notice when recording stops.
 */
package util;

public interface RecordListener
{
	public void Update( long duration, double amplitude);
	public void OnStopRecording();
}
