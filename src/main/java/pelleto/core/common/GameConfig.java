package pelleto.core.common;

/**
 * Build-time switches read by Logger.
 */
public final class GameConfig {
	/**
	 * Turn on or off all logs in the game.
	 */
	public static final boolean LOGGER_ENABLED = true;

	/**
	 * Specify custom log tag.
	 */
	public static final String LOGGER_TAG = "RobinHood";
}
