/* JNI clock for research.utils.time.TimeUtils: the current time in microseconds. */
#include <jni.h>
#include <sys/time.h>

JNIEXPORT jlong JNICALL Java_research_utils_time_TimeUtils_nativeGetTimeMicro(JNIEnv *env, jclass cls)
{
  struct timeval tv;
  gettimeofday(&tv, NULL);
  return (jlong) tv.tv_sec * 1000000 + tv.tv_usec;
}
