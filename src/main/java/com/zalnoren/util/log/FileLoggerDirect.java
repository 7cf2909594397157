/*
 * Turns raw log arguments into a LogEntry and passes it to a Logger that it casts to FileLogger.
 * When the entries threshold is 0, the entry is printed at once and released; otherwise it is
 * handed to entry() for queuing.
 */
package com.zalnoren.util.log;

/**
 * Passes log entries directly to a FileLogger. Entries are printed at once
 * when the logger has no entries threshold and queued otherwise.
 */

public class FileLoggerDirect
{
	Logger logger;

	public FileLoggerDirect(Logger logger)
	{
		this.logger = logger;
	}

	public void log(int level, long tstamp, long module, String message, Throwable throwable)
	{
		// no debug msgs (level 4) when not Debug
		if(level == 4 && !(logger.isDebug())) return;

		LogEntry entry = LogEntry.get(level, module, message,throwable);

		// A timestamp of 0 or less keeps the one the entry got from LogEntry.get.
		if (tstamp > 0) entry.tstamp = tstamp;

		if (((FileLogger)logger).getEntriesThreshold() == 0) {
			try {
				((FileLogger)logger).print(entry);
			} finally {
				// The release runs in finally, so the entry is returned even if print throws.
				// Entries queued through entry() are not released here.
				entry.release();
			}
		} else
			((FileLogger)logger).entry(entry);
	}

	public void flush() {
		if(logger instanceof FileLogger) ((FileLogger)logger).flush();
	}

}
