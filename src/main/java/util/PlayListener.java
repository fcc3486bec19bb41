/*
 * Receives elapsed playback milliseconds periodically, and the player itself when playback stops.
 */
package util;

public interface PlayListener
{
	public void Update( long duration);
	public void OnStopPlaying( PlaySound playSound);
}
