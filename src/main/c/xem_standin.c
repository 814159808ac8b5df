/*
 * STAND-IN, not the real code: decryptdes, encryptdes and loadxem serve the maker's own
 * encrypted tile format and the activation record, whose keys the code hides. No decoder and no
 * key are written here. These functions decode and encode nothing:
 * - decryptdes and encryptdes write zero bytes, so a tile from the maker's server stays
 *   unreadable (BitmapFactory gets no image) and no activation record ever passes
 *   UserActivity's check (its first byte is never the activation marker);
 * - loadxem writes no sample and returns 0, the failure DEMMap.decodeXem checks, so such a tile
 *   keeps its no-data fill.
 */
#include <string.h>
#include "xem.h"

static void zero_output(JNIEnv *env, jbyteArray out, jint length)
{
    if (out == NULL || length <= 0) return;
    jsize n = (*env)->GetArrayLength(env, out);
    if (length < n) n = length;
    jbyte *p = (*env)->GetByteArrayElements(env, out, NULL);
    if (p == NULL) return;
    memset(p, 0, (size_t) n);
    (*env)->ReleaseByteArrayElements(env, out, p, 0);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_DEMMap_decryptdes(JNIEnv *env, jobject self, jbyteArray dst, jbyteArray msg, jbyte key0, jbyte key1, jint length)
{
    zero_output(env, dst, length);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_MapControl_decryptdes(JNIEnv *env, jobject self, jbyteArray dst, jbyteArray src, jbyte key0, jbyte key1, jint length)
{
    zero_output(env, dst, length);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_UserActivity_decryptdes(JNIEnv *env, jobject self, jbyteArray dst, jbyteArray src, jbyte a, jbyte b, jint length)
{
    zero_output(env, dst, length);
}

JNIEXPORT void JNICALL Java_com_cyratix_superdem_UserActivity_encryptdes(JNIEnv *env, jobject self, jbyteArray dst, jbyteArray src, jbyte a, jbyte b, jint length)
{
    zero_output(env, dst, length);
}

JNIEXPORT jint JNICALL Java_com_cyratix_superdem_DEMMap_loadxem(JNIEnv *env, jobject self, jintArray dst, jbyteArray keys, jint loaded, jbyteArray workA, jbyteArray workB, jint workLength)
{
    return 0;
}
