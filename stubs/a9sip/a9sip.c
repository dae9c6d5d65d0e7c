/*
 * Replacement for the SDK's missing native library liba9sip (loaded by SipManager and
 * AudioCodecCtrler). Built by the Maven build with gcc against the JDK's jni.h.
 *
 * - SipManager's native methods hand on to the Java user agent a9sip.UserAgent (same folder),
 *   which does the SIP work on the JAIN-SIP stack and calls Callback.on* and RtpCtrler itself.
 * - AudioCodecCtrler's codecs: G.711 mu-law written here; Speex (narrowband, 8 kHz, 160-sample
 *   frames) from Debian's libspeex.
 */
#include <jni.h>
#include <stdarg.h>
#include <speex/speex.h>

/* --- SipManager: each native method calls the static method of the same name on UserAgent --- */

static jint agent(JNIEnv *env, int returnsInt, const char *name, const char *sig, ...) {
    /* FindClass called from a native method uses the loader of the class that declared it. */
    jclass cls = (*env)->FindClass(env, "a9sip/UserAgent");
    jmethodID method = cls ? (*env)->GetStaticMethodID(env, cls, name, sig) : NULL;
    jint result = -1;
    va_list args;
    if (method == NULL) {
        return result;
    }
    va_start(args, sig);
    if (returnsInt) {
        result = (*env)->CallStaticIntMethodV(env, cls, method, args);
    } else {
        (*env)->CallStaticVoidMethodV(env, cls, method, args);
    }
    va_end(args);
    return result;
}

#define SIP(name) Java_jp_co_bravino_SipApi_SipManager_##name
#define VOID_CALL(name) \
    JNIEXPORT void JNICALL SIP(name)(JNIEnv *env, jobject self) { agent(env, 0, #name, "()V"); }

JNIEXPORT jint JNICALL SIP(getInstance)(JNIEnv *env, jobject self, jstring addr, jint port,
        jint useTcp, jstring username, jstring password) {
    return agent(env, 1, "getInstance", "(Ljava/lang/String;IILjava/lang/String;Ljava/lang/String;)I",
            addr, port, useTcp, username, password);
}
JNIEXPORT void JNICALL SIP(setUsername)(JNIEnv *env, jobject self, jstring username) {
    agent(env, 0, "setUsername", "(Ljava/lang/String;)V", username);
}
JNIEXPORT void JNICALL SIP(setPassword)(JNIEnv *env, jobject self, jstring password) {
    agent(env, 0, "setPassword", "(Ljava/lang/String;)V", password);
}
JNIEXPORT void JNICALL SIP(invite)(JNIEnv *env, jobject self, jstring target) {
    agent(env, 0, "invite", "(Ljava/lang/String;)V", target);
}
JNIEXPORT void JNICALL SIP(setCodecType)(JNIEnv *env, jobject self, jint codecType) {
    agent(env, 0, "setCodecType", "(I)V", codecType);
}
JNIEXPORT jint JNICALL SIP(getState)(JNIEnv *env, jobject self) {
    return agent(env, 1, "getState", "()I");
}
JNIEXPORT jint JNICALL SIP(getExpires)(JNIEnv *env, jobject self) {
    return agent(env, 1, "getExpires", "()I");
}
VOID_CALL(delete)
VOID_CALL(register)
VOID_CALL(unregister)
VOID_CALL(answerCall)
VOID_CALL(declineCall)
VOID_CALL(endCall)
VOID_CALL(reinvite)
VOID_CALL(cancelCall)

/* --- AudioCodecCtrler: G.711 mu-law (ITU-T G.711, bias 0x84, clip 32635) --- */

static unsigned char ulaw_encode(int pcm) {
    int sign = pcm < 0 ? 0x80 : 0;
    int exponent = 7;
    int mask;
    if (sign) {
        pcm = -pcm;
    }
    if (pcm > 32635) {
        pcm = 32635;
    }
    pcm += 0x84;
    for (mask = 0x4000; (pcm & mask) == 0 && exponent > 0; mask >>= 1) {
        exponent--;
    }
    return (unsigned char) ~(sign | (exponent << 4) | ((pcm >> (exponent + 3)) & 0x0F));
}

static short ulaw_decode(unsigned char ulaw) {
    int magnitude;
    ulaw = ~ulaw;
    magnitude = ((((ulaw & 0x0F) << 3) + 0x84) << ((ulaw & 0x70) >> 4)) - 0x84;
    return (short) ((ulaw & 0x80) ? -magnitude : magnitude);
}

static jint min_len(JNIEnv *env, jarray array, jint size) {
    jint length = (*env)->GetArrayLength(env, array);
    return size < length ? size : length;
}

#define CODEC(name) Java_jp_co_bravino_MediaCtrler_AudioCodecCtrler_##name

JNIEXPORT void JNICALL CODEC(g711uInitialize)(JNIEnv *env, jobject self) {
}
JNIEXPORT void JNICALL CODEC(g711uFinalize)(JNIEnv *env, jobject self) {
}

/* Returns the number of bytes written: one per sample. */
JNIEXPORT jint JNICALL CODEC(g711uEncode)(JNIEnv *env, jobject self, jshortArray sdata,
        jbyteArray edata, jint size) {
    jint n = min_len(env, edata, min_len(env, sdata, size)), i;
    jshort *in = (*env)->GetShortArrayElements(env, sdata, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, edata, NULL);
    for (i = 0; i < n; i++) {
        out[i] = (jbyte) ulaw_encode(in[i]);
    }
    (*env)->ReleaseByteArrayElements(env, edata, out, 0);
    (*env)->ReleaseShortArrayElements(env, sdata, in, JNI_ABORT);
    return n;
}

/* Returns the number of samples written; decoding stops once ddata is full. */
JNIEXPORT jint JNICALL CODEC(g711uDecode)(JNIEnv *env, jobject self, jbyteArray edata,
        jshortArray ddata, jint size) {
    jint n = min_len(env, ddata, min_len(env, edata, size)), i;
    jbyte *in = (*env)->GetByteArrayElements(env, edata, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, ddata, NULL);
    for (i = 0; i < n; i++) {
        out[i] = ulaw_decode((unsigned char) in[i]);
    }
    (*env)->ReleaseShortArrayElements(env, ddata, out, 0);
    (*env)->ReleaseByteArrayElements(env, edata, in, JNI_ABORT);
    return n;
}

/* --- AudioCodecCtrler: Speex narrowband through libspeex, one frame per call --- */

static void *speex_enc, *speex_dec;
static SpeexBits enc_bits, dec_bits;

JNIEXPORT void JNICALL CODEC(speexInitialize)(JNIEnv *env, jobject self) {
    speex_enc = speex_encoder_init(&speex_nb_mode);
    speex_dec = speex_decoder_init(&speex_nb_mode);
    speex_bits_init(&enc_bits);
    speex_bits_init(&dec_bits);
}

JNIEXPORT void JNICALL CODEC(speexFinalize)(JNIEnv *env, jobject self) {
    speex_encoder_destroy(speex_enc);
    speex_decoder_destroy(speex_dec);
    speex_bits_destroy(&enc_bits);
    speex_bits_destroy(&dec_bits);
}

/* Encodes one 160-sample frame; returns the bytes written. */
JNIEXPORT jint JNICALL CODEC(speexEncode)(JNIEnv *env, jobject self, jshortArray sdata,
        jbyteArray edata, jint size) {
    jshort *in = (*env)->GetShortArrayElements(env, sdata, NULL);
    jbyte *out = (*env)->GetByteArrayElements(env, edata, NULL);
    jint written;
    speex_bits_reset(&enc_bits);
    speex_encode_int(speex_enc, in, &enc_bits);
    written = speex_bits_write(&enc_bits, (char *) out, (*env)->GetArrayLength(env, edata));
    (*env)->ReleaseByteArrayElements(env, edata, out, 0);
    (*env)->ReleaseShortArrayElements(env, sdata, in, JNI_ABORT);
    return written;
}

/* Decodes one frame into ddata (at least 160 samples); returns the samples written. */
JNIEXPORT jint JNICALL CODEC(speexDecode)(JNIEnv *env, jobject self, jbyteArray edata,
        jshortArray ddata, jint size) {
    jbyte *in = (*env)->GetByteArrayElements(env, edata, NULL);
    jshort *out = (*env)->GetShortArrayElements(env, ddata, NULL);
    int frame = 0;
    speex_decoder_ctl(speex_dec, SPEEX_GET_FRAME_SIZE, &frame);
    speex_bits_read_from(&dec_bits, (char *) in, min_len(env, edata, size));
    speex_decode_int(speex_dec, &dec_bits, out);
    (*env)->ReleaseShortArrayElements(env, ddata, out, 0);
    (*env)->ReleaseByteArrayElements(env, edata, in, JNI_ABORT);
    return frame;
}
