/*
 * Rewrites each loaded class so every concrete, non-empty declared method and constructor times
 * itself with System.currentTimeMillis and passes runs at or above MethodStatsAgent.LONG_THRESHOLD
 * to report_execution_time. Class filtering and the Javassist parse, compile and detach steps
 * match MethodProfileTransformer, except that chappie classes are not skipped. The threshold is
 * written into the generated code as a literal when each class loads, so parse must set it before
 * premain registers this transformer.
 */
package research.utils.instrumentation;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.lang.instrument.ClassFileTransformer;
import java.lang.instrument.IllegalClassFormatException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLClassLoader;
import java.security.ProtectionDomain;
import java.util.concurrent.atomic.AtomicInteger;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.Modifier;

public class MethodStatsTransformer implements ClassFileTransformer
{

  /**
   * Per-class success and failure counts, atomic because transform can run on several threads at
   * once.
   */
  public static final AtomicInteger exception     = new AtomicInteger();
  public static final AtomicInteger non_exception = new AtomicInteger();
  ClassLoader        class_loader = null;

  public MethodStatsTransformer()
  {
    try
    {
      URL url = new File(System.getProperty("java.class.path")).toURL();
      URL[] urls = new URL[]
      { url };
      class_loader = new URLClassLoader(urls);
    }
    catch (MalformedURLException e)
    {
      e.printStackTrace();
    }
  }

  @Override
  public byte[] transform(ClassLoader loader, String className,
      Class classBeingRedefined, ProtectionDomain protectionDomain,
      byte[] classfileBuffer) throws IllegalClassFormatException
  {
    byte[] result = classfileBuffer;

    if (className == null)
    {
      return result;
    }

    // Classes below are left untouched
    if (className.startsWith("javassist"))
    {
      return result;
    }

    if (className.equals("java/io/PrintStream"))
    {
      return result;
    }

    if (className.startsWith("research"))
    {
      return result;
    }

    if (className.equals("java/lang/System"))
    {
      return result;
    }

    if (className.equals("java/lang/ThreadLocal"))
    {
      return result;
    }

    if (className.equals("java/lang/Thread"))
    {
      return result;
    }

    if (className.equals("java/util/ArrayList$ListItr"))
    {
      return result;
    }

    if (className.equals("java/util/ArrayList"))
    {
      return result;
    }

    if (className.contains("ListItr"))
    {
      return result;
    }

    if (className.startsWith("java"))
    {
      return result;
    }

    if (className.startsWith("javax"))
    {
      return result;
    }

    if (className.startsWith("sun"))
    {
      return result;
    }

    if (className.startsWith("jdk"))
    {
      return result;
    }

    try
    {
      ClassPool pool = ClassPool.getDefault();

      // Make the jars under scratch/jar visible to the pool
      pool.insertClassPath("scratch/jar/*");

      pool.childFirstLookup = true;
      CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

      String name = cc.getName();

      // Time all body-having methods declared in that class
      for (CtBehavior m : cc.getDeclaredBehaviors())
      {

        // Methods with no body, or with abstract or native modifiers, have no code to wrap.
        if (m.isEmpty())
        {
          continue;
        }

        int mod = m.getModifiers();

        if (Modifier.isAbstract(mod) || Modifier.isNative(mod))
        {
          continue;
        }

        // addLocalVariable declares these slots across the whole body, so code from insertBefore
        // and insertAfter can share them; a local declared inside inserted source lives only in
        // that fragment.
        m.addLocalVariable("__rs_start", CtClass.longType);
        m.addLocalVariable("__rs_end", CtClass.longType);
        m.addLocalVariable("__rs_diff", CtClass.longType);

        m.insertBefore("__rs_start = System.currentTimeMillis();");

        StringBuilder sb = new StringBuilder();
        sb.append("__rs_end = System.currentTimeMillis();");
        sb.append("__rs_diff = __rs_end - __rs_start;");

        final String method_name = name + "." + m.getName();
        // With a threshold of 5000 and key "p.C.run" this emits if(__rs_diff >= 5000)
        // ...report_execution_time(__rs_diff,"p.C.run"); a 6200 ms run reports, a 4999 ms run does
        // not.
        sb.append(String.format(
            "if(__rs_diff >= %d)  research.utils.instrumentation.MethodStatsAgent.report_execution_time(__rs_diff,\"%s\");",
            MethodStatsAgent.LONG_THRESHOLD, method_name));

        // Runs only on normal return, so runs that throw are never reported.
        m.insertAfter(sb.toString());
      }

      result = cc.toBytecode();
      // Detaching after toBytecode drops the class from the shared default pool.
      cc.detach();
      non_exception.incrementAndGet();

      return result;
    }
    catch (Throwable e)
    {
      System.out.println("Bad Class:" + className + "::" + e.getMessage());
      exception.incrementAndGet();
    }

    return result;

  }
}
