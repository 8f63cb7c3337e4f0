/*
 * Plays game sounds on one audio channel from a background thread. The public calls play,
 * deferSound, stopSound, stopAll, pause and resume only append int-array events {opcode, sound id,
 * loop count} to a queue under the eventQueues lock and then notify. Each pass, run drains that
 * queue, settles priority and state, and then creates, starts or releases a single Player after
 * leaving the lock. initialize must run first: it loads sound bytes through SoundLoader and starts
 * the thread. Vibration and sound-mode settings live in static fields and are written to a data
 * stream by save.
 */
import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.Vector;

import javax.microedition.lcdui.Display;
import javax.microedition.media.Manager;
import javax.microedition.media.Player;
import javax.microedition.media.control.VolumeControl;

public final class SoundEngine implements Controller, Runnable
{
		/**
		 * Non-null while the engine runs; run loops until shutdown clears it, and pause and resume
		 * do nothing without it.
		 */
		static private SoundEngine instance;

		/**
		 * One queue per channel, indexed by the stream column of soundTable; every row has stream
		 * 0, so only queue 0 exists. The array object itself is the lock and the wait/notify
		 * monitor.
		 */
		static private Vector eventQueues[] = new Vector[1];
		/**
		 * Deferred play events wait here until the channel has no player.
		 */
		static private Vector deferredEvents[] = new Vector[1];

		/**
		 * Volume per sound id, passed to VolumeControl.setLevel; there is one entry for each
		 * soundTable row.
		 */
		static private final int[] volumeLevels =  // preamp
		{
				20, 20, 20, 20, 20, 20, 20, 20,
				20, 20, 20, 20, 20, 25, 25, 20
		};

		/**
		 * The Player for each channel, used only by the run thread.
		 */
		static private Player players[] = new Player[1];

		static private boolean paused;

		/**
		 * State of the sound on each channel; an id and priority of -1 mean none, so any play
		 * passes the priority check in run.
		 */
		static private int currentSoundId[]= new int[1];
		static private int currentSoundPriority[] = new int[1];
		static private int currentLoopCount[] = new int[1];

		static private boolean vibrationEnabled;

		/**
		 * 0 means sound off; cycleMode steps it 0, 1, 0.
		 */
		static private int playLevel;
		/**
		 * Level that restoreMode brings back after suspend.
		 */
		static private int savedLevel;

		static private final String[] mimeTypes = { "audio/midi", "audio/amr", "audio/X-wav" };

		static private final int AUDIO_MIDI = 0;
		static private final int AUDIO_WAVE = 2;

		/**
		 * Ids that restart even when they are already the current sound.
		 */
		static private final int SND_401_2_TakeShenil = 7;
		static private final int SND_525_2_TakeHuckebein = 8;
		static private final int SND_248_4_TakeGeneralCrNoArch = 9;
		static private final int SND_248_2_TakeGeneralCrCanArch= 10; 

		/**
		 * Rows are indexed by sound id; a resource id of -1 means no data is loaded for that row.
		 */
		static private final int[][] soundTable =
				{
						// { MidLet ID, MIME type, priority, hot, loop, stream }

						{ 347, AUDIO_WAVE, 4, 1, 0, 0 }, // 0
						{ -1, AUDIO_WAVE, 4, 0, 0, 0 }, // 1
						{ -1, AUDIO_WAVE, 4, 0, 0, 0 }, // 2
						{ 348, AUDIO_WAVE, 4, 0, 0, 0 }, // 3
						{ 349, AUDIO_WAVE, 4, 0, 0, 0 }, // 4
						{ 350, AUDIO_WAVE, 4, 0, 0, 0 }, // 5
						{ 351, AUDIO_WAVE, 4, 1, 0, 0 }, // 6
						{ -1, AUDIO_WAVE, 0, 0, 0, 0 }, // 7
						{ -1, AUDIO_WAVE, 0, 0, 1, 0 }, // 8
						{ -1, AUDIO_WAVE, 0, 0, 1, 0 }, // 9
						{ -1, AUDIO_WAVE, 0, 0, 1, 0 }, // 10
						{ -1, AUDIO_WAVE, 0, 0, 0, 0 }, // 11
						{ -1, AUDIO_WAVE, 0, 0, 0, 0 }, // 12
						{ 352, AUDIO_MIDI, 4, 0, 1, 0 }, // 13
						{ 353, AUDIO_MIDI, 4, 1, 0, 0 }, // 14
						{ 354, AUDIO_MIDI, 4, 0, 1, 0 }, // 15
				};

		/**
		 * Raw bytes per sound id, read once in initialize and wrapped in a new stream for each
		 * Player.
		 */
		static private byte[][] soundData;

		static public int getModeCode()
		{
				return (playLevel == 1) ? 434 : 432;
		}

		static public int getVibrationCode()
		{
				return vibrationEnabled ? 431 : 432;
		}

		static public void cycleMode()
		{
				// With two levels the increment goes 0 to 1, then 2 wraps back to 0; turning sound
				// off this way also stops whatever is playing.
				if ( ++playLevel > 1 )
				{
						playLevel = 0;
						stopAll();
				}
		}

		static public void restoreMode()
		{
				// Acts only while sound is off; a saved level of 0 becomes 1, so this always turns
				// sound on.
				if ( playLevel == 0 ) playLevel = (savedLevel == 0) ? 1 : savedLevel;
		}

		static public void suspend()
		{
				savedLevel = playLevel;
				playLevel = 0;
				stopAll();
		}

		static public void toggleVibration()
		{
				vibrationEnabled = !vibrationEnabled;
				// Vibrates at once when switched on; vibrate itself checks the flag.
				if ( vibrationEnabled ) vibrate( 500 );
		}

		static public void reset()
		{
				vibrationEnabled = true;
				savedLevel = 1;
		}

		static public void load( DataInputStream in) throws IOException
		{
				// Fields are read in the order save writes them; the stored level goes to
				// savedLevel and leaves playLevel as it is.
				vibrationEnabled = in.readBoolean();
				savedLevel = in.readInt();
		}

		static public void save( DataOutputStream out) throws IOException
		{
				out.writeBoolean( vibrationEnabled );
				out.writeInt( playLevel );
		}

		static public void vibrate( int duration )
		{
				if ( vibrationEnabled )
				{
						// Uses the MIDlet's Display, so App.instance must already be set.
						Display.getDisplay( App.instance ).vibrate( duration );
				}
		}

		static public void initialize()
		{
				instance = new SoundEngine();

				for ( int i = 1; i-- > 0 ; )
				{
						currentSoundId[i] = -1;
						eventQueues[i] = new Vector();
						deferredEvents[i] = new Vector();
				}
				paused = false;

				// Every slot starts null, so the checks below load every row that has a resource
				// id.
				soundData = new byte[ soundTable.length ][];

				for ( int i = soundTable.length ; --i >=0 ; )
				{
						// All needed resources are prefetched first so that one commit covers
						// them, and each one is read afterwards.
						if ( soundData[i] == null && soundTable[i][0] != -1 )
						{
								SoundLoader.prefetch( soundTable[i][0], 1 );
						} 
				}

				// A failed commit is ignored, and readSound is still tried for each row.
				try { SoundLoader.commit(); }
				catch ( Exception e ) {}

				for ( int i = soundTable.length ; --i >=0 ; )
				{
						if ( soundData[i] == null && soundTable[i][0] != -1 )
						{
								soundData[i] = SoundLoader.readSound( soundTable[i][0] );
						} 
				}

				SoundLoader.configure( 459099, 3 );
				try { SoundLoader.commit(); }
				catch ( Exception e ) {}

				// Sound starts off until restoreMode or cycleMode turns it on.
				playLevel = 0;
				// The thread starts last, after the queues and data are ready.
				new Thread(instance).start();
		}

		static public void shutdown()
		{
				// Queues a stop and then clears instance; the run loop ends at its next check and
				// releases the player after it exits.
				stopAll();
				instance = null;
		}

		static public void unloadSounds()
		{
				for ( int i = soundTable.length ; --i >=0 ; )
				{
						// Only rows marked hot in column 3 are released.
						if ( soundTable[i][3] == 1 )
						{
								SoundLoader.release( soundTable[i][0], 3 );
						}
				}
		}

		static private boolean isPlayable( int soundId )
		{
				if ( playLevel == 0) return false;

				switch (soundId )
				{
						case 1:
						case 2:
						case 7:
						case 8:
						case 9:
						case 10:
						case 11:
						case 12: 

							return false; 

						default:
							return true;
				}
		}

		static public void play( int soundId, boolean loop )
		{
				// Every request is dropped while the sound mode is off, and ids 1, 2 and 7 to 12
				// are never played.
				if ( !isPlayable( soundId ) ) return;
				
				synchronized( eventQueues )
				{
						// A loop count of -1 makes the Player loop without end, and 1 plays the
						// sound once.
						eventQueues[soundTable[soundId][5]].addElement( new int[]{0, soundId, loop ? -1 : 1} );
						eventQueues.notify();
				}
		}

		static public void deferSound( int soundId, boolean loop )
		{
				if ( !isPlayable( soundId ) ) return;
				synchronized( eventQueues )
				{
						// Opcode 3: run moves this event into deferredEvents instead of playing
						// it.
						eventQueues[soundTable[soundId][5]].addElement( new int[]{3, soundId, loop ? -1 : 1} );
						eventQueues.notify();
				}

		}

		static public void stopAll()
		{
				synchronized( eventQueues )
				{
						for ( int i = 1; i-- > 0 ; )
						{
								// Opcode 1 stops whatever is playing, whatever its id, and drops
								// deferred sounds.
								eventQueues[i].addElement( new int[]{1, -1, -1} );
						}
						eventQueues.notify();
				}

		}

		static public void stopSound( int soundId )
		{
				synchronized( eventQueues )
				{
						// Opcode 2 stops the sound only if this id is the one playing or the one
						// chosen so far.
						eventQueues[soundTable[soundId][5]].addElement( new int[]{2, soundId, -1} );
						eventQueues.notify();
				}

		}

		static public void pause()
		{
				if ( instance == null ) return;

				synchronized( eventQueues )
				{
						for ( int i = 1; i-- > 0 ; )
						{
								// Opcode 4; pause and resume end the drain in run, so events
								// queued after them wait for the next pass.
								eventQueues[i].addElement( new int[]{4, -1, -1} );
						}
						eventQueues.notify();
				}

		}

		static public void resume()
		{
				if ( instance == null ) return;

				synchronized( eventQueues )
				{
						for ( int i = 1; i-- > 0 ; )
						{
								eventQueues[i].addElement( new int[]{5, -1, -1} );
						}
						eventQueues.notify();
				}
		}

		static private void releasePlayer()
		{
				if ( players[0] != null )
				{
						// Stop errors are ignored so that close still runs and the channel state
						// is cleared.
						try { players[0].stop(); }
						catch ( Exception e ){}
						players[0].close();
						players[0] = null;

						currentLoopCount[0] = 0;
						currentSoundId[0] = -1;
						currentSoundPriority[0] = -1;
				}
		}

		public final void run()
		{
				// STOP, PAUSE and RESUME share their values with the event opcodes 1, 4 and 5.
				final int STATE_IDLE = -1, STATE_PLAY = 0, STATE_STOP = 1, STATE_PAUSE = 4, STATE_RESUME = 5;
				int state, nextSoundId, nextSoundPriority, loopCount;
				for ( ;instance != null; )
				{
						for ( int i = 1; i-- > 0 ; )
						{
								state = STATE_IDLE;
								// Starts from the current sound, so a new play must match or beat
								// its priority.
								nextSoundId = currentSoundId[i];
								nextSoundPriority = currentSoundPriority[i];
								loopCount = 1;

								synchronized( eventQueues )
								{
										// Waits up to 200 ms for an event; a notify from a public
										// call wakes it early.
										try { if ( eventQueues[i].size() == 0 ) eventQueues.wait( 200 ); }
										catch ( InterruptedException ie ){}

										// Drains events in order, so later ones override earlier
										// ones and the last play or stop decides the state.
										for ( boolean done = false; eventQueues[i].size() > 0 && !done; )
										{
												int[] eventItem = (int[])eventQueues[i].firstElement();
												eventQueues[i].removeElementAt( 0 );

												switch( eventItem[0] )
												{
														case 0: // play

																// only higher or equal priority sounds are executable
																if ( soundTable[eventItem[1]][2] >= nextSoundPriority )
																{
																		// A play that passes the check cancels any deferred
																		// sounds.
																		deferredEvents[i].removeAllElements();

																		boolean forcePlay = false;
																		nextSoundId = eventItem[1]; 
																		nextSoundPriority = soundTable[nextSoundId][2];

																		// Example: play(13, true) queues {0, 13, -1}; with
																		// nothing playing, priority 4 >= -1, so loopCount
																		// becomes -1 and the sound loops.
																		loopCount = eventItem[2];
																		switch( nextSoundId )
																		{
																				case SND_401_2_TakeShenil:
																				case SND_525_2_TakeHuckebein:
																				case SND_248_4_TakeGeneralCrNoArch:
																				case SND_248_2_TakeGeneralCrCanArch:
																						forcePlay = true;
																		}

																		// Replaying the current id does nothing unless it is
																		// one of the forced ids.
																		if ( forcePlay || nextSoundId != currentSoundId[i] )
																		{
																				state = STATE_PLAY;
																		}
																		else
																		{
																				state = STATE_IDLE;
																		}
																}
																continue;

														case 1: // stop all

																deferredEvents[i].removeAllElements();
																nextSoundId = -1;
																nextSoundPriority = -1;
																loopCount = eventItem[2];
																state = STATE_STOP;
																continue;

														case 2: // stop sound

																// Compares against the id chosen so far in this
																// drain, so a stop also cancels a play queued
																// earlier in the same pass.
																if (nextSoundId == eventItem[1] )
																{
																		nextSoundPriority = -1;
																		nextSoundId = -1;
																		loopCount = eventItem[2];
																		state = STATE_STOP;
																}
																continue;
														case 3: // defer sound
																deferredEvents[i].addElement( eventItem );
																continue;
														case 4: // pause
																paused = true;
																done = true;

																state = STATE_PAUSE;
																continue;
														case 5: // resume

																paused = false;

																done = true;
																state = STATE_RESUME;
																continue;
												}
										} // event loop
								}

								// Player work happens after the lock is released, so callers can
								// keep queuing meanwhile; while paused, a chosen play or stop is
								// dropped.
								if ( !paused && (state == STATE_PLAY || state == STATE_STOP) )
								{
										// Any current player is closed first, so each channel
										// holds at most one player.
										releasePlayer();

										if ( state == STATE_PLAY )
										{
												Player player = null;
												try
												{
														(player = Manager.createPlayer(new ByteArrayInputStream(soundData[nextSoundId]), mimeTypes[soundTable[nextSoundId][1]])).realize(); // load decoders

														{
																VolumeControl vc = (VolumeControl)player.getControl("VolumeControl");
																vc.setLevel( volumeLevels[nextSoundId] );
														}

														player.setLoopCount( loopCount );

														player.start();

														// Channel state is recorded only after start
														// succeeds; if any step fails, the player is closed
														// and the channel stays empty.
														currentLoopCount[i] = loopCount;
														players[i] = player;
														currentSoundId[i] = nextSoundId;
														currentSoundPriority[i] = soundTable[nextSoundId][2];
												}
												catch(Exception e){ if ( player != null ) player.close(); }
										}
										continue;
								}

								if ( state == STATE_PAUSE )
								{
										// Pausing closes the player instead of pausing it, so the
										// interrupted sound does not restart on resume.
										releasePlayer();
										continue;
								}

								if ( state == STATE_IDLE )
								{
										// a one-shot sound that has finished falls back to PREFETCHED
										if ( players[i] != null && currentLoopCount[i] == 1 && players[i].getState() == Player.PREFETCHED )
										{
												releasePlayer();
										}

										// A deferred sound starts only once the channel is empty
										// and not paused; rewriting its opcode from 3 to 0 turns
										// it into a normal play request on the next pass, with
										// its own loop count.
										if ( players[i] == null && deferredEvents[i].size() > 0 && !paused )
										{
												int[] eventItem;
												(eventItem = (int[])deferredEvents[i].firstElement())[0] = 0;
												eventQueues[i].addElement( eventItem );
												deferredEvents[i].removeElementAt( 0 );
										}
								}
						} // iterate player

						// A 20 ms sleep between passes, on top of the wait of up to 200 ms.
						try { Thread.sleep (20); }
						catch (Exception e) {}
				}
				// Reached once instance is null, and closes the last player.
				releasePlayer();
		} // run loop
}
