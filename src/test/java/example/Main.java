package example;

/**
 * Example application for the agent: work() is slow and called by outer(), rec() is slow and
 * recursive, fast() is fast.
 */
public class Main
{
  public static void main(String[] args) throws Exception
  {
    outer();
    rec(1);
    fast();
    System.out.println("Example done");
  }

  static void outer() throws Exception
  {
    work();
  }

  static void work() throws Exception
  {
    Thread.sleep(300);
  }

  static void rec(int n) throws Exception
  {
    Thread.sleep(250);
    if (n > 0)
    {
      rec(n - 1);
    }
  }

  static int fast()
  {
    return 1 + 1;
  }
}
