package com.jaltalio.mic;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Text for the startup log lines: the wall-clock time and the milliseconds since this class was
 * first used, so the steps of a start can be timed from the log.
 */
public class StartupTimer {
	private static final long s_startTime = System.currentTimeMillis();

	public static String stamp(){
		long now = System.currentTimeMillis();
		return new SimpleDateFormat("HH:mm:ss.SSS", Locale.US).format(new Date(now)) + " (+" + (now - s_startTime) + " ms)";
	}
}
