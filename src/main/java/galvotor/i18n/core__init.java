/*
 * Defines the Clojure namespace galvotor.i18n.core and binds its format-message var to a Java
 * function that formats a java.text.MessageFormat pattern. The static block first builds the vars,
 * symbol and metadata in __init0, then pushes namespace and class loader bindings, runs load, and
 * pops those bindings. load switches to the namespace through clojure.core/in-ns, then gives
 * format-message its metadata and root function.
 */
package galvotor.i18n;

import clojure.lang.AFn;
import clojure.lang.IFn;
import clojure.lang.IPersistentMap;
import clojure.lang.PersistentList;
import clojure.lang.RT;
import clojure.lang.RestFn;
import clojure.lang.Symbol;
import clojure.lang.Tuple;
import clojure.lang.Var;

import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Locale;

public class core__init
{
	public static Var inNsVar;
	public static AFn nsSymbol;
	public static Var formatMessageVar;
	public static AFn formatMessageMeta;

	static
	{
		__init0();

		// These pushed thread bindings must be popped exactly once, so the pop sits in finally and
		// runs even if load throws.
		clojure.lang.Compiler.pushNSandLoader(
		 RT.classForName("galvotor.i18n.core__init").getClassLoader());

		try
		{
			load();
		}
		finally
		{
			Var.popThreadBindings();
		}
	}

	public static void load()
	{
		((IFn)inNsVar.getRawRoot()).invoke(nsSymbol);

		Var v;

		v = formatMessageVar;
		v.setMeta((IPersistentMap)formatMessageMeta);
		v.bindRoot(new FormatMessageFn());
	}

	public static void __init0()
	{
		{
			inNsVar = RT.var("clojure.core", "in-ns");
			nsSymbol = Symbol.intern(null, "galvotor.i18n.core");

			formatMessageVar = RT.var("galvotor.i18n.core", "format-message");
			// [pattern & args]: a java.text.MessageFormat pattern and the values it formats.
			formatMessageMeta = (AFn)RT.map
			 (RT.keyword(null, "arglists"),
			  PersistentList.create(
			   Arrays.asList(
			    new Object[]
				 {
					Tuple.create(Symbol.intern(null, "pattern"),
					Symbol.intern(null, "&"), Symbol.intern(null, "args"))}
			   )),
			  RT.keyword(null, "file"), "galvotor/i18n/core.clj");
		}
	}

	/** Formats the pattern with the args in the JVM's default locale. */
	public static class FormatMessageFn extends RestFn
	{
		public int getRequiredArity()
		{
			// Only the pattern is required, and every further argument is collected into the rest
			// sequence passed to doInvoke as args.
			return 1;
		}

		protected Object doInvoke(Object pattern, Object args)
		{
			// The rest sequence becomes the MessageFormat argument array, so with a German default
			// locale "{0,number,integer}" and 9000000 give "9.000.000".
			return new MessageFormat((String)pattern, Locale.getDefault())
			 .format(RT.toArray(args));
		}
	}
}
