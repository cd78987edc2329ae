/*
 * Runs the Quartz job class named job through a real scheduler that is created before and shut
 * down after each test. Every test stores a Clojure options map under "options" in the job data,
 * with :fn wrapping the test's action and optional recurrence keys. Each test then waits on
 * latches capped at ten seconds. The tests cover one-shot runs, fixed-delay and fixed-rate reruns,
 * late fixed-rate firings skipped with an INFO log, exceptions surfacing as JobExecutionException,
 * and interruption of a running job.
 */
package galvotor.trapperkeeper.services.scheduler;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import clojure.lang.AFn;
import clojure.lang.IPersistentMap;
import clojure.lang.RT;

import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.concurrent.atomic.AtomicReference;
import java.util.logging.Handler;
import java.util.logging.Level;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.quartz.JobBuilder;
import org.quartz.JobDataMap;
import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SimpleScheduleBuilder;
import org.quartz.TriggerBuilder;
import org.quartz.impl.StdSchedulerFactory;
import org.quartz.listeners.JobListenerSupport;

public class JobTest {
  private Scheduler scheduler;

  @Before
  public void start() throws Exception {
    scheduler = new StdSchedulerFactory().getScheduler();
    scheduler.start();
  }

  @After
  public void stop() throws Exception {
    // false means shutdown does not wait for running jobs, so a sleeping job cannot stall
    // teardown.
    scheduler.shutdown(false);
  }

  // The options map that a caller puts under "options": :fn runs `run`, then any recurrence pairs.
  private static Object options(Runnable run, Object... recurrence) {
    IPersistentMap options = RT.map(RT.keyword(null, "fn"), new AFn() {
      public Object invoke() {
        run.run();
        return null;
      }
    });
    // Recurrence arguments come as name/value pairs, so ("fixed-delay", 20) adds :fixed-delay 20,
    // and an odd count throws ArrayIndexOutOfBoundsException.
    for (int i = 0; i < recurrence.length; i += 2)
      options = options.assoc(RT.keyword(null, (String) recurrence[i]), recurrence[i + 1]);
    return options;
  }

  private JobKey schedule(String name, Object options, TriggerBuilder<?> trigger) throws Exception {
    // A key built from a name alone lands in the DEFAULT group, which is why the late test looks
    // for "DEFAULT.late".
    JobKey key = new JobKey(name);
    scheduler.scheduleJob(JobBuilder.newJob(job.class).withIdentity(key)
        .usingJobData(new JobDataMap(Map.of("options", options))).build(), trigger.build());
    return key;
  }

  private static void await(CountDownLatch latch) throws InterruptedException {
    // await returns false on timeout, so a job that never runs fails the test instead of hanging
    // it.
    assertTrue("timed out", latch.await(10, TimeUnit.SECONDS));
  }

  @Test
  public void oneShotJobRuns() throws Exception {
    CountDownLatch ran = new CountDownLatch(1);
    schedule("once", options(ran::countDown), TriggerBuilder.newTrigger().startNow());
    await(ran);
  }

  @Test
  public void fixedDelayJobRunsAgain() throws Exception {
    CountDownLatch ran = new CountDownLatch(3);
    // The trigger fires once, so the two further runs the latch needs can only come from the
    // :fixed-delay option.
    schedule("delayed", options(ran::countDown, "fixed-delay", 20), TriggerBuilder.newTrigger().startNow());
    await(ran);
  }

  @Test
  public void fixedRateJobOnAOneShotTriggerRunsAgain() throws Exception {
    CountDownLatch ran = new CountDownLatch(3);
    schedule("rate", options(ran::countDown, "fixed-rate", 20), TriggerBuilder.newTrigger().startNow());
    await(ran);
  }

  @Test
  public void lateFixedRateFiringIsSkippedAndALaterOneRuns() throws Exception {
    List<String> skipped = new CopyOnWriteArrayList<>();
    Logger logger = Logger.getLogger("galvotor.trapperkeeper.services.scheduler.job");
    Handler handler = new Handler() {
      public void publish(LogRecord record) {
        // Only INFO records count as skip notices, and records at other levels are ignored.
        if (record.getLevel() == Level.INFO)
          skipped.add(record.getMessage());
      }
      public void flush() {}
      public void close() {}
    };
    logger.addHandler(handler);
    try {
      AtomicInteger skippedBeforeRun = new AtomicInteger();
      CountDownLatch ran = new CountDownLatch(1);
      // The first firing is a second behind its schedule, five periods late.
      schedule("late", options(() -> {
        // This records how many skips were logged before the first real run.
        skippedBeforeRun.set(skipped.size());
        ran.countDown();
      }, "fixed-rate", 200), TriggerBuilder.newTrigger()
          .startAt(new Date(System.currentTimeMillis() - 1000))
          .withSchedule(SimpleScheduleBuilder.repeatSecondlyForever().withIntervalInMilliseconds(200)));
      await(ran);
      // At least one late firing must have been skipped and logged before the run happened.
      assertTrue(skippedBeforeRun.get() > 0);
      // The first notice doubles as the failure message and must name the job's key.
      assertTrue(skipped.get(0), skipped.get(0).contains("DEFAULT.late"));
    } finally {
      // The logger is shared across the JVM, so the handler is removed to stop it collecting
      // records from later tests.
      logger.removeHandler(handler);
    }
  }

  @Test
  public void throwingJobReachesQuartzAsJobExecutionException() throws Exception {
    AtomicReference<JobExecutionException> thrown = new AtomicReference<>();
    CountDownLatch executed = new CountDownLatch(1);
    // The listener is registered before scheduling so it cannot miss the single execution.
    scheduler.getListenerManager().addJobListener(new JobListenerSupport() {
      public String getName() {
        return "listener";
      }
      public void jobWasExecuted(JobExecutionContext context, JobExecutionException exception) {
        thrown.set(exception);
        executed.countDown();
      }
    });
    IllegalStateException failure = new IllegalStateException("boom");
    schedule("failing", options(() -> { throw failure; }), TriggerBuilder.newTrigger().startNow());
    await(executed);
    // IllegalStateException keeps Object's equals, so this passes only when the exact thrown
    // instance is the cause.
    assertEquals(failure, thrown.get().getCause());
  }

  @Test
  public void interruptReachesRunningJob() throws Exception {
    CountDownLatch started = new CountDownLatch(1);
    CountDownLatch interrupted = new CountDownLatch(1);
    JobKey key = schedule("sleeper", options(() -> {
      started.countDown();
      try {
        // Thirty seconds is far beyond the ten-second await, so the interrupted latch can only
        // trip through interruption.
        Thread.sleep(30000);
      } catch (InterruptedException e) {
        interrupted.countDown();
      }
    }), TriggerBuilder.newTrigger().startNow());
    // Waiting for started makes sure an instance is running when interrupt is called.
    await(started);
    assertTrue(scheduler.interrupt(key));
    await(interrupted);
  }
}
