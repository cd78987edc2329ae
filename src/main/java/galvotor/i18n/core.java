/*
 * Ties this class to functions in a Clojure namespace. Loading the class runs that namespace, and
 * each public method then looks up its matching Var and calls the function bound there. When the
 * Var is unbound, equals, toString and hashCode use Object's versions, and main throws.
 */
package galvotor.i18n;

import clojure.lang.IFn;
import clojure.lang.RT;
import clojure.lang.Util;
import clojure.lang.Var;

public class core {
  static{
    try {
      // Loads the namespace using this class's loader, so the Vars below are bound before any
      // method runs; any failure leaves class initialization through rethrow unchanged.
      Util.loadWithClass("/galvotor/i18n/core", core.class);
    } catch(Throwable t) {
      throw rethrow(t);
    }
  }
  private static final Var mainVar =
    Var.internPrivate("galvotor.i18n.core", "-main");
  private static final Var equalsVar =
    Var.internPrivate("galvotor.i18n.core", "-equals");
  private static final Var toStringVar =
    Var.internPrivate("galvotor.i18n.core", "-toString");
  private static final Var hashCodeVar =
    Var.internPrivate("galvotor.i18n.core", "-hashCode");
  private static final Var cloneVar =
    Var.internPrivate("galvotor.i18n.core", "-clone");

  public boolean equals(Object obj){
    // The Var is read on every call rather than cached, so rebinding it takes effect at once.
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

  public static void main(String[] args){
    IFn f = (IFn) (mainVar.isBound() ? mainVar.get() : null);
    if(f != null)
      f.applyTo(RT.seq(args));
    else
      throw new UnsupportedOperationException("galvotor.i18n.core/-main not defined");
  }

  // Rethrows any throwable unchecked, so checked exceptions pass through undeclared.
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
    throw (T) thrown;
  }
}
