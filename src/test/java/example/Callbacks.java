package example;

/**
 * Example PROFILE callbacks: each prints the method name and the profile mode.
 */
public class Callbacks
{
  public static void before(String method, int profile_mode)
  {
    System.out.println("before " + method + " " + profile_mode);
  }

  public static void after(String method, int profile_mode)
  {
    System.out.println("after " + method + " " + profile_mode);
  }
}
