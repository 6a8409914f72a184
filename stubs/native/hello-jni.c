/*
 * Stand-in for the app's native library "hello-jni" (libhello-jni.so), loaded next to "ffmpeg" in
 * the static blocks of MyTextureView, SocketView and PlayVideoThread. The original is a prebuilt
 * native library that is not part of this repository; without a library of this name
 * System.loadLibrary("hello-jni") throws UnsatisfiedLinkError on a desktop JVM (Robolectric).
 * Written only from the callers in this repository. It holds the file-playback natives of
 * PlayVideoThread (the stream-decoding natives are in ffmpeg.c; the JVM finds a native method in
 * any library loaded by the class's loader):
 *
 *   static void openVideoFile(String path)
 *       Opens the file (closing any earlier one). A RIFF/WAVE file is an audio file: its "data"
 *       chunk is what decodeAudio returns. Anything else is read as a raw Annex-B H.264 stream
 *       and a fresh decoder is started (DecH264.InitDecoder()).
 *   static int drawFrame(Bitmap bmp)
 *       Reads NAL units from the stream until one gives a picture and draws it into bmp
 *       (top-left, cut to bmp's size, rest black). Returns 0 when a picture was drawn (the caller
 *       counts it for fps), 1 at the end of the stream or for an audio file, -1 when no file is
 *       open, bmp is null or the data cannot be decoded.
 *   static byte[] decodeAudio()
 *       The next block (up to 4096 bytes) of the WAVE file's sample data, unchanged, for
 *       AudioTrack.write; an empty array at the end, for a video file or with no file open.
 *
 * The decoding itself is done by the Java stand-in com.decoder.util.DecH264 (see
 * standin_draw.h). One player at a time (the natives are static); a mutex guards the state.
 *
 * Build (from the repository root):
 *   gcc -shared -fPIC -O2 -Wall -I "$JAVA_HOME/include" -I "$JAVA_HOME/include/linux" \
 *       -o target/native/libhello-jni.so stubs/native/hello-jni.c
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#include "standin_draw.h"

#define READ_CHUNK 65536
#define MAX_NAL (16 * 1024 * 1024)
#define AUDIO_BLOCK 4096

static pthread_mutex_t player_lock = PTHREAD_MUTEX_INITIALIZER;
static FILE *player_file;
static int player_is_audio;
static unsigned long audio_left;      /* bytes of the WAVE data chunk not yet returned */
static unsigned char *nal_buf;        /* bytes read from the stream and not yet decoded */
static size_t nal_len, nal_pos, nal_cap;
static int file_eof;

static void close_player(void)
{
    if (player_file != NULL) {
        fclose(player_file);
        player_file = NULL;
    }
    free(nal_buf);
    nal_buf = NULL;
    nal_len = nal_pos = nal_cap = 0;
    file_eof = 0;
    player_is_audio = 0;
    audio_left = 0;
}

static unsigned long le32(const unsigned char *p)
{
    return (unsigned long) p[0] | ((unsigned long) p[1] << 8) | ((unsigned long) p[2] << 16)
        | ((unsigned long) p[3] << 24);
}

/* If the file is RIFF/WAVE, leaves it at the start of the sample data and returns 1. */
static int open_wave(FILE *f)
{
    unsigned char h[12];
    if (fread(h, 1, 12, f) != 12 || memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0) {
        rewind(f);
        return 0;
    }
    unsigned char c[8];
    while (fread(c, 1, 8, f) == 8) {
        unsigned long size = le32(c + 4);
        if (memcmp(c, "data", 4) == 0) {
            audio_left = size;
            return 1;
        }
        if (fseek(f, (long) (size + (size & 1)), SEEK_CUR) != 0) {
            break;
        }
    }
    audio_left = 0;     /* a WAVE file without sample data */
    return 1;
}

/* Appends more of the file to nal_buf; 0 when nothing more can be read. */
static int read_more(void)
{
    if (file_eof || player_file == NULL) {
        return 0;
    }
    if (nal_pos > 0) {
        memmove(nal_buf, nal_buf + nal_pos, nal_len - nal_pos);
        nal_len -= nal_pos;
        nal_pos = 0;
    }
    if (nal_cap - nal_len < READ_CHUNK) {
        if (nal_cap >= MAX_NAL) {
            return 0;
        }
        size_t cap = nal_cap == 0 ? 4 * READ_CHUNK : nal_cap * 2;
        unsigned char *b = realloc(nal_buf, cap);
        if (b == NULL) {
            return 0;
        }
        nal_buf = b;
        nal_cap = cap;
    }
    size_t n = fread(nal_buf + nal_len, 1, nal_cap - nal_len, player_file);
    if (n == 0) {
        file_eof = 1;
        return 0;
    }
    nal_len += n;
    return 1;
}

/* Offset of the first 00 00 01 at or after from, or (size_t) -1. */
static size_t find_start_code(size_t from)
{
    for (size_t i = from; i + 2 < nal_len; i++) {
        if (nal_buf[i] == 0 && nal_buf[i + 1] == 0 && nal_buf[i + 2] == 1) {
            return i;
        }
    }
    return (size_t) -1;
}

/*
 * Finds the next NAL unit, start code included: sets *start (offset in nal_buf) and returns its
 * length, or 0 at the end of the stream. nal_pos moves past it.
 */
static size_t next_nal(size_t *start)
{
    size_t sc;
    while ((sc = find_start_code(nal_pos)) == (size_t) -1) {
        if (nal_len > nal_pos + 2) {
            nal_pos = nal_len - 2;   /* no start code in what was read: keep the last 2 bytes */
        }
        if (!read_more()) {
            return 0;
        }
    }
    if (sc > nal_pos && nal_buf[sc - 1] == 0) {
        sc--;                        /* 4-byte start code */
    }
    nal_pos = sc;
    size_t end;
    for (;;) {
        size_t next = find_start_code(nal_pos + 3);
        if (next != (size_t) -1) {
            end = next;
            if (nal_buf[end - 1] == 0 && end - 1 > nal_pos + 3) {
                end--;               /* that zero belongs to the next 4-byte start code */
            }
            break;
        }
        if (!read_more()) {
            end = nal_len;           /* the last NAL unit runs to the end of the file */
            break;
        }
    }
    *start = nal_pos;
    size_t len = end - nal_pos;
    nal_pos = end;
    return len;
}

JNIEXPORT void JNICALL
Java_com_gallazo_w_1dvp2p_1hd_PlayVideoThread_openVideoFile(JNIEnv *env, jclass cls, jstring path)
{
    (void) cls;
    pthread_mutex_lock(&player_lock);
    close_player();
    if (path != NULL) {
        const char *p = (*env)->GetStringUTFChars(env, path, NULL);
        if (p != NULL) {
            player_file = fopen(p, "rb");
            if (player_file == NULL) {
                fprintf(stderr, "hello-jni stand-in: cannot open video file %s\n", p);
            }
            (*env)->ReleaseStringUTFChars(env, path, p);
        }
        if (player_file != NULL) {
            player_is_audio = open_wave(player_file);
            if (!player_is_audio) {
                standin_init_decoder(env);
            }
        }
    }
    pthread_mutex_unlock(&player_lock);
}

JNIEXPORT jint JNICALL
Java_com_gallazo_w_1dvp2p_1hd_PlayVideoThread_drawFrame(JNIEnv *env, jclass cls, jobject bitmap)
{
    (void) cls;
    jint result;
    pthread_mutex_lock(&player_lock);
    if (player_file == NULL || bitmap == NULL) {
        result = STANDIN_ERROR;
    } else if (player_is_audio) {
        result = STANDIN_NO_PICTURE;
    } else {
        result = STANDIN_NO_PICTURE;
        size_t start, len;
        while ((len = next_nal(&start)) > 0) {
            jbyteArray nal = (*env)->NewByteArray(env, (jsize) len);
            if (nal == NULL) {
                standin_clear_exception(env);
                result = STANDIN_ERROR;
                break;
            }
            (*env)->SetByteArrayRegion(env, nal, 0, (jsize) len, (const jbyte *) (nal_buf + start));
            result = standin_decode_into_bitmap(env, bitmap, nal, (jint) len);
            (*env)->DeleteLocalRef(env, nal);
            if (result != STANDIN_NO_PICTURE) {
                break;
            }
        }
    }
    pthread_mutex_unlock(&player_lock);
    return result;
}

JNIEXPORT jbyteArray JNICALL
Java_com_gallazo_w_1dvp2p_1hd_PlayVideoThread_decodeAudio(JNIEnv *env, jclass cls)
{
    (void) cls;
    unsigned char block[AUDIO_BLOCK];
    size_t n = 0;
    pthread_mutex_lock(&player_lock);
    if (player_file != NULL && player_is_audio && audio_left > 0) {
        size_t want = audio_left < AUDIO_BLOCK ? (size_t) audio_left : AUDIO_BLOCK;
        n = fread(block, 1, want, player_file);
        audio_left = n < want ? 0 : audio_left - n;
    }
    pthread_mutex_unlock(&player_lock);
    jbyteArray out = (*env)->NewByteArray(env, (jsize) n);
    if (out != NULL && n > 0) {
        (*env)->SetByteArrayRegion(env, out, 0, (jsize) n, (const jbyte *) block);
    }
    return out;
}
