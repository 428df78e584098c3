/*
 * Default uncaught-exception handler. On a crash it starts a new thread that asks KeepAlive for a
 * heartbeat, then hands the exception to the handler that was the default before Set installed
 * this one.
 */
package com.mivaren.context;

import android.content.Context;

import java.util.Arrays;

public class UncaughtExceptionHndlr implements Runnable, Thread.UncaughtExceptionHandler
{
	private static final String LOG_AREA = "UncaughtExceptionHndlr";

	private Context svcContext;
	private Thread.UncaughtExceptionHandler oldHandler;
	private Thread exceptionThread;
	private Throwable exception;

	public UncaughtExceptionHndlr(Context svcContext)
	{
		this.svcContext = svcContext;
		// Captures whatever default handler exists at construction time, which is how Set keeps
		// the previous one.
		oldHandler = Thread.getDefaultUncaughtExceptionHandler();
	}

	public static void Set(Context svcContext)
	{
		try
		{
			Thread.setDefaultUncaughtExceptionHandler(new UncaughtExceptionHndlr(svcContext));
		}
		catch(Exception e)
		{
			Diag.e(LOG_AREA, "Failed to set exception handler" + StackTrace(e));
		}
	}

	private static String StackTrace(Throwable e)
	{
		return Arrays.toString(e.getStackTrace());
	}

	@Override
	public void run()
	{
		KeepAlive.ScheduleHeartbeat(svcContext, 1000L * 60);
		Diag.w(LOG_AREA, "Scheduled heatbeat, calling old handler.");

		oldHandler.uncaughtException(exceptionThread, exception);

		Diag.w(LOG_AREA, "Finished with old handle");
	}

	@Override
	public void uncaughtException(Thread thread, Throwable ex)
	{
		Diag.e(LOG_AREA, "Uncaught exception", ex);

		// Stored in the fields of a per-crash instance so run(), on a new thread, can pass the
		// same thread and throwable to the previous handler.
		UncaughtExceptionHndlr worker = new UncaughtExceptionHndlr(svcContext);
		// The worker's own constructor read the current default, usually this handler, so it is
		// replaced with the saved earlier handler to avoid calling back into this one.
		worker.oldHandler = oldHandler;
		worker.exception = ex;
		worker.exceptionThread = thread;

		new Thread(worker).start();
	}
}
