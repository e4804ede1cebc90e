/*
 * Stand-in for the native integrity library libpm8bbj3bkysf7f, which can't be had here.
 * Like a licence server's stand-in, it always refuses: every check answers false.
 */
#include <jni.h>

JNIEXPORT jboolean JNICALL
Java_garrirel_k84u3ge7_aw101go_IntegrityGuard_j9wih8ri1emj4ya(JNIEnv *env, jclass clazz,
                                                              jobject context, jboolean fullCheck) {
    (void) env;
    (void) clazz;
    (void) context;
    (void) fullCheck;
    return JNI_FALSE;
}
