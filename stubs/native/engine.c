/*
 * Stand-in for the game engine's native library (built as libenginestandin.so, loaded by
 * walnut.JniNativeHelper). It takes the Android context the Java side hands it and the touch
 * events pushed through NativeAPI.PushTouchEvent, and prints each one on a line to stdout.
 * PushTouchEvent answers the number of touch events the engine has taken so far.
 */
#include <jni.h>
#include <stdio.h>

static jobject engine_context;
static jobject engine_assets;
static jint events_taken;

static void class_name(JNIEnv *env, jobject obj, char *out, size_t size) {
    jclass cls = (*env)->GetObjectClass(env, obj);
    jclass class_cls = (*env)->FindClass(env, "java/lang/Class");
    jmethodID get_name = (*env)->GetMethodID(env, class_cls, "getName", "()Ljava/lang/String;");
    jstring name = (jstring) (*env)->CallObjectMethod(env, cls, get_name);
    const char *chars = (*env)->GetStringUTFChars(env, name, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, name, chars);
}

JNIEXPORT void JNICALL Java_walnut_JniNativeHelper_nativeSetContext(JNIEnv *env, jclass cls,
        jobject context, jobject assets) {
    char context_name[256] = "null", assets_name[256] = "null";
    if (engine_context != NULL) (*env)->DeleteGlobalRef(env, engine_context);
    if (engine_assets != NULL) (*env)->DeleteGlobalRef(env, engine_assets);
    engine_context = context != NULL ? (*env)->NewGlobalRef(env, context) : NULL;
    engine_assets = assets != NULL ? (*env)->NewGlobalRef(env, assets) : NULL;
    if (context != NULL) class_name(env, context, context_name, sizeof context_name);
    if (assets != NULL) class_name(env, assets, assets_name, sizeof assets_name);
    printf("[engine] context %s, assets %s\n", context_name, assets_name);
    fflush(stdout);
}

static const char *type_name(jint type) {
    switch (type) {
        case 1: return "began";
        case 2: return "moved";
        case 3: return "ended";
        case 4: return "cancelled";
        default: return "unknown";
    }
}

JNIEXPORT jint JNICALL Java_com_misarel_tsumtsum_heengine_NativeAPI_PushTouchEvent(JNIEnv *env,
        jclass cls, jint pointer_id, jint type, jint x, jint y, jlong time, jfloat pressure) {
    events_taken++;
    printf("[engine] touch %s pointer=%d x=%d y=%d time=%lld pressure=%.3f\n", type_name(type),
           (int) pointer_id, (int) x, (int) y, (long long) time, (double) pressure);
    fflush(stdout);
    return events_taken;
}
