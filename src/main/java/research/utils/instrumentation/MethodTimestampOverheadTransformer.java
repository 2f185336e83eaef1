/*
 * Rewrites each loaded class so selected methods read System.currentTimeMillis on entry and on
 * normal return and discard both values, adding only the clock calls. Selection goes through
 * MethodStatsAgent.shall_instrument: in OVERHEAD_ALL_TIME mode every concrete, non-empty declared
 * method and constructor qualifies, and in OVERHEAD_LONG_TIME mode only those in the long list,
 * which are also counted. Class filtering and the Javassist parse, compile and detach steps match
 * MethodStatsTransformer.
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

public class MethodTimestampOverheadTransformer implements ClassFileTransformer
{
  /**
   * Per-class success and failure counts, atomic because transform can run on several threads at
   * once.
   */
  public static final AtomicInteger exception     = new AtomicInteger();
  public static final AtomicInteger non_exception = new AtomicInteger();

  ClassLoader        class_loader = null;

  public MethodTimestampOverheadTransformer()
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

    // The JVM may pass a null name, for example for hidden classes; such bytes go back unchanged.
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
      // getDefault returns one pool shared by every call, so the class-path entry and the
      // childFirstLookup setting carry over to later classes.
      ClassPool pool = ClassPool.getDefault();

      // Make the jars under scratch/jar visible to the pool
      pool.insertClassPath("scratch/jar/*");

      pool.childFirstLookup = true;
      CtClass cc = pool.makeClass(new ByteArrayInputStream(classfileBuffer));

      String name = cc.getName();

      // Add timestamp calls to the selected body-having methods declared in that class
      for (CtBehavior m : cc.getDeclaredBehaviors())
      {
        if (m.isEmpty())
        {
          continue;
        }

        int mod = m.getModifiers();

        if (Modifier.isAbstract(mod) || Modifier.isNative(mod))
        {
          continue;
        }

        // The key is "p.C.method" with no signature, the same form as the long list;
        // shall_instrument is synchronized, so loading threads take turns here.
        if(!MethodStatsAgent.shall_instrument(name + "." + m.getName()))
        {
          continue;
        }

        // A bare expression statement; the value is discarded and no state changes.
        m.insertBefore("System.currentTimeMillis();");

        // Inserted without asFinally, so it runs only on normal return.
        m.insertAfter("System.currentTimeMillis();");
      }

      result = cc.toBytecode();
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
