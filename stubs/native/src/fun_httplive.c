/* Stand-in for libfun_httplive (com.bravatro.weibo.player.MediaLiver): serves no RTSP relay of the HLS
 * stream; start only reports success and close has nothing to stop. */
#include <jni.h>

JNIEXPORT jboolean JNICALL Java_com_bravatro_weibo_player_MediaLiver_start(JNIEnv *env, jobject self,
		jstring url, jstring pathTmp, jint rtspPort)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_bravatro_weibo_player_MediaLiver_close(JNIEnv *env, jobject self)
{
}
