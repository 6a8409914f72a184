/*
 * Stand-in for the app's native library "ffmpeg" (libffmpeg.so), the software video decoder
 * that MyTextureView and SocketView load in their static blocks and use when
 * Socket_Player.decodeType is "SWFFMPEG". The original is a prebuilt native library that is not
 * part of this repository; without a library of this name System.loadLibrary("ffmpeg") throws
 * UnsatisfiedLinkError on a desktop JVM (Robolectric). Written only from the callers in this
 * repository; it implements their stream-decoding natives:
 *
 *   static void openVideoStream()   MyTextureView, SocketView: called once when the view is set
 *                                   up; starts a fresh decoder (DecH264.InitDecoder()).
 *   static int drawRaw(Bitmap bmp, byte[] data, int len, int mode)
 *                                   MyTextureView, SocketView (VideoRenderThread and FrameRenderer
 *                                   pass the frame length and the resolution mode 1/2/3). Decodes
 *                                   data[0..len), one Annex-B
 *                                   H.264 NAL unit or access unit, and draws the picture into bmp
 *                                   (top-left, cut to bmp's size, rest black). mode is not needed:
 *                                   the bitmap chosen for it gives the size.
 *                                   Returns 0 when a picture was drawn (the callers then show
 *                                   bmp), 1 when the data gave no picture (SPS, PPS, ...), -1 on
 *                                   an error.
 *
 * The decoding itself is done by the Java stand-in com.decoder.util.DecH264 (see
 * standin_draw.h). The file-playback natives of PlayVideoThread are in hello-jni.c.
 *
 * Build (from the repository root):
 *   gcc -shared -fPIC -O2 -Wall -I "$JAVA_HOME/include" -I "$JAVA_HOME/include/linux" \
 *       -o target/native/libffmpeg.so stubs/native/ffmpeg.c
 */
#include <jni.h>

#include "standin_draw.h"

JNIEXPORT void JNICALL
Java_com_gallazo_w_1dvp2p_1hd_MyTextureView_openVideoStream(JNIEnv *env, jclass cls)
{
    (void) cls;
    standin_init_decoder(env);
}

JNIEXPORT jint JNICALL
Java_com_gallazo_w_1dvp2p_1hd_MyTextureView_drawRaw(JNIEnv *env, jclass cls, jobject bitmap,
                                                     jbyteArray data, jint len, jint mode)
{
    (void) cls;
    (void) mode;
    return standin_decode_into_bitmap(env, bitmap, data, len);
}

JNIEXPORT void JNICALL
Java_com_gallazo_w_1dvp2p_1hd_SocketView_openVideoStream(JNIEnv *env, jclass cls)
{
    (void) cls;
    standin_init_decoder(env);
}

JNIEXPORT jint JNICALL
Java_com_gallazo_w_1dvp2p_1hd_SocketView_drawRaw(JNIEnv *env, jclass cls, jobject bitmap,
                                                  jbyteArray data, jint len, jint mode)
{
    (void) cls;
    (void) mode;
    return standin_decode_into_bitmap(env, bitmap, data, len);
}
