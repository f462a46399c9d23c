/* Stand-in for libfun_3gpclip (com.bravatro.weibo.common.MediaHelper): videoClip cuts nothing; it copies
 * the input video to the output file whatever the start and end times. */
#include <jni.h>
#include "copy.h"

JNIEXPORT jboolean JNICALL Java_com_bravatro_weibo_common_MediaHelper_videoClip(JNIEnv *env, jobject self,
		jstring input, jstring output, jint start, jint end)
{
	const char *src = (*env)->GetStringUTFChars(env, input, NULL);
	const char *dst = (*env)->GetStringUTFChars(env, output, NULL);
	int ret = copy_file(src, dst, NULL, NULL);
	(*env)->ReleaseStringUTFChars(env, input, src);
	(*env)->ReleaseStringUTFChars(env, output, dst);
	return ret == 0 ? JNI_TRUE : JNI_FALSE;
}
