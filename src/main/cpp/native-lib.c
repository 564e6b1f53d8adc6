/* The app's own native library (libnative-lib.so): FFmpeg set-up for the audio engine. */
#include <jni.h>
#include <libavformat/avformat.h>

JNIEXPORT void JNICALL
Java_com_prilaren_indie_App_initFFMPEG(JNIEnv *env, jobject thiz) {
    (void) env;
    (void) thiz;
    /* Muxers, demuxers and codecs register themselves since FFmpeg 4; the network layer does not. */
    avformat_network_init();
}
