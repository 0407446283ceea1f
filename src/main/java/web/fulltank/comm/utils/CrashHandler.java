/*
 * Handles uncaught exceptions by logging the full stack trace under the class's simple name, then
 * killing its own process and exiting with status 10, so nothing runs after a crash.
 */
package web.fulltank.comm.utils;

import android.os.Process;
import android.util.Log;

import java.io.PrintWriter;
import java.io.StringWriter;

public class CrashHandler implements Thread.UncaughtExceptionHandler {
	public static final String TAG = CrashHandler.class.getSimpleName();

	private final String lineSeparator;

	public CrashHandler() {
		lineSeparator = "\n";
	}

	@Override
	public void uncaughtException(Thread thread, Throwable exception) {
		StringWriter stackTrace = new StringWriter();
		exception.printStackTrace(new PrintWriter(stackTrace));
		String ste = stackTrace.toString();
		Log.e(TAG, ste + "");
		Process.killProcess(Process.myPid());
		System.exit(10);
	}
}
