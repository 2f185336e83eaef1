/*
 * Integration tests that start the built agent jar on the example application in a child JVM,
 * taking the jar, native library and example classpath from system properties, then check the
 * merged console output and the files the agent leaves in a per-test temporary directory. Most
 * tests only vary the agent argument string and, where a mode reads one, write a long-methods file
 * first. The final test runs the overhead transformer in this JVM instead, after setting the
 * agent's static mode and method list, and inspects the rewritten bytecode with Javassist.
 */
package research.utils.instrumentation;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javassist.ClassPool;
import javassist.CtBehavior;
import javassist.CtClass;
import javassist.expr.ExprEditor;
import javassist.expr.MethodCall;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Runs the built agent jar on the example application in a child JVM, as users start it.
 */
class MethodStatsAgentIT
{
  @TempDir
  Path dir;

  /**
   * A null argument string yields a bare -javaagent:jar with no '=' part. The child runs in the
   * temp directory, so relative file names in the arguments resolve there, and stderr is merged
   * into the returned text. Output is read fully before waitFor so the child cannot stall on a
   * full pipe.
   */
  String run(String agent_args) throws Exception
  {
    List<String> cmd = new ArrayList<String>();
    cmd.add(Paths.get(System.getProperty("java.home"), "bin", "java").toString());
    cmd.add("-Dmicro.so.path=" + System.getProperty("micro.so"));
    cmd.add("-javaagent:" + System.getProperty("agent.jar") + (agent_args == null ? "" : "=" + agent_args));
    cmd.add("-cp");
    cmd.add(System.getProperty("example.classes"));
    cmd.add("example.Main");
    Process p = new ProcessBuilder(cmd).directory(dir.toFile()).redirectErrorStream(true).start();
    String out = new String(p.getInputStream().readAllBytes());
    p.waitFor();
    return out;
  }

  void write_long_methods(String... methods) throws Exception
  {
    // Layout: a header with the count, a "++++" line, then one "method,300,name" line each; two
    // names give "Total Long Methods 2" plus two method lines.
    StringBuilder sb = new StringBuilder("Total Long Methods " + methods.length + " \n++++ \n");
    for (String m : methods)
    {
      sb.append("method,300," + m + " \n");
    }
    Files.writeString(dir.resolve("long_methods"), sb.toString());
  }

  @Test
  void identify_writes_innermost_slow_methods_and_their_stacks() throws Exception
  {
    long start = System.nanoTime();
    String out = run("IDENTIFY,200,long_methods");
    // Wall-clock length of the whole child run in microseconds, an upper bound for the time the
    // agent reports.
    long wall_micro = (System.nanoTime() - start) / 1000;
    // The optional minus lets a negative time still match, so the range check below fails showing
    // the value instead of the find failing.
    Matcher time = Pattern.compile("ExecutionTime:(-?\\d+)  microseconds").matcher(out);
    assertTrue(out.contains("Example done") && time.find(), out);
    long execution_time = Long.parseLong(time.group(1));
    assertTrue(execution_time > 0 && execution_time <= wall_micro, execution_time + " > " + wall_micro);

    List<String> lines = Files.readAllLines(dir.resolve("long_methods"));
    // With a 200 ms threshold only work (300 ms sleep) and rec (250 ms per call) should be listed,
    // hence a count of 2.
    assertTrue(lines.get(0).startsWith("Total Long Methods 2 ") && lines.get(1).startsWith("+++"), lines.toString());
    String body = String.join("\n", lines.subList(2, lines.size()));
    // Only the innermost slow methods stay: work (called by outer and main) and the recursive rec.
    assertTrue(body.matches("(?s).*method,\\d+,example\\.Main\\.work .*"), body);
    assertTrue(body.matches("(?s).*method,\\d+,example\\.Main\\.rec .*"), body);
    assertFalse(body.contains("Main.fast") || body.contains("Main.outer") || body.contains("Main.main"), body);

    String stack = Files.readString(dir.resolve("long_methods_stack"));
    // Each slow method is followed by its caller frames, so work's first caller line is outer.
    assertTrue(stack.contains("Long Method:example.Main.work\n example.Main.outer("), stack);
  }

  @Test
  void profile_calls_callbacks_around_listed_methods_only() throws Exception
  {
    write_long_methods("example.Main.work");
    // Mode 7 is passed through and echoed by the callbacks.
    String out = run("PROFILE,7,long_methods,example.Callbacks.before,example.Callbacks.after");
    int before = out.indexOf("before example.Main.work 7\n");
    int after = out.indexOf("after example.Main.work 7\n");
    assertTrue(before >= 0 && after > before, out);
    // The first "before " must be work's, so no other method triggered a callback earlier; the
    // same holds for "after ".
    assertEquals(before, out.indexOf("before "), out);
    assertEquals(after, out.indexOf("after "), out);
    assertTrue(out.contains("Example done") && out.contains("ExecutionTime:"), out);
  }

  @Test
  void overhead_modes_run_the_app_and_print_execution_time() throws Exception
  {
    for (String mode : new String[] { "OVERHEAD_ONLY", "OVERHEAD_ALL_TIME" })
    {
      String out = run(mode);
      assertTrue(out.contains("Example done") && out.contains("ExecutionTime:"), out);
    }
  }

  @Test
  void overhead_long_time_reads_and_counts_the_long_methods() throws Exception
  {
    write_long_methods("example.Main.work", "example.Main.rec");
    String out = run("OVERHEAD_LONG_TIME,long_methods");
    assertTrue(out.contains("Total Number of Long Methods Is2"), out);
    assertTrue(out.contains("Example done") && out.contains("ExecutionTime:"), out);
  }

  @Test
  void argument_errors_and_a_missing_file_stop_before_the_app() throws Exception
  {
    // Each case pairs agent arguments with the expected message; null means no arguments.
    String[][] cases = {
        { null, "No Arguments Provided" },
        { "FOO", "Unsupported Agent MODE:FOO" },
        { "IDENTIFY,200", "IDENTIFY MODE takes exactly 3 parameters" },
        { "PROFILE,1,long_methods", "MODE takes exactly 5 parameters" },
        { "OVERHEAD_LONG_TIME,missing_file", "Unable to read long methods" } };
    for (String[] c : cases)
    {
      String out = run(c[0]);
      assertTrue(out.contains(c[1]), out);
      assertFalse(out.contains("Example done"), out);
    }
  }

  /** Names of the example's methods that hold a clock read after the overhead transformer. */
  static Set<String> timed_methods() throws Exception
  {
    byte[] bytes = example.Main.class.getResourceAsStream("Main.class").readAllBytes();
    // Only the class name and bytes are given; loader, class and protection domain are null.
    byte[] out = new MethodTimestampOverheadTransformer().transform(null, "example/Main", null, null, bytes);
    Set<String> timed = new HashSet<String>();
    CtClass cc = ClassPool.getDefault().makeClass(new ByteArrayInputStream(out));
    for (CtBehavior m : cc.getDeclaredBehaviors())
    {
      m.instrument(new ExprEditor()
      {
        @Override
        public void edit(MethodCall c)
        {
          // Any currentTimeMillis call marks the enclosing behavior's name.
          if (c.getMethodName().equals("currentTimeMillis"))
          {
            timed.add(m.getName());
          }
        }
      });
    }
    // Detaching removes the class from the default pool, so the next call can build the same name
    // again.
    cc.detach();
    return timed;
  }

  @Test
  void overhead_transformer_times_all_methods_or_the_listed_ones() throws Exception
  {
    // The transformer reads these static fields, which persist for the rest of this JVM.
    MethodStatsAgent.AGENT_MODE = MethodStatsAgent.OVERHEAD_ALL_TIMESTAMP;
    assertEquals(Set.of("main", "outer", "work", "rec", "fast"), timed_methods());

    MethodStatsAgent.AGENT_MODE = MethodStatsAgent.OVERHEAD_LONG_TIMESTAMP;
    // The name must be listed before transforming, or work would not be timed.
    MethodStatsAgent.long_methods.add("example.Main.work");
    assertEquals(Set.of("work"), timed_methods());
  }
}
