/*
 * Holds the agent's settings and shared state and runs one of several workflows that premain picks
 * from the agent argument string. In IDENTIFY mode MethodStatsTransformer times methods and calls
 * report_execution_time for slow runs; at shutdown those entries are filtered and written to
 * LONG_METHODS_FILE_PATH and a "_stack" file. PROFILE and OVERHEAD_LONG_TIME modes read that file
 * back through read_long_methods, so its layout must match what print_long_methods writes. PROFILE
 * adds MethodProfileTransformer, the two timestamp modes add MethodTimestampOverheadTransformer,
 * and every mode prints the total run time at exit.
 */
package research.utils.instrumentation;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.PrintWriter;
import java.lang.instrument.Instrumentation;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import research.utils.time.TimeUtils;

public class MethodStatsAgent
{
  /**
   * Counted by shall_instrument only in OVERHEAD_LONG_TIME mode, under the class lock.
   */
  public static int                   LONG_COUNT            = 0;
  public static int                   NON_LONG_COUNT        = 0;
  /**
   * APP_START is set as the last step of premain; print_execution_time sets APP_END and prints the
   * difference.
   */
  public static long                  APP_START             = 0;
  public static long                  APP_END               = 0;

  public static final int             MAX_STACK_DEPTH       = 16 * 1024;
  public static final int             MAX_THREADS_NUM       = 1024;

  /**
   * Trimmed keys loaded by read_long_methods before any transformer is added, then read without
   * locking.
   */
  public static Set<String>           long_methods          = new HashSet<String>();
  /**
   * Values are StackTraceElement arrays, added together with durations_map entries under the
   * durations_map lock.
   */
  public static Map<String, Object>   long_methods_stacks   = new HashMap<String, Object>();
  public static List<Long>            durations             = new ArrayList<Long>();
  public static boolean               shutdown_started      = false;
  public static final long[][]        stacktrace_status     = new long[MAX_THREADS_NUM][MAX_STACK_DEPTH];

  public static final int             OVERHEAD_ONLY         = 0;
  public static final int             IDENTIFY              = 1;
  public static final int             PROFILE               = 2;
  public static final int             OVERHEAD_ALL_TIMESTAMP= 3;
  public static final int             OVERHEAD_LONG_TIMESTAMP= 4;

  public static final String          OVERHEAD_STR          = "OVERHEAD_ONLY";
  public static final String          IDENTIFY_STR          = "IDENTIFY";
  public static final String          PROFILE_STR           = "PROFILE";
  public static final String          OVERHEAD_ALL_TIME_STR = "OVERHEAD_ALL_TIME";
  public static final String          OVERHEAD_LONG_TIME_STR = "OVERHEAD_LONG_TIME";

  /**
   * Second token in PROFILE mode; passed unchanged as the int argument of every callback
   * MethodProfileTransformer inserts.
   */
  public static int                   PROFILE_MODE          = 0;
  public static int                   AGENT_MODE            = 0;
  /**
   * Third token in IDENTIFY and PROFILE modes, second in OVERHEAD_LONG_TIME; any other mode keeps
   * the default.
   */
  public static String                LONG_METHODS_FILE_PATH= "long_methods";
  /**
   * Milliseconds, because MethodStatsTransformer compares it with differences of
   * System.currentTimeMillis; 5000 means 5 s, and only IDENTIFY mode changes it.
   */
  public static long                  LONG_THRESHOLD        = 5000;
  public static String                CALLBACK_BEFORE       = "chappie.util.StatsUtil.notify_b";
  public static String                CALLBACK_AFTER        = "chappie.util.StatsUtil.notify_a";

  public static boolean               is_long(String method)
  {
    return long_methods.contains(method.trim());
  }

  /**
   * Maps a method key to the duration of its first report; also the lock guarding both maps while
   * reporting and at shutdown.
   */
  public static final Map<String, Long> durations_map = new HashMap<String, Long>();

  /**
   * Writes a count line, a separator line, then one "method,<ms>,<key>" line per entry, the layout
   * read_long_methods parses by skipping two lines and taking column 2; the stack file lists every
   * key in long_methods_stacks, including keys filter_long_methods removed from durations_map.
   */
  public static void print_long_methods()
  {
    try
    {
      FileWriter wr = new FileWriter(LONG_METHODS_FILE_PATH.trim());
      FileWriter wr_stack = new FileWriter(LONG_METHODS_FILE_PATH + "_stack");

      PrintWriter pr = new PrintWriter(wr);
      PrintWriter st = new PrintWriter(wr_stack);

      pr.printf("Total Long Methods %d \n",durations_map.size());
      pr.printf("%s \n", "++++++++++++++++++++++++++++++++++++++++++++++");

      for (String mn : durations_map.keySet())
      {
        long d = durations_map.get(mn);
        pr.printf("method,%d,%s \n",d,mn);
      }

      for(String mn: long_methods_stacks.keySet())
      {
        StackTraceElement stack_trace[] = (StackTraceElement[]) long_methods_stacks.get(mn);

        st.print("Long Method:" + mn + "\n");

        // On HotSpot frame 0 is getStackTrace, 1 is report_execution_time and 2 the timed method,
        // so starting at 3 prints that method's callers.
        for(int s = 3; s < stack_trace.length; s++)
        {
          StackTraceElement e = stack_trace[s];

          st.printf(" %s \n",e.toString());
        }
      }

      wr.close();
      wr_stack.close();
    }
    catch (Exception e)
    {
      e.printStackTrace();
    }

  }

  /**
   * Called from code inserted by MethodStatsTransformer, on any thread; only the first report per
   * key is kept, so a later, slower run never replaces it.
   */
  public static void report_execution_time(long execution_time, String method)
  {

    if (shutdown_started)
    {
      return;
    }

    synchronized (durations_map)
    {
      if (!durations_map.containsKey(method))
      {
        // The stack is taken here, inside the slow method's exit code, so it records that call's
        // caller chain.
        long_methods_stacks.put(method.trim(),Thread.currentThread().getStackTrace());
        durations_map.put(method.trim(), execution_time);
      }
    }
  }

  public static void arg_error(String msg)
  {
    System.out.println("Argument Error. Please check README file");
    System.out.println(msg);
    System.out.println("System will exit");
    System.exit(0);
  }

  public static void print_execution_time()
  {
    APP_END = TimeUtils.get_time_micro();

    long duration = APP_END - APP_START;

    System.out
        .println(String.format("ExecutionTime:%d  microseconds", duration));
  }

  /**
   * Layouts: IDENTIFY is mode,threshold,file; PROFILE is mode,profile-mode,file,before,after;
   * OVERHEAD_LONG_TIME is mode,file; other modes use only the mode and ignore extra tokens.
   * "profile,2,long_methods,a.B.f,a.B.g" sets PROFILE_MODE 2 and both callbacks.
   */
  public static void parse(String agent_args)
  {
    if (agent_args == null)
    {
      arg_error("No Arguments Provided");
    }

    String[] tokens = agent_args.split(",");

    // split drops trailing empty strings, so only inputs like "," give zero tokens; an empty
    // string gives one empty token and fails as an unsupported mode.
    if (tokens.length == 0)
    {
      arg_error("No Arguments Provided");
    }

    String mode = tokens[0];

    if (mode.equalsIgnoreCase(OVERHEAD_STR))
    {
      AGENT_MODE = OVERHEAD_ONLY;
    }
    else if (mode.equalsIgnoreCase(IDENTIFY_STR))
    {
      AGENT_MODE = IDENTIFY;
    }
    else if (mode.equalsIgnoreCase(PROFILE_STR))
    {
      AGENT_MODE = PROFILE;
    }
    else if (mode.equalsIgnoreCase(OVERHEAD_ALL_TIME_STR))
    {
      AGENT_MODE = OVERHEAD_ALL_TIMESTAMP;
    }
    else if(mode.equalsIgnoreCase(OVERHEAD_LONG_TIME_STR))
    {
      AGENT_MODE = OVERHEAD_LONG_TIMESTAMP;
    }
    else
    {
      arg_error("Unsupported Agent MODE:" + mode);
    }

    if (AGENT_MODE == IDENTIFY)
    {
      if (tokens.length != 3)
      {
        arg_error("IDENTIFY MODE takes exactly 3 parameters");
      }

      LONG_THRESHOLD = Long.parseLong(tokens[1]);
    }
    else if (AGENT_MODE == PROFILE)
    {
      if (tokens.length != 5)
      {
        arg_error("PRFILE MODE takes exactly 5 parameters");
      }

      PROFILE_MODE = Integer.parseInt(tokens[1]);
    }

    if(AGENT_MODE == OVERHEAD_LONG_TIMESTAMP)
    {
      if (tokens.length != 2)
      {
        arg_error("OVERHEAD_LONG_TIME MODE takes exactly 2 parameters");
      }

      LONG_METHODS_FILE_PATH = tokens[1];
    }

    if (AGENT_MODE == IDENTIFY || AGENT_MODE == PROFILE)
    {
      LONG_METHODS_FILE_PATH = tokens[2];
    }

    if (AGENT_MODE == PROFILE)
    {
      CALLBACK_BEFORE = tokens[3];
      CALLBACK_AFTER = tokens[4];
    }

  }

  /**
   * Synchronized so the counters stay consistent when several loading threads reach it; outside
   * OVERHEAD_LONG_TIME every method is accepted and nothing is counted.
   */
  public static synchronized boolean shall_instrument(String method_name)
  {
    if (AGENT_MODE != OVERHEAD_LONG_TIMESTAMP)
    {
      return true;
    }

    boolean r = is_long(method_name);

    if(r)
    {
      LONG_COUNT = LONG_COUNT + 1;
    }
    else
    {
      NON_LONG_COUNT = NON_LONG_COUNT + 1;
    }

    return r;
  }

  // Drops long methods that appear as callers in another long method's stack
  public static void filter_long_methods()
  {
    for(String mn: long_methods_stacks.keySet())
    {
      mn = mn.trim();
      StackTraceElement stack_trace[] = (StackTraceElement[]) long_methods_stacks.get(mn);

      for(int s = 3; s < stack_trace.length; s++)
      {
        StackTraceElement e = stack_trace[s];
        String stack_method_name = e.toString().trim();

        // StackTraceElement.toString gives "p.C.run(C.java:12)", so cutting at "(" yields
        // "p.C.run", the same form as the keys.
        stack_method_name = stack_method_name.substring(0,stack_method_name.indexOf("("));

        // Recursive frames of the method itself do not remove it.
        if(!mn.equals(stack_method_name))
        {
          durations_map.remove(stack_method_name);
        }
      }
    }
  }

  public static void premain(String agent_args, Instrumentation instrumentation)
  {
    System.out.println("Parsing Agent Args" + agent_args);

    parse(agent_args);

    if (AGENT_MODE == IDENTIFY)
    {
      instrumentation.addTransformer(new MethodStatsTransformer());

      Runtime.getRuntime().addShutdownHook(new Thread()
      {
        @Override
        public void run()
        {
          MethodStatsAgent.print_execution_time();
          // This is set before printing so report_execution_time stops adding entries, and the
          // lock keeps out a report already past that check while the maps are iterated.
          MethodStatsAgent.shutdown_started = true;
          synchronized (MethodStatsAgent.durations_map)
          {
            MethodStatsAgent.filter_long_methods();
            System.out.println("Printing Long Methods ...");
            MethodStatsAgent.print_long_methods();
          }
        }
      });
      // Timing starts after setup, and the return keeps the general shutdown hook below from being
      // added as well.
      MethodStatsAgent.APP_START = TimeUtils.get_time_micro();
      return;
    }

    // The list is loaded before the transformers below are added, since they consult it as classes
    // load.
    if (AGENT_MODE == PROFILE || AGENT_MODE == OVERHEAD_LONG_TIMESTAMP)
    {
      read_long_methods();
    }

    if(AGENT_MODE == PROFILE)
    {
      System.out.println("Initializing MethodProfileTransformer");
      instrumentation.addTransformer(new MethodProfileTransformer());
    }

    if(AGENT_MODE == OVERHEAD_ALL_TIMESTAMP || AGENT_MODE == OVERHEAD_LONG_TIMESTAMP)
    {
      System.out.println("Initializing MethodTimestampOverheadTransformer");
      instrumentation.addTransformer(new MethodTimestampOverheadTransformer());
    }

    Runtime.getRuntime().addShutdownHook(new Thread()
    {
      @Override
      public void run()
      {
        MethodStatsAgent.print_execution_time();
      }
    });

    MethodStatsAgent.APP_START = TimeUtils.get_time_micro();
  }

  /**
   * Skips two header lines, then takes column 2 of each line, trimmed, so "method,7342,p.C.run "
   * adds "p.C.run". A missing file or a line with fewer than three columns ends the JVM with
   * status 0.
   */
  public static void read_long_methods()
  {
    try {
      File             file = new File(LONG_METHODS_FILE_PATH);
      FileReader       reader = new FileReader(file);
      BufferedReader   lr = new BufferedReader(reader);

      String           s = null;
      // Skip the two header lines
      lr.readLine();
      lr.readLine();

      while((s = lr.readLine()) != null)
      {
        String[] columns = s.split(",");
        String method_name = columns[2];
        long_methods.add(method_name.trim());
      }

      reader.close();
    }
    catch(Exception e)
    {
      System.out.println("Unable to read long methods \n");
      e.printStackTrace();
      System.exit(0);
    }

    System.out.println("Total Number of Long Methods Is" + long_methods.size() + "\n");
  }
}
