package unnamed;

/** ConsoleLog under the name the integration and bad-pixel-map steps use. */
public class ConsoleHub extends ConsoleLog {

	public static volatile ProgressDialog log;
}
