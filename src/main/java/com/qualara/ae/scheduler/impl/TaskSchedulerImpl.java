package com.qualara.ae.scheduler.impl;

import com.qualara.ae.scheduler.TaskSchedulerProvider;
import com.qualara.utilities.config.Config;

import java.util.Date;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;

/**
 * Runs the scheduled tasks on a pool of daemon threads (setting scheduler.threads, default 2).
 * After {@link #stop()} no task runs any more and scheduling is refused.
 */
public class TaskSchedulerImpl implements TaskSchedulerProvider
{
	private static final Logger log = Logger.getLogger(TaskSchedulerImpl.class);

	private final ScheduledThreadPoolExecutor executor;

	public TaskSchedulerImpl()
	{
		final AtomicInteger count = new AtomicInteger();
		executor = new ScheduledThreadPoolExecutor(Config.getInt("scheduler.threads", 2), //$NON-NLS-1$
				new ThreadFactory()
				{
					public Thread newThread(Runnable r)
					{
						Thread t = new Thread(r, "scheduler-" + count.incrementAndGet()); //$NON-NLS-1$
						t.setDaemon(true);
						return t;
					}
				});
		executor.setRemoveOnCancelPolicy(true);
	}

	public ScheduledFuture<?> schedule(Runnable task, Date time)
	{
		return executor.schedule(task, delay(time), TimeUnit.MILLISECONDS);
	}

	public ScheduledFuture<?> schedule(final Runnable task, Date firstTime, long period)
	{
		if (period <= 0)
			throw new IllegalArgumentException("The period must be positive: " + period); //$NON-NLS-1$
		return executor.scheduleAtFixedRate(new Runnable()
		{
			public void run()
			{
				try
				{
					task.run();
				}
				catch (RuntimeException e)
				{
					if (log.isEnabledFor(Level.ERROR))
						log.error("Scheduled task " + task + " failed", e); //$NON-NLS-1$ //$NON-NLS-2$
				}
			}
		}, delay(firstTime), period, TimeUnit.MILLISECONDS);
	}

	/**
	 * Cancels every task still to run and ends the scheduler's threads.
	 */
	public void stop()
	{
		executor.shutdownNow();
	}

	private static long delay(Date time)
	{
		return Math.max(0, time.getTime() - System.currentTimeMillis());
	}
}
