/*
 * Runs a Quartz job whose behavior comes from Clojure functions. Loading the class runs the
 * namespace, and each method looks up its Var when called. The constructor calls -init and keeps
 * part of its result as state. Quartz's execute and interrupt calls go to -execute and -interrupt,
 * and throw UnsupportedOperationException when those are unbound. equals, toString, hashCode and
 * clone use Object's versions when their Vars are unbound.
 */
package galvotor.trapperkeeper.services.scheduler;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

import org.quartz.InterruptableJob;
import org.quartz.JobExecutionContext;
import org.quartz.StatefulJob;

public class job
implements StatefulJob, InterruptableJob {
  static{
    try {
      // Loads the namespace before any Var is read; failures pass through rethrow unchanged and
      // abort class initialization.
      Util.loadWithClass("/galvotor/trapperkeeper/services/scheduler/job", job.class);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }
  private static final Var initVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-init");
  private static final Var mainVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-main");
  private static final Var equalsVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-equals");
  private static final Var toStringVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-toString");
  private static final Var hashCodeVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-hashCode");
  private static final Var cloneVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-clone");
  private static final Var executeVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-execute");
  private static final Var interruptVar =
    Var.internPrivate("galvotor.trapperkeeper.services.scheduler.job", "-interrupt");
  /**
   * Set only in the constructor from -init's result; delegates reach it through the instance they
   * are passed.
   */
  public final Object state;
  public job(){
    // With -init unbound no instance can be built, so the job cannot be created at all.
    IFn i = (IFn) (initVar.isBound() ? initVar.get() : null);
    if(i != null) {
      Object argsAndState = i.invoke();
      // element 0 holds the superclass constructor args, element 1 the state
      RT.nth(argsAndState, 0);
      // For example, an -init result of [[] {:runs 0}] leaves state as {:runs 0}.
      this.state = RT.nth(argsAndState, 1);
    } else
      throw new UnsupportedOperationException("galvotor.trapperkeeper.services.scheduler.job/-init not defined");
  }

  public boolean equals(Object obj){
    IFn f = (IFn) (equalsVar.isBound() ? equalsVar.get() : null);
    if(f != null)
      return (Boolean) f.invoke(this, obj);
    else
      return super.equals(obj);
  }

  public String toString(){
    IFn f = (IFn) (toStringVar.isBound() ? toStringVar.get() : null);
    if(f != null)
      return (String) f.invoke(this);
    else
      return super.toString();
  }

  public int hashCode(){
    IFn f = (IFn) (hashCodeVar.isBound() ? hashCodeVar.get() : null);
    if(f != null)
      return ((Number) f.invoke(this)).intValue();
    else
      return super.hashCode();
  }

  public Object clone(){
    try {
      IFn f = (IFn) (cloneVar.isBound() ? cloneVar.get() : null);
      if(f != null)
        return f.invoke(this);
      else
        return super.clone();
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }

  public void execute(JobExecutionContext ctx){
    IFn f = (IFn) (executeVar.isBound() ? executeVar.get() : null);
    if(f != null)
      f.invoke(this, ctx);
    else
      throw new UnsupportedOperationException("execute (galvotor.trapperkeeper.services.scheduler.job/-execute not defined?)");
  }

  public void interrupt(){
    IFn f = (IFn) (interruptVar.isBound() ? interruptVar.get() : null);
    if(f != null)
      f.invoke(this);
    else
      throw new UnsupportedOperationException("interrupt (galvotor.trapperkeeper.services.scheduler.job/-interrupt not defined?)");
  }

  public static void main(String[] args){
    IFn f = (IFn) (mainVar.isBound() ? mainVar.get() : null);
    if(f != null)
      f.applyTo(RT.seq(args));
    else
      throw new UnsupportedOperationException("galvotor.trapperkeeper.services.scheduler.job/-main not defined");
  }

  // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
