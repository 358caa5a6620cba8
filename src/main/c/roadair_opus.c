/*
 * The roadair_opus JNI library behind OpusCodec: libopus at 16 kHz mono with 20 ms (320-sample)
 * frames. Handles are the native encoder or decoder pointers, and zero means failure.
 */
#include <jni.h>
#include <stdint.h>
#include <opus/opus.h>

#define RATE 16000
#define FRAME 320
#define MAX_PACKET 1275

JNIEXPORT jlong JNICALL Java_ru_syratro_roadair_OpusCodec_createEncoder(JNIEnv *env, jclass type, jint bitrate) {
    int error;
    OpusEncoder *encoder = opus_encoder_create(RATE, 1, OPUS_APPLICATION_VOIP, &error);
    if (error != OPUS_OK) return 0;
    opus_encoder_ctl(encoder, OPUS_SET_BITRATE(bitrate));
    opus_encoder_ctl(encoder, OPUS_SET_INBAND_FEC(1));
    opus_encoder_ctl(encoder, OPUS_SET_PACKET_LOSS_PERC(10));
    return (jlong) (intptr_t) encoder;
}

JNIEXPORT jbyteArray JNICALL Java_ru_syratro_roadair_OpusCodec_encodeFrame(JNIEnv *env, jclass type, jlong handle, jshortArray pcm) {
    if (pcm == NULL || (*env)->GetArrayLength(env, pcm) != FRAME) return NULL;
    jshort samples[FRAME];
    unsigned char packet[MAX_PACKET];
    (*env)->GetShortArrayRegion(env, pcm, 0, FRAME, samples);
    int length = opus_encode((OpusEncoder *) (intptr_t) handle, samples, FRAME, packet, MAX_PACKET);
    if (length < 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, length);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, length, (jbyte *) packet);
    return result;
}

JNIEXPORT void JNICALL Java_ru_syratro_roadair_OpusCodec_destroyEncoder(JNIEnv *env, jclass type, jlong handle) {
    opus_encoder_destroy((OpusEncoder *) (intptr_t) handle);
}

JNIEXPORT jlong JNICALL Java_ru_syratro_roadair_OpusCodec_createDecoder(JNIEnv *env, jclass type) {
    int error;
    OpusDecoder *decoder = opus_decoder_create(RATE, 1, &error);
    return error == OPUS_OK ? (jlong) (intptr_t) decoder : 0;
}

/* A null packet conceals one lost frame; errorConcealment decodes the packet's FEC data instead. */
JNIEXPORT jshortArray JNICALL Java_ru_syratro_roadair_OpusCodec_decodeFrame(JNIEnv *env, jclass type, jlong handle, jbyteArray packet, jboolean errorConcealment) {
    jbyte data[MAX_PACKET];
    jsize length = 0;
    if (packet != NULL) {
        length = (*env)->GetArrayLength(env, packet);
        if (length > MAX_PACKET) return NULL;
        (*env)->GetByteArrayRegion(env, packet, 0, length, data);
    }
    opus_int16 samples[FRAME];
    int count = opus_decode((OpusDecoder *) (intptr_t) handle, packet == NULL ? NULL : (unsigned char *) data,
                            length, samples, FRAME, errorConcealment ? 1 : 0);
    if (count < 0) return NULL;
    jshortArray result = (*env)->NewShortArray(env, count);
    if (result != NULL) (*env)->SetShortArrayRegion(env, result, 0, count, samples);
    return result;
}

JNIEXPORT void JNICALL Java_ru_syratro_roadair_OpusCodec_destroyDecoder(JNIEnv *env, jclass type, jlong handle) {
    opus_decoder_destroy((OpusDecoder *) (intptr_t) handle);
}
