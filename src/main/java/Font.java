/*
 * Plays numbered sound resources from a polling loop. Callers post an index with request, and run,
 * executing on its own thread, picks up pendingIndex. It stops the current Player and waits until
 * more than delayTimeFinish ms have passed since the last stop. It then loads resource "/<index>"
 * as MIDI or WAV according to kinds and starts it. All state is shared through static fields, and
 * while GameCanvas.screenId is 32 only sound 5 may play.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class Font implements Runnable
	{
	
	static final int MIDI = 0,
			WAV = 1,
			INVALID_SOUND = -1;
	
	/**
	 * Indexed by sound number: 0-11 are MIDI, 12-15 WAV, and 16-35 INVALID_SOUND, which request
	 * ignores.
	 */
	public static final int[] kinds = {
			MIDI,
			MIDI,
			MIDI, 
			MIDI, 
			MIDI, 
			MIDI, 
			MIDI, 
			MIDI,
			MIDI, 
			MIDI, 
			MIDI, 
			MIDI, 
			WAV, 
			WAV, 
			WAV, 
			WAV, 
					INVALID_SOUND,
					 INVALID_SOUND, 
					 INVALID_SOUND, 
					 INVALID_SOUND, 
					 INVALID_SOUND, 
				 INVALID_SOUND, 
				 INVALID_SOUND, 
				 INVALID_SOUND,
				 INVALID_SOUND, 
				 INVALID_SOUND, 
				 INVALID_SOUND, 
				 INVALID_SOUND, 
					INVALID_SOUND, 
				 INVALID_SOUND, INVALID_SOUND,
				INVALID_SOUND, 
				INVALID_SOUND, 
				INVALID_SOUND, 
				INVALID_SOUND, 
				INVALID_SOUND, };
	
	static
	{
		int[] channels = {0, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
		int[] freqs = {0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
	}
	
	//--------
	public static boolean looping = false;
	/**
	 * -1 means nothing is waiting; a newer request overwrites an older one that has not yet been
	 * started.
	 */
	public static volatile int pendingIndex = -1;
	public static volatile int currentIndex = -1;
	
	public static Player player;
	
	//--------------
	public static long lastChange = System.currentTimeMillis();
	//time (ms) to wait after stopping the previous sound before playing the next one
	public static long delayTimeFinish = 400;
	
	/**
	 * An index outside kinds throws inside the try and is silently ignored.
	 */
	public static synchronized void request(int soundIndex)
		{
			try
			{ 
				if (kinds[soundIndex] == INVALID_SOUND)
					return;
				
				pendingIndex = soundIndex;
			}
			catch (Exception e)
			{
			}
		}
	
	public static void stopPlayer() 
		{
			try 
			{
				// Returns early when nothing is current, so lastChange is not refreshed and the
				// delay is not restarted.
				if (currentIndex == -1) return;
				currentIndex = -1;
				
				if (player == null) return;
				
			    try
				{
					if (player.getState() == Player.STARTED)
						player.stop();
				}
				catch (Exception e) {}
				
				try
				{
					if (player.getState() == Player.REALIZED)
						player.deallocate();
				}
				catch (Exception e) {}
				
				try
				{	
					player.close();
				}
				catch (Exception e) {}
				
			}
			catch (Exception e) 
			{
				player = null;
			}
			// Marks the start of the gap that run waits out before starting the next sound.
			lastChange = System.currentTimeMillis();
		}
	
	
	public void run()
		{
			looping = true;
			while (looping != false)
			{
				
				// on screen 32 only sound 5 may play
				if((pendingIndex != 5) &&
						(GameCanvas.screenId == 32))
				{
					// Clearing pendingIndex drops the request rather than deferring it; a sound 5
					// already playing goes on.
					if (currentIndex != 5)
						stopPlayer();
					pendingIndex = -1;
				}

				try
				{
					if ( pendingIndex != -1 )
					{
						stopPlayer();
						// With delayTimeFinish 400, a request made 100 ms after a stop stays
						// pending across passes until more than 400 ms have elapsed.
						if ( System.currentTimeMillis() - lastChange > delayTimeFinish
								&& (GameCanvas.screenId != 32 || pendingIndex == 5) )
						{
							// The request being started is kept apart, so one posted meanwhile
							// stays pending.
							int index = pendingIndex;
							try
							{
								if ( index < 0 || kinds[index] == INVALID_SOUND )
									return;
								
								// Resources are named by bare index; sound 3 loads "/3".
								InputStream is = Font.class.getResourceAsStream("/" + index );
								
								switch (kinds[index]) 
								{
									case MIDI:
										player = Manager.createPlayer(is, "audio/midi");
										break;
									case WAV:
										player = Manager.createPlayer(is, "audio/x-wav");
										break;
									default: 
										break;
								}
								try { Thread.sleep(10); } catch (final Exception e) {}
								
							}
							catch (Exception e)
							{
							}
							// Set even when player creation threw, so the next stopPlayer does not
							// return early.
							currentIndex = index;
							
							
							if (player != null )
							{
								try {
									// Realize, prefetch and start run in order with short sleeps;
									// a failure leaves the sound silent but keeps the loop
									// running.
									player.realize();
									try { Thread.sleep(10); } catch (final Exception e) {}
									player.prefetch();
									try { Thread.sleep(10); } catch (final Exception e) {}
									player.start();
								} catch (Exception e) {}
							}						
							
							synchronized (Font.class)
							{
								if (pendingIndex == index)
									pendingIndex = -1;
							}
						}	
					}
					
					else
					{
						// Nothing is pending, so the thread yields and keeps polling.
						Thread.yield();
					}
				}
				catch(Exception e)
				{
				}
			}
	    }
		
		/**
		 * True only while the most recently created player reports STARTED.
		 */
		public static boolean isPlaying()
		{
			if (player != null && player.getState() == Player.STARTED)
				return true;
			
			return false;
		}
	}
