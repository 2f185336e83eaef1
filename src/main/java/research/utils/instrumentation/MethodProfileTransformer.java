/*
 * Rewrites each loaded class so that methods named in MethodStatsAgent's long-method list call a
 * before callback on entry and an after callback on normal return. transform returns unchanged any
 * class with a null name or a name caught by the checks below. It parses every other class with
 * Javassist's default pool, edits each concrete, non-empty declared method or constructor whose
 * "Class.method" key is_long accepts, and returns the compiled bytes. Callback names, PROFILE_MODE
 * and the list come from MethodStatsAgent, so parse and read_long_methods must run before premain
 * registers this transformer.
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

public class MethodProfileTransformer implements ClassFileTransformer
{
  /**
   * Per-class outcome counts, static and atomic because the JVM may call transform from several
   * class-loading threads at once.
   */
  public static final AtomicInteger exception     = new AtomicInteger();
  public static final AtomicInteger non_exception = new AtomicInteger();
  ClassLoader        class_loader = null;

  public MethodProfileTransformer()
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

    // Matches ListItr anywhere in the name, so a non-JDK class such as a.FooListItr is skipped
    // too.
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

    if (className.startsWith("chappie"))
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

      // Instrument the long body-having methods declared in that class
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

        // Keys carry no signature, so all overloads of one name share a single entry in the long
        // list.
        final String method_name = name + "." + m.getName();

        boolean is_long = MethodStatsAgent.is_long(method_name);

        System.out.println(method_name + ":" + is_long);

        if (is_long)
        {
          // With CALLBACK_BEFORE "a.B.f", method "p.C.run" and PROFILE_MODE 2 this yields
          // a.B.f("p.C.run",2); Javassist compiles that text, so the callback must resolve to a
          // static method taking a String and an int.
          String before_call = String.format("%s(\"%s\",%d);",
              MethodStatsAgent.CALLBACK_BEFORE, method_name,
              MethodStatsAgent.PROFILE_MODE);
          String after_call = String.format("%s(\"%s\",%d);",
              MethodStatsAgent.CALLBACK_AFTER, method_name,
              MethodStatsAgent.PROFILE_MODE);

          m.insertBefore(before_call);

          // insertAfter without asFinally runs only on normal return, so a method that throws
          // skips the after callback.
          m.insertAfter(after_call);
        }
      }

      result = cc.toBytecode();
      // Removing the CtClass from the shared pool after toBytecode keeps the pool from holding
      // every transformed class.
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
