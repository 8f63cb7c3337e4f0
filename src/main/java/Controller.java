/*
 * Common type of the game's parts: the MIDlet, the race, the sound thread and the cars.
 */
public interface Controller
{
}
