/*
 * Stand-in for the native Cocos2d-x game, library "game": the Java side's native callbacks
 * print one line each through Java's System.out, so that runs and tests can read what the game
 * received. There is no game here.
 */
#include <jni.h>
#include <stdio.h>

static void game_println(JNIEnv *env, const char *line)
{
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jfieldID outField = (*env)->GetStaticFieldID(env, system, "out", "Ljava/io/PrintStream;");
    jobject out = (*env)->GetStaticObjectField(env, system, outField);
    jclass printStream = (*env)->GetObjectClass(env, out);
    jmethodID println = (*env)->GetMethodID(env, printStream, "println", "(Ljava/lang/String;)V");
    (*env)->CallVoidMethod(env, out, println, (*env)->NewStringUTF(env, line));
}

JNIEXPORT void JNICALL Java_com_jalritec_blepiano_PianoDevice_onCommand(JNIEnv *env, jobject self,
        jint no, jint mag, jint press)
{
    char line[64];
    snprintf(line, sizeof line, "game: onCommand %d %d %d", (int) no, (int) mag, (int) press);
    game_println(env, line);
}

JNIEXPORT void JNICALL Java_com_jalritec_blepiano_PianoConnector_onConnected(JNIEnv *env, jobject self)
{
    game_println(env, "game: onConnected");
}

JNIEXPORT void JNICALL Java_com_jalritec_blepiano_PianoConnector_onDisconnected(JNIEnv *env, jobject self,
        jint type)
{
    char line[64];
    snprintf(line, sizeof line, "game: onDisconnected %d", (int) type);
    game_println(env, line);
}
