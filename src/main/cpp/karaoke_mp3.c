/*
 * karaoke_mp3: encodes the app's master WAV (44-byte header, 16-bit stereo
 * PCM at 44100 Hz) to a constant-bitrate MP3 with LAME.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <lame/lame.h>

#define WAV_HEADER_SIZE 44
#define BLOCK_FRAMES 4096
/* LAME's worst case: 1.25 * samples + 7200 bytes. */
#define MP3_BUFFER_SIZE (BLOCK_FRAMES * 5 / 4 + 7200)

/* "Exportación cancelada." written with octal escapes so it is UTF-8 whatever the source charset. */
#define MSG_CANCELLED "Exportaci\303\263n cancelada."
#define MSG_READ "No se pudo leer el master."
#define MSG_INIT "No se pudo iniciar el codificador MP3."
#define MSG_ENCODE "Fall\303\263 la codificaci\303\263n MP3."
#define MSG_WRITE "No se pudo escribir el MP3."

static void throw_io(JNIEnv *env, const char *message) {
    jclass cls;
    if ((*env)->ExceptionCheck(env)) {
        return; /* keep the exception that is already pending */
    }
    cls = (*env)->FindClass(env, "java/io/IOException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
        (*env)->DeleteLocalRef(env, cls);
    }
}

static unsigned int le16(const unsigned char *p) {
    return (unsigned int) p[0] | ((unsigned int) p[1] << 8);
}

static unsigned long le32(const unsigned char *p) {
    return (unsigned long) le16(p) | ((unsigned long) le16(p + 2) << 16);
}

/* Accepts only RIFF/WAVE, 16-byte PCM fmt chunk, 2 channels, 44100 Hz, 16 bits, then "data". */
static int check_header(const unsigned char *h, unsigned long *data_size) {
    if (memcmp(h, "RIFF", 4) != 0 || memcmp(h + 8, "WAVE", 4) != 0
            || memcmp(h + 12, "fmt ", 4) != 0 || le32(h + 16) != 16
            || le16(h + 20) != 1 || le16(h + 22) != 2
            || le32(h + 24) != 44100 || le16(h + 34) != 16
            || memcmp(h + 36, "data", 4) != 0) {
        return 0;
    }
    *data_size = le32(h + 40);
    return 1;
}

/* Writes what LAME gave (a negative count is its error); returns the failure's message or NULL. */
static const char *put_encoded(int bytes, const unsigned char *mp3, FILE *out) {
    if (bytes < 0) {
        return MSG_ENCODE;
    }
    if (bytes > 0 && fwrite(mp3, 1, (size_t) bytes, out) != (size_t) bytes) {
        return MSG_WRITE;
    }
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_zenbelor_karaokejanny_NativeMp3_encodeWav(JNIEnv *env, jclass clazz,
        jstring input, jstring output, jint kbps, jobject cancellation) {
    const char *in_path = NULL;
    const char *out_path = NULL;
    FILE *in = NULL;
    FILE *out = NULL;
    lame_global_flags *lame = NULL;
    jmethodID is_cancelled = NULL;
    unsigned char header[WAV_HEADER_SIZE];
    unsigned char raw[BLOCK_FRAMES * 4];
    short pcm[BLOCK_FRAMES * 2];
    unsigned char mp3[MP3_BUFFER_SIZE];
    unsigned long remaining;
    const char *error = NULL;
    int failed = 1;
    (void) clazz;

    if (input == NULL || output == NULL) {
        error = MSG_READ;
        goto done;
    }
    in_path = (*env)->GetStringUTFChars(env, input, NULL);
    out_path = (*env)->GetStringUTFChars(env, output, NULL);
    if (in_path == NULL || out_path == NULL) {
        goto done; /* OutOfMemoryError is pending */
    }

    if (cancellation != NULL) {
        jclass cls = (*env)->GetObjectClass(env, cancellation);
        is_cancelled = (*env)->GetMethodID(env, cls, "isCancelled", "()Z");
        (*env)->DeleteLocalRef(env, cls);
        if (is_cancelled == NULL) {
            goto done; /* NoSuchMethodError is pending */
        }
    }

    /* Input: header first. */
    in = fopen(in_path, "rb");
    if (in == NULL || fread(header, 1, WAV_HEADER_SIZE, in) != WAV_HEADER_SIZE
            || !check_header(header, &remaining)) {
        error = MSG_READ;
        goto done;
    }

    /* Encoder: CBR, 44100 Hz stereo in and out. */
    lame = lame_init();
    if (lame == NULL) {
        error = MSG_INIT;
        goto done;
    }
    lame_set_num_channels(lame, 2);
    lame_set_in_samplerate(lame, 44100);
    lame_set_out_samplerate(lame, 44100);
    lame_set_mode(lame, JOINT_STEREO);
    lame_set_VBR(lame, vbr_off);
    lame_set_brate(lame, (int) kbps);
    lame_set_write_id3tag_automatic(lame, 0);
    if (kbps <= 0 || lame_init_params(lame) < 0) {
        error = MSG_INIT;
        goto done;
    }

    out = fopen(out_path, "wb");
    if (out == NULL) {
        error = MSG_WRITE;
        goto done;
    }

    /* Encode block by block, asking Java between blocks whether to stop. */
    while (remaining > 0) {
        size_t want = sizeof(raw);
        size_t got, frames, i;
        int bytes;

        if (is_cancelled != NULL) {
            jboolean stop = (*env)->CallBooleanMethod(env, cancellation, is_cancelled);
            if ((*env)->ExceptionCheck(env)) {
                goto done;
            }
            if (stop) {
                error = MSG_CANCELLED;
                goto done;
            }
        }

        if (want > remaining) {
            want = (size_t) remaining;
        }
        got = fread(raw, 1, want, in);
        if (got < want && ferror(in)) {
            error = MSG_READ;
            goto done;
        }
        frames = got / 4;
        if (frames == 0) {
            break; /* end of file (the header may overstate the size) */
        }
        remaining -= got;

        for (i = 0; i < frames * 2; i++) {
            pcm[i] = (short) le16(raw + i * 2);
        }
        bytes = lame_encode_buffer_interleaved(lame, pcm, (int) frames, mp3, sizeof(mp3));
        error = put_encoded(bytes, mp3, out);
        if (error != NULL) {
            goto done;
        }
        if (got < want) {
            break;
        }
    }

    /* Last frames, then the Xing/LAME tag over the placeholder frame at offset 0. */
    {
        size_t tag;
        error = put_encoded(lame_encode_flush(lame, mp3, sizeof(mp3)), mp3, out);
        if (error != NULL) {
            goto done;
        }
        tag = lame_get_lametag_frame(lame, mp3, sizeof(mp3));
        if (tag > 0 && tag <= sizeof(mp3)) {
            if (fseek(out, 0, SEEK_SET) != 0 || fwrite(mp3, 1, tag, out) != tag) {
                error = MSG_WRITE;
                goto done;
            }
        }
    }
    failed = 0;

done:
    if (lame != NULL) {
        lame_close(lame);
    }
    if (in != NULL) {
        fclose(in);
    }
    if (out != NULL) {
        if (fclose(out) != 0 && !failed) {
            failed = 1;
            error = MSG_WRITE;
        }
        if (failed) {
            remove(out_path); /* no partial MP3 is left behind */
        }
    }
    if (in_path != NULL) {
        (*env)->ReleaseStringUTFChars(env, input, in_path);
    }
    if (out_path != NULL) {
        (*env)->ReleaseStringUTFChars(env, output, out_path);
    }
    if (failed && error != NULL) {
        throw_io(env, error);
    }
}
