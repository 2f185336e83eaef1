package research.utils.time;

public class TimeUtils {

    static {
        // Absolute path from the micro.so.path property, else the default; class initialization fails if this library is missing.
        System.load(System.getProperty("micro.so.path", "/home/labuser/method_stats/micro.so"));
    }
    public static native long nativeGetTimeMicro();

    public static long get_time_micro() {
        return TimeUtils.nativeGetTimeMicro();
    }
}
