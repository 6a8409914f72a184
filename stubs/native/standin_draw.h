/*
 * Shared helper for the two stand-in native libraries (ffmpeg.c -> libffmpeg.so and
 * hello-jni.c -> libhello-jni.so). The app's original libraries are prebuilt native code that is
 * not part of this repository; the stand-ins exist so that System.loadLibrary succeeds and the
 * app's native methods link when its Java runs on a desktop JVM (Robolectric).
 *
 * H.264 is not decoded in C here. The stand-ins hand each chunk of Annex-B data to the Java
 * stand-in decoder com.decoder.util.DecH264 (stubs/java, backed by jcodec) through JNI and draw
 * the RGB_565 picture it returns into an android.graphics.Bitmap with Bitmap.setPixels, which
 * works for any bitmap config. If that class is not on the class path the draw reports failure.
 *
 * Everything here is static, so each library carries its own copy.
 */
#ifndef STANDIN_DRAW_H
#define STANDIN_DRAW_H

#include <jni.h>
#include <pthread.h>
#include <stdlib.h>

#define STANDIN_DECODER_CLASS "com/decoder/util/DecH264"

/*
 * Output buffer for DecoderNal, kept between calls (a global reference) and grown to the largest
 * picture seen, so a picture wider than the bitmap still comes out whole before it is cut.
 * Starts at 1920x1088, the largest size the app asks for.
 */
static pthread_mutex_t standin_out_lock = PTHREAD_MUTEX_INITIALIZER;
static jbyteArray standin_out;
static jsize standin_out_len;
static jsize standin_out_want = 1920 * 1088 * 2;

/* Result codes of standin_decode_into_bitmap (the app only tests for 0). */
#define STANDIN_DRAWN 0       /* a picture was drawn into the bitmap */
#define STANDIN_NO_PICTURE 1  /* the data was taken (e.g. SPS/PPS) but gave no picture */
#define STANDIN_ERROR (-1)    /* bad arguments, no decoder, decode error */

static jboolean standin_clear_exception(JNIEnv *env)
{
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        return JNI_TRUE;
    }
    return JNI_FALSE;
}

/* Looks up the Java decoder class; NULL (and no pending exception) if it is missing. */
static jclass standin_decoder_class(JNIEnv *env)
{
    jclass cls = (*env)->FindClass(env, STANDIN_DECODER_CLASS);
    if (cls == NULL) {
        standin_clear_exception(env);
    }
    return cls;
}

/* Calls DecH264.InitDecoder() so the next stream starts from a fresh decoder. */
static int standin_init_decoder(JNIEnv *env)
{
    jclass cls = standin_decoder_class(env);
    if (cls == NULL) {
        return STANDIN_ERROR;
    }
    jmethodID init = (*env)->GetStaticMethodID(env, cls, "InitDecoder", "()I");
    if (init == NULL) {
        standin_clear_exception(env);
        (*env)->DeleteLocalRef(env, cls);
        return STANDIN_ERROR;
    }
    jint ret = (*env)->CallStaticIntMethod(env, cls, init);
    (*env)->DeleteLocalRef(env, cls);
    if (standin_clear_exception(env)) {
        return STANDIN_ERROR;
    }
    return ret < 0 ? STANDIN_ERROR : 0;
}

/*
 * Decodes data[0..len) (Annex-B) with DecH264.DecoderNal and, when a picture comes out, draws it
 * into the bitmap: the picture goes to the top-left corner, cut to the bitmap's size, and the
 * rest of the bitmap is made opaque black.
 */
static int standin_decode_into_bitmap(JNIEnv *env, jobject bitmap, jbyteArray data, jint len)
{
    if (bitmap == NULL || data == NULL || len <= 0 || len > (*env)->GetArrayLength(env, data)) {
        return STANDIN_ERROR;
    }
    jclass bmpClass = (*env)->GetObjectClass(env, bitmap);
    jmethodID getWidth = (*env)->GetMethodID(env, bmpClass, "getWidth", "()I");
    jmethodID getHeight = (*env)->GetMethodID(env, bmpClass, "getHeight", "()I");
    jmethodID setPixels = (*env)->GetMethodID(env, bmpClass, "setPixels", "([IIIIIII)V");
    (*env)->DeleteLocalRef(env, bmpClass);
    if (getWidth == NULL || getHeight == NULL || setPixels == NULL) {
        standin_clear_exception(env);
        return STANDIN_ERROR;
    }
    jint bw = (*env)->CallIntMethod(env, bitmap, getWidth);
    jint bh = (*env)->CallIntMethod(env, bitmap, getHeight);
    if (standin_clear_exception(env) || bw <= 0 || bh <= 0) {
        return STANDIN_ERROR;
    }

    jclass dec = standin_decoder_class(env);
    if (dec == NULL) {
        return STANDIN_ERROR;
    }
    jmethodID decodeNal = (*env)->GetStaticMethodID(env, dec, "DecoderNal", "([BI[I[B)I");
    if (decodeNal == NULL) {
        standin_clear_exception(env);
        (*env)->DeleteLocalRef(env, dec);
        return STANDIN_ERROR;
    }
    jintArray info = (*env)->NewIntArray(env, 4);
    if (info == NULL) {
        standin_clear_exception(env);
        (*env)->DeleteLocalRef(env, dec);
        return STANDIN_ERROR;
    }

    pthread_mutex_lock(&standin_out_lock);
    jsize need = (jsize) bw * bh * 2;
    if (need < standin_out_want) {
        need = standin_out_want;
    }
    if (standin_out == NULL || standin_out_len < need) {
        if (standin_out != NULL) {
            (*env)->DeleteGlobalRef(env, standin_out);
            standin_out = NULL;
            standin_out_len = 0;
        }
        jbyteArray local = (*env)->NewByteArray(env, need);
        if (local != NULL) {
            standin_out = (*env)->NewGlobalRef(env, local);
            standin_out_len = need;
            (*env)->DeleteLocalRef(env, local);
        }
    }
    jbyteArray out = standin_out;
    if (out == NULL) {
        pthread_mutex_unlock(&standin_out_lock);
        standin_clear_exception(env);
        (*env)->DeleteLocalRef(env, info);
        (*env)->DeleteLocalRef(env, dec);
        return STANDIN_ERROR;
    }
    jint ret = (*env)->CallStaticIntMethod(env, dec, decodeNal, data, len, info, out);
    (*env)->DeleteLocalRef(env, dec);
    if (standin_clear_exception(env) || ret < 0) {
        pthread_mutex_unlock(&standin_out_lock);
        (*env)->DeleteLocalRef(env, info);
        return STANDIN_ERROR;
    }
    jint dims[4];
    (*env)->GetIntArrayRegion(env, info, 0, 4, dims);
    (*env)->DeleteLocalRef(env, info);
    jint dw = dims[2];
    jint dh = dims[3];
    if (ret == 0 || dw <= 0 || dh <= 0) {
        pthread_mutex_unlock(&standin_out_lock);
        return STANDIN_NO_PICTURE;
    }
    if ((jsize) dw * dh * 2 > standin_out_want) {
        standin_out_want = (jsize) dw * dh * 2;   /* the next call gets a big enough buffer */
    }

    /* DecH264 wrote as many whole rows of dw pixels as fit into out. */
    jint rows = ret / (dw * 2);
    if (rows > dh) rows = dh;
    if (rows > bh) rows = bh;
    jint cols = dw < bw ? dw : bw;

    jint *argb = calloc((size_t) bw * bh, sizeof(jint));
    jbyte *rgb565 = (*env)->GetByteArrayElements(env, out, NULL);
    if (argb == NULL || rgb565 == NULL) {
        free(argb);
        if (rgb565 != NULL) (*env)->ReleaseByteArrayElements(env, out, rgb565, JNI_ABORT);
        pthread_mutex_unlock(&standin_out_lock);
        standin_clear_exception(env);
        return STANDIN_ERROR;
    }
    for (jint i = 0; i < bw * bh; i++) {
        argb[i] = (jint) 0xff000000;
    }
    const unsigned char *src = (const unsigned char *) rgb565;
    for (jint y = 0; y < rows; y++) {
        for (jint x = 0; x < cols; x++) {
            unsigned int p = src[2 * (y * dw + x)] | (src[2 * (y * dw + x) + 1] << 8);
            unsigned int r = (p >> 11) & 31, g = (p >> 5) & 63, b = p & 31;
            r = (r << 3) | (r >> 2);
            g = (g << 2) | (g >> 4);
            b = (b << 3) | (b >> 2);
            argb[y * bw + x] = (jint) (0xff000000u | (r << 16) | (g << 8) | b);
        }
    }
    (*env)->ReleaseByteArrayElements(env, out, rgb565, JNI_ABORT);
    pthread_mutex_unlock(&standin_out_lock);

    jintArray pixels = (*env)->NewIntArray(env, bw * bh);
    if (pixels == NULL) {
        free(argb);
        standin_clear_exception(env);
        return STANDIN_ERROR;
    }
    (*env)->SetIntArrayRegion(env, pixels, 0, bw * bh, argb);
    free(argb);
    (*env)->CallVoidMethod(env, bitmap, setPixels, pixels, 0, bw, 0, 0, bw, bh);
    (*env)->DeleteLocalRef(env, pixels);
    if (standin_clear_exception(env)) {
        return STANDIN_ERROR;  /* e.g. an immutable or recycled bitmap */
    }
    return STANDIN_DRAWN;
}

#endif
