package com.qualara.ae.scheduler;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;

/**
 * The engine's scheduler: runs tasks at a given time, once or repeatedly. Cancelling the future
 * a schedule call gives stops the runs still to come.
 */
public interface TaskSchedulerProvider
{
	/**
	 * Runs the task once at the time; a time already past runs it at once.
	 */
	ScheduledFuture<?> schedule(Runnable task, Date time);

	/**
	 * Runs the task at the first time and then every period milliseconds after that time (a run
	 * that takes longer delays the next one, runs never overlap); a run that fails is logged and
	 * the later runs still happen.
	 *
	 * @throws IllegalArgumentException when the period is not positive
	 */
	ScheduledFuture<?> schedule(Runnable task, Date firstTime, long period);
}
