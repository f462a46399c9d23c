/* Stand-in for libfilter (com.bravatro.FilterExecutor): apply_all_audio mixes nothing; it copies the
 * source video to the destination, with progress() rising to 100 and cancel() stopping the copy. */
#include <jni.h>
#include "copy.h"

static volatile int g_progress, g_cancel;

JNIEXPORT jint JNICALL Java_com_bravatro_FilterExecutor_apply_1all_1audio(JNIEnv *env, jobject self,
		jstring srcPath, jstring dstPath, jint soundScale, jobjectArray soundPaths, jintArray begins,
		jstring musicPath, jint musicScale, jboolean fadeIn)
{
	const char *src = (*env)->GetStringUTFChars(env, srcPath, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, dstPath, NULL);
	int ret;
	g_progress = g_cancel = 0;
	ret = copy_file(src, dst, &g_progress, &g_cancel);
	(*env)->ReleaseStringUTFChars(env, srcPath, src);
	(*env)->ReleaseStringUTFChars(env, dstPath, dst);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_bravatro_FilterExecutor_progress(JNIEnv *env, jobject self)
{
	return g_progress;
}

JNIEXPORT void JNICALL Java_com_bravatro_FilterExecutor_cancel(JNIEnv *env, jobject self)
{
	g_cancel = 1;
}
