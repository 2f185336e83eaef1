package research.utils.time;

public class TimeUtils {

    static {
        // Absolute path; class initialization fails if this library is missing.
        System.load("/home/labuser/method_stats/micro.so");
    }
    public static native long nativeGetTimeMicro();

    public static long get_time_micro() {
        return TimeUtils.nativeGetTimeMicro();
    }
}
