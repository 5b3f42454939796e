/*
 * Plays background music on a worker thread. Callers post a track number with requestTrack. The
 * run loop stops any current player and waits until more than minIntervalMillis have passed since
 * the last stop. It then loads resource "/<track>" as MIDI or AMR, then realizes, prefetches and
 * starts it. All state is static and shared, so requests only take effect once an instance is
 * running on a thread.
 */
import java.io.InputStream;

import javax.microedition.media.Manager;
import javax.microedition.media.Player;

public final class MusicPlayer implements Runnable {
	/**
	 * Indexed by track number; the value chooses the MIME type used in run.
	 */
	public static final int[] playerTypes;
	public static boolean running;
	/**
	 * Track requested but not yet started, or -1 when none is waiting; set by requestTrack and
	 * cleared by run.
	 */
	public static volatile int pendingTrack;
	/**
	 * Track last started by run, or -1; stopPlayer only tears down player while this is set.
	 */
	public static volatile int currentTrack;
	public static Player player;
	/**
	 * Updated only when stopPlayer actually releases a track, so run's delay counts from the last
	 * real stop.
	 */
	public static long lastActionTime;
	public static long minIntervalMillis;

	static {
		// Per-track player type: 0 = MIDI, 1 = AMR, -1 = no track
		playerTypes = new int[]{0, 0, 1, 1, 1, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 1, 1, 1, 0, 0, 0, 0, 1, 1, 1, 1,
				1, 1, 0, -1, -1, -1, -1, -1, -1, -1};
		// Per-track tables that are built but never read
		int[] encodingTypes = new int[]{0, 1, 2, 2, 2, 1, 1, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2,
				2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2, 2};
		int[] trackSettings = new int[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
				0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
		running = false;
		pendingTrack = -1;
		currentTrack = -1;
		lastActionTime = System.currentTimeMillis();
		minIntervalMillis = 200L;
	}

	/**
	 * Only records the request; a -1 type or an out-of-range index, which throws and is caught,
	 * leaves pendingTrack unchanged.
	 */
	public static synchronized void requestTrack(int track) {
		try {
			if (playerTypes[track] == -1) {
				return;
			}
			pendingTrack = track;
			return;
		} catch (Exception ex) {
			return;
		}
	}

	public static void stopPlayer() {
		try {
			if (currentTrack == -1) {
				return;
			}
			// Cleared first, so repeated calls while run waits out the interval return at the
			// check above.
			currentTrack = -1;
			if (player == null) {
				return;
			}
			if (player != null) {
				try {
					// 400 = Player.STARTED
					if (player.getState() == Player.STARTED)
						player.stop();
				} catch (Exception exc) {
				}
				try {
					// 300 = Player.PREFETCHED
					if (player.getState() == Player.PREFETCHED) {
						player.deallocate();
					}
				} catch (Exception exc) {
				}
				try {
					player.close();
				} catch (Exception exc) {
				}
			}
		} catch (Exception exc) {
			player = null;
		}
		lastActionTime = System.currentTimeMillis();
	}

	public final void run() {
		running = true;
		while (running) {
			// While GameCanvas.screenId is 32, only track 9 may keep playing; any other current
			// or pending track is stopped and discarded.
			if (pendingTrack != 9 && GameCanvas.screenId == 32) {
				if (currentTrack != 9)
					stopPlayer();
				pendingTrack = -1;
			}
			try {
				if (pendingTrack != -1) {
					long currentTime;
					stopPlayer();
					// Example: a stop at 1000 ms makes later passes spin until 1201, where 201
					// exceeds 200.
					if ((currentTime = System.currentTimeMillis())
							- lastActionTime > minIntervalMillis) {
						if (GameCanvas.screenId != 32
								|| pendingTrack == 9) {
							// The track being started is kept apart, so a request posted meanwhile
							// stays pending.
							int track = pendingTrack;
							try {
								if (track < 0) {
									return;
								}
								if (playerTypes[track] == -1) {
									return;
								}
								// Track 17, for example, loads resource "/17" as AMR because
								// playerTypes[17] is 1.
								InputStream inputStream = "".getClass().getResourceAsStream(
										new StringBuffer().append("/")
												.append(track).toString());
								switch (playerTypes[track]) {
									case 0 : {
										player = Manager.createPlayer(inputStream, "audio/midi");
									}
										break;
									case 1 : {
										player = Manager.createPlayer(inputStream, "audio/amr");
									}
										break;
								}
								try {
									Thread.sleep(10L);
								} catch (Exception ignore) {
								}
							} catch (Exception exc) {
							}
							// Set even if creating the player threw, so stopPlayer will still try
							// to release player later.
							currentTrack = track;
							if (player != null) {
								try {
									player.realize();
									try {
										Thread.sleep(10L);
									} catch (Exception exc) {
									}
									player.prefetch();
									try {
										Thread.sleep(10L);
									} catch (Exception exc) {
									}
									player.start();
								} catch (Exception exc) {
								}
							}
							currentTime = System.currentTimeMillis();
							synchronized (MusicPlayer.class) {
								if (pendingTrack == track) {
									pendingTrack = -1;
								}
							}
						}
					}
				} else {
					// Yields rather than sleeping, so requests are picked up on the next pass.
					Thread.yield();
				}
			} catch (Exception exc) {
			}
		}
	}

	/**
	 * 400 is Player.STARTED, as noted in stopPlayer.
	 */
	public static boolean isPlaying() {
		if (player != null && player.getState() == Player.STARTED) {
			return true;
		}
		return false;
	}
}
