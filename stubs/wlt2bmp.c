/* Stand-in for the card reader maker's native library wlt2bmp, which can't be had.
 * It does not decode the WLT photo: it writes a 102 x 126, 24-bit, bottom-up BMP whose
 * grey levels are taken from the WLT bytes, so that other input gives another picture. */
#include <jni.h>

#define ROW 308
#define SIZE (54 + ROW * 126)

JNIEXPORT jint JNICALL Java_com_cyleto_sdticreader_WltDec_wlt2bmp(JNIEnv *env, jobject self, jbyteArray wlt, jbyteArray bmp) {
    jsize len = (*env)->GetArrayLength(env, wlt);
    if (len == 0) return -1;
    jbyte out[SIZE] = {'B', 'M', SIZE & 255, SIZE >> 8, [10] = 54, [14] = 40, [18] = 102, [22] = 126,
                       [26] = 1, [28] = 24, [34] = ROW * 126 & 255, ROW * 126 >> 8};
    jbyte *in = (*env)->GetByteArrayElements(env, wlt, NULL);
    for (int i = 0; i < ROW * 126; i++)
        out[54 + i] = i % ROW < 306 ? in[(i / ROW * 102 + i % ROW / 3) % len] : 0;
    (*env)->ReleaseByteArrayElements(env, wlt, in, JNI_ABORT);
    (*env)->SetByteArrayRegion(env, bmp, 0, SIZE, out);
    return 1;
}
