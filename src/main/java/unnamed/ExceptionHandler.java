package unnamed;

/** ErrorReporter under the name CombineSixChannelFloatBufferWorker uses. */
public class ExceptionHandler extends ErrorReporter {

	public static void handle(Throwable error, String where) {
		report(error, where);
	}
}
