/*
 * Sets the default locale to Germany, loads the namespace class and expects format-message to
 * produce German digit grouping.
 */
package galvotor.i18n;

import static org.junit.Assert.assertEquals;

import clojure.lang.RT;

import java.util.Locale;

import org.junit.Test;

public class CoreTest {
  @Test
  public void formatsInTheDefaultLocale() throws Exception {
    Locale before = Locale.getDefault();
    Locale.setDefault(Locale.GERMANY);
    try {
      Class.forName("galvotor.i18n.core");
      assertEquals("9.000.000",
          RT.var("galvotor.i18n.core", "format-message").invoke("{0,number,integer}", 9000000));
    } finally {
      // Restoring in finally keeps a failed assertion from leaving Germany as the default for
      // later tests.
      Locale.setDefault(before);
    }
  }
}
