/*
 * Loads the Clojure namespace galvotor.trapperkeeper.services.scheduler.job and binds its
 * functions, which implement a Quartz job. The static block first runs __init0 to intern the vars
 * and build their metadata, then runs load to switch into the namespace, pull in its dependencies,
 * register it as loaded and bind each var's root. At run time, -init gives each job instance an
 * atom holding a map, and -execute records its thread in that atom. -execute then runs or skips
 * the options' :fn and reschedules recurring jobs using the private helpers. -interrupt reads the
 * same atom to reach the running thread.
 */
package galvotor.trapperkeeper.services.scheduler;

import clojure.lang.AFn;
import clojure.lang.AFunction;
import clojure.lang.Atom;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.LockingTransaction;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.Ref;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Util;
import clojure.lang.Var;

import java.util.Arrays;
import java.util.Date;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.quartz.JobExecutionContext;
import org.quartz.JobExecutionException;
import org.quartz.Trigger;

public class job__init
{
	public static Var inNsVar;
	public static AFn nsSymbol;
	public static AFn clojureCoreSymbol;
	public static Var initVar;
	public static AFn initMeta;
	public static Var recurringVar;
	public static AFn recurringMeta;
	public static Var calculateNextExecutionTimeVar;
	public static AFn calculateNextExecutionTimeMeta;
	public static Var shouldSkipVar;
	public static AFn shouldSkipMeta;
	public static Var executeVar;
	public static AFn executeMeta;
	public static Var interruptVar;
	public static AFn interruptMeta;

	/**
	 * The order is required: load reads the vars and maps that __init0 fills. The pushed thread
	 * bindings make load run with this class's loader, and the finally pops them even when load
	 * throws.
	 */
	static
	{
		__init0();

		//*** Bind the namespace and the class loader of this code while loading ***
		clojure.lang.Compiler.pushNSandLoader(
		 RT.classForName(
		  "galvotor.trapperkeeper.services.scheduler.job__init")
		 .getClassLoader());

		try
		{
			load();
		}
		finally
		{
			Var.popThreadBindings();
		}
	}

	/**
	 * Switching into the namespace comes first so that LoadingForm's refer and require act on it.
	 * The roots are bound last, after the namespace is set up.
	 */
	public static void load()
	{
		((IFn)inNsVar.getRawRoot()).invoke(nsSymbol);

		new LoadingForm().invoke();

		// For any namespace other than clojure.core, the namespace is recorded in a transaction,
		// because Ref.commute throws outside one.
		if(!nsSymbol.equals(clojureCoreSymbol))
		{
			try
			{
				LockingTransaction.runInTransaction
				 (new FnTransaction());
			}
			catch(Exception e)
			{
				// sneakyThrow rethrows the transaction's checked exception unchanged, with no
				// wrapping.
				throw Util.sneakyThrow(e);
			}
		}

		Var v;

		// Each var gets its metadata before its root. The :private entries make recurring?,
		// calculate-next-execution-time and should-skip? private to the namespace.
		v = initVar;
		v.setMeta((IPersistentMap)initMeta);
		v.bindRoot(new InitFn());

		v = recurringVar;
		v.setMeta((IPersistentMap)recurringMeta);
		v.bindRoot(new RecurringPredicate());

		v = calculateNextExecutionTimeVar;
		v.setMeta((IPersistentMap)calculateNextExecutionTimeMeta);
		v.bindRoot(new CalculateNextExecutionTime());

		v = shouldSkipVar;
		v.setMeta((IPersistentMap)shouldSkipMeta);
		v.bindRoot(new ShouldSkipPredicate());

		v = executeVar;
		v.setMeta((IPersistentMap)executeMeta);
		v.bindRoot(new ExecuteFn());

		v = interruptVar;
		v.setMeta((IPersistentMap)interruptMeta);
		v.bindRoot(new InterruptFn());
	}

	/**
	 * Only builds values and runs nothing from the namespace. RT.var interns each var, creating it
	 * unbound if absent. Each map records arglists plus the source file, line and column.
	 */
	public static void __init0()
	{
		{
			inNsVar = RT.var("clojure.core", "in-ns");
			nsSymbol = Symbol.intern
			 (null,
			  "galvotor.trapperkeeper.services.scheduler.job");
			clojureCoreSymbol = Symbol.intern(null, "clojure.core");

			initVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job", "-init");
			initMeta = (AFn)RT.map
			 (RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create()}
			   )),
			  RT.keyword(null, "line"), 14,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");

			recurringVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job", "recurring?");
			recurringMeta = (AFn)RT.map
			 (RT.keyword(null, "private"), Boolean.TRUE,
			  RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "options"))}
			   )),
			  RT.keyword(null, "line"), 18,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");

			calculateNextExecutionTimeVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job",
			 "calculate-next-execution-time");
			calculateNextExecutionTimeMeta = (AFn)RT.map
			 (RT.keyword(null, "private"), Boolean.TRUE,
			  RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "context"),
					Symbol.intern(null, "options"))}
			   )),
			  RT.keyword(null, "line"), 22,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");

			shouldSkipVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job",
			 "should-skip?");
			shouldSkipMeta = (AFn)RT.map
			 (RT.keyword(null, "private"), Boolean.TRUE,
			  RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "context"),
					Symbol.intern(null, "options"))}
			   )),
			  RT.keyword(null, "line"), 28,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");

			executeVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job", "-execute");
			executeMeta = (AFn)RT.map
			 (RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "this"),
					Symbol.intern(null, "context").withMeta(
					 RT.map
					  (RT.keyword(null, "tag"), Symbol.intern(null,
					   "JobExecutionContext"))))}
			   )),
			  RT.keyword(null, "line"), 37,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");

			interruptVar = RT.var(
			 "galvotor.trapperkeeper.services.scheduler.job",
			 "-interrupt");
			interruptMeta = (AFn)RT.map
			 (RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "this"))}
			   )),
			  RT.keyword(null, "line"), 70,
			  RT.keyword(null, "column"), 1,
			  RT.keyword(null, "file"),
			  "galvotor/trapperkeeper/services/scheduler/job.clj");
		}
	}

	/** Refers clojure.core and requires galvotor.i18n.core, whose function formats the log messages. */
	public static class LoadingForm extends AFunction
	{
		public Object invoke()
		{
			// refer runs before require so clojure.core names are visible in the namespace while
			// the i18n namespace loads.
			RT.var("clojure.core", "refer").invoke(clojureCoreSymbol);
			return RT.var("clojure.core", "require")
			 .invoke(Symbol.intern(null, "galvotor.i18n.core"));
		}
	}

	/** Adds the namespace to *loaded-libs*, so that a later require does not load it again. */
	public static class FnTransaction extends AFunction
	{
		public Object invoke()
		{
			// commute with conj adds the symbol to the set in the ref, and may reapply the conj at
			// commit instead of conflicting with other transactions.
			return ((Ref)RT.var("clojure.core", "*loaded-libs*").deref())
			 .commute(RT.var("clojure.core", "conj"), RT.list(nsSymbol));
		}
	}

	/** No superclass constructor args; the state is an atom holding a map. */
	public static class InitFn extends AFunction
	{
		public Object invoke()
		{
			// The atom starts empty. The only key used here is :thread, which -execute adds and
			// removes.
			return Tuple.create(Tuple.create(), new Atom(RT.map()));
		}
	}

	/** [options]: true when the options ask for a fixed rate or a fixed delay. */
	public static class RecurringPredicate extends AFunction
	{
		public Object invoke(Object options)
		{
			// Only presence counts: a :fixed-rate of 0 is not nil, so the job still recurs. Nil
			// options or a map with neither key gives false.
			return RT.get(options, RT.keyword(null, "fixed-rate")) != null
			 || RT.get(options, RT.keyword(null, "fixed-delay")) != null;
		}
	}

	/**
	 * [context options]: with a fixed delay, now plus the delay; with a fixed rate, this firing's
	 * scheduled time plus the rate.
	 */
	public static class CalculateNextExecutionTime extends AFunction
	{
		public Object invoke(Object context, Object options)
		{
			// A fixed delay wins when both keys are set. Example: a delay of 5000 at now = 1000000
			// gives a Date at 1005000.
			Object delay = RT.get(options, RT.keyword(null, "fixed-delay"));
			if(delay != null)
				return new Date(System.currentTimeMillis() + RT.longCast(delay));
			// ExecuteFn calls this only when recurring? is true, so here :fixed-rate is set.
			// Basing the time on the scheduled time rather than now keeps a fixed grid: scheduled
			// 60000 with rate 10000 gives 70000, however long the run took.
			return new Date(((JobExecutionContext)context).getScheduledFireTime().getTime()
			 + RT.longCast(RT.get(options, RT.keyword(null, "fixed-rate"))));
		}
	}

	/** [context options]: true when a fixed-rate firing is late by more than one period. */
	public static class ShouldSkipPredicate extends AFunction
	{
		public Object invoke(Object context, Object options)
		{
			Object rate = RT.get(options, RT.keyword(null, "fixed-rate"));
			// Example: with rate 10000 and scheduled time 60000, the firing is skipped at now
			// 70001 and runs at 70000. Fixed-delay jobs give false here, so they are not skipped.
			return rate != null && System.currentTimeMillis() >
			 ((JobExecutionContext)context).getScheduledFireTime().getTime() + RT.longCast(rate);
		}
	}

	/**
	 * [this context]: runs the options' :fn, unless the firing is skipped, then reschedules a
	 * recurring job. The options are the JobDataMap's "options" entry.
	 */
	public static class ExecuteFn extends AFunction
	{
		/**
		 * The var resolves to the i18n function only once LoadingForm's require has run.
		 */
		static final Var formatMessageVar = RT.var("galvotor.i18n.core", "format-message");
		static final Logger logger = Logger.getLogger("galvotor.trapperkeeper.services.scheduler.job");

		public Object invoke(Object self, Object ctx)
		{
			JobExecutionContext context = (JobExecutionContext)ctx;
			Atom state = (Atom)((job)self).state;
			// Recorded so that -interrupt, called from another thread, can reach this one.
			state.swap(RT.var("clojure.core", "assoc"), RT.keyword(null, "thread"), Thread.currentThread());
			try
			{
				// The merged map combines the job's and the trigger's data, so either one can
				// supply options.
				Object options = context.getMergedJobDataMap().get("options");
				if(RT.booleanCast(shouldSkipVar.invoke(context, options)))
					logger.info((String)formatMessageVar.invoke(
					 "Skipping late execution of job {0}", context.getJobDetail().getKey()));
				else
					((IFn)RT.get(options, RT.keyword(null, "fn"))).invoke();
				// Rescheduling also follows a skipped firing, so a late fixed-rate job resumes one
				// period after its missed scheduled time.
				if(RT.booleanCast(recurringVar.invoke(options)))
				{
					Trigger trigger = context.getTrigger();
					// getTriggerBuilder starts from the current trigger, keeping its key and
					// schedule, and only the start time is replaced. rescheduleJob then swaps the
					// trigger under the same key.
					context.getScheduler().rescheduleJob(trigger.getKey(), trigger.getTriggerBuilder()
					 .startAt((Date)calculateNextExecutionTimeVar.invoke(context, options)).build());
				}
				return null;
			}
			catch(Throwable t)
			{
				logger.log(Level.SEVERE, (String)formatMessageVar.invoke(
				 "Job {0} failed", context.getJobDetail().getKey()), t);
				// Any Throwable, including a rescheduling failure, is logged and wrapped in
				// JobExecutionException. sneakyThrow lets that checked exception leave invoke,
				// which declares none.
				throw Util.sneakyThrow(new JobExecutionException(t));
			}
			finally
			{
				// This runs on success and failure alike, so once the job ends a later -interrupt
				// finds no thread to hit.
				state.swap(RT.var("clojure.core", "dissoc"), RT.keyword(null, "thread"));
			}
		}
	}

	/** [this]: interrupts the thread that is running the job, if any. */
	public static class InterruptFn extends AFunction
	{
		public Object invoke(Object self)
		{
			// Reads the atom without changing it. When no run is active, :thread is absent and
			// nothing happens.
			Thread thread = (Thread)RT.get(((Atom)((job)self).state).deref(), RT.keyword(null, "thread"));
			if(thread != null)
				thread.interrupt();
			return null;
		}
	}
}
