/*
 * Stand-in for the native part of the library (the one Natives loads; the real one is not in
 * this project). Written for this project: every check finds nothing. It exports the external
 * functions of com.zallador.talsec_security.security.api.Natives under their JNI names and
 * answers in the framing of com.zallador.talsec.security.NativeCodec: payload bytes, then a
 * checksum byte (k1 XOR every payload byte), the whole frame XOR k2.
 * Built by pom.xml (exec-maven-plugin, phase process-classes) into target/native/lib.so.
 */
#include <jni.h>

#define FN(name) JNICALL Java_com_zallador_talsec_1security_security_api_Natives_##name

static const jbyte EMPTY_LIST[] = {0};    /* no entries: just the closing 0 */
static const jbyte NO_INDICES[] = {0};    /* no indices: just the closing 0 */
static const jbyte CLEAN[] = {0};         /* verdict: not detected */
static const jbyte IGNORED[] = {(jbyte) 0xFD}; /* NativeCodec.ignoredResponse: nothing to report */

static jbyteArray frame(JNIEnv *env, const jbyte *payload, jsize len, jbyte k1, jbyte k2) {
    jbyte out[16];
    jbyte sum = k1;
    for (jsize i = 0; i < len; i++) {
        sum ^= payload[i];
        out[i] = payload[i] ^ k2;
    }
    out[len] = sum ^ k2;
    jbyteArray result = (*env)->NewByteArray(env, len + 1);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, len + 1, out);
    return result;
}

JNIEXPORT void FN(start)(JNIEnv *env, jobject self, jobject context, jboolean enableTestListener) {}
JNIEXPORT void FN(stop)(JNIEnv *env, jobject self) {}

/* b: installed packages of interest -> none */
JNIEXPORT jbyteArray FN(b)(JNIEnv *env, jobject self, jbyte k1, jbyte k2) {
    return frame(env, EMPTY_LIST, 1, k1, k2);
}

/* c: verdict on the given source dirs -> clean */
JNIEXPORT jbyteArray FN(c)(JNIEnv *env, jobject self, jbyteArray dirs, jbyte k1, jbyte k2) {
    return frame(env, CLEAN, 1, k1, k2);
}

/* l, q: indices of what was found -> none */
JNIEXPORT jbyteArray FN(l)(JNIEnv *env, jobject self, jbyte k1, jbyte k2) {
    return frame(env, NO_INDICES, 1, k1, k2);
}

JNIEXPORT jbyteArray FN(q)(JNIEnv *env, jobject self, jbyte k1, jbyte k2) {
    return frame(env, NO_INDICES, 1, k1, k2);
}

/* a, m: verdicts -> clean */
JNIEXPORT jbyteArray FN(a)(JNIEnv *env, jobject self, jbyte k1, jbyte k2) {
    return frame(env, CLEAN, 1, k1, k2);
}

JNIEXPORT jbyteArray FN(m)(JNIEnv *env, jobject self, jbyte k1, jbyte k2) {
    return frame(env, CLEAN, 1, k1, k2);
}

/* i: finding as a string -> none (NativeCodec.ignoredResponse: no result) */
JNIEXPORT jbyteArray FN(i)(JNIEnv *env, jobject self, jobject context, jbyteArray extras, jbyte k1, jbyte k2) {
    return frame(env, IGNORED, 1, k1, k2);
}

/* p: package check -> payload {0}, not rooted */
JNIEXPORT jbyteArray FN(p)(JNIEnv *env, jobject self, jstring packageName, jbyte xorLevel, jbyte seed) {
    return frame(env, CLEAN, 1, xorLevel, seed);
}
