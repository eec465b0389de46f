/* JNI side of NativeFunc: pixel slots (0 original, 1 committed, 2 working copy) and curves. */
#include <jni.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include "com_prinotra_android_YouFace_NativeFunc.h"
#include "youface.h"

#define FN(name) Java_com_prinotra_android_YouFace_NativeFunc_##name

static jint *slots[3];
static int W, H;

static void freeSlots(void) {
    for (int i = 0; i < 3; i++) {
        free(slots[i]);
        slots[i] = NULL;
    }
    W = H = 0;
}

static void copySlot(int from, int to) {
    if (slots[from]) memcpy(slots[to], slots[from], (size_t)W * H * sizeof(jint));
}

/* Row y of slot s, or NULL when the call is out of bounds. */
static jint *slotRow(JNIEnv *env, jint s, jint y, jintArray row) {
    if (s < 0 || s > 2 || !slots[s] || y < 0 || y >= H || !row || (*env)->GetArrayLength(env, row) < W)
        return NULL;
    return slots[s] + (size_t)y * W;
}

JNIEXPORT void JNICALL FN(init)(JNIEnv *env, jclass cls, jint w, jint h) {
    freeSlots();
    if (w <= 0 || h <= 0 || (int64_t)w * h > INT32_MAX) return;
    for (int i = 0; i < 3; i++) {
        if (!(slots[i] = calloc((size_t)w * h, sizeof(jint)))) {
            freeSlots();
            return;
        }
    }
    W = w;
    H = h;
}

JNIEXPORT void JNICALL FN(setRowPixels)(JNIEnv *env, jclass cls, jint s, jint y, jintArray row) {
    jint *p = slotRow(env, s, y, row);
    if (!p) return;
    (*env)->GetIntArrayRegion(env, row, 0, W, p);
    /* The committed photo starts as the original. */
    if (s == 0) memcpy(slots[1] + (size_t)y * W, p, W * sizeof(jint));
}

JNIEXPORT void JNICALL FN(getRowPixels)(JNIEnv *env, jclass cls, jint s, jint y, jintArray row) {
    jint *p = slotRow(env, s, y, row);
    if (p) (*env)->SetIntArrayRegion(env, row, 0, W, p);
}

JNIEXPORT void JNICALL FN(exit)(JNIEnv *env, jclass cls) {
    freeSlots();
}

JNIEXPORT void JNICALL FN(setCacheFolder)(JNIEnv *env, jclass cls, jstring folder) {
    const char *f = folder ? (*env)->GetStringUTFChars(env, folder, NULL) : NULL;
    if (!f) return;
    yf_load_model(f);
    (*env)->ReleaseStringUTFChars(env, folder, f);
}

JNIEXPORT jint JNICALL FN(facialDetect)(JNIEnv *env, jclass cls, jfloatArray out, jint len) {
    float buf[YF_OUT_LEN];
    if (!out || !slots[0] || len < YF_OUT_LEN || (*env)->GetArrayLength(env, out) < YF_OUT_LEN) return 0;
    int n = yf_detect(slots[0], W, H, buf);
    if (n > 0) (*env)->SetFloatArrayRegion(env, out, 0, YF_OUT_LEN, buf);
    return n;
}

JNIEXPORT void JNICALL FN(onStartEditor)(JNIEnv *env, jclass cls, jint mode) {
    copySlot(1, 2);
}

JNIEXPORT void JNICALL FN(onEndEditor)(JNIEnv *env, jclass cls, jint keep) {
    if (keep) copySlot(2, 1);
}

/* Piecewise-linear table through np points (x,y); flat beyond the first and last x. */
static void buildLut(const jfloat *pt, int np, unsigned char *lut) {
    for (int v = 0; v < 256; v++) {
        float y;
        if (v <= pt[0]) {
            y = pt[1];
        } else if (v >= pt[2 * np - 2]) {
            y = pt[2 * np - 1];
        } else {
            int i = 0;
            while (v > pt[2 * i + 2]) i++;
            const jfloat *a = pt + 2 * i;
            y = a[2] > a[0] ? a[1] + (a[3] - a[1]) * (v - a[0]) / (a[2] - a[0]) : a[3];
        }
        lut[v] = !(y > 0) ? 0 : y >= 255 ? 255 : (unsigned char)(y + 0.5f);
    }
}

/* Slot 1 through the curve into slot 2; with 4 channels the first is the master curve, applied after R,G,B. */
JNIEXPORT void JNICALL FN(procCurve)(JNIEnv *env, jclass cls, jfloatArray curve, jint channels) {
    if (!curve || !slots[1] || (channels != 3 && channels != 4)) return;
    int np = ((*env)->GetArrayLength(env, curve) / channels - 1) / 2;
    if (np < 1) return;
    jfloat *c = (*env)->GetFloatArrayElements(env, curve, NULL);
    if (!c) return;
    unsigned char lut[4][256];
    for (int k = 0; k < channels; k++) buildLut(c + 2 * np * k, np, lut[k]);
    (*env)->ReleaseFloatArrayElements(env, curve, c, JNI_ABORT);
    const unsigned char *m = channels == 4 ? lut[0] : NULL, *lr = lut[channels - 3], *lg = lut[channels - 2],
            *lb = lut[channels - 1];
    for (size_t i = 0, n = (size_t)W * H; i < n; i++) {
        uint32_t p = (uint32_t)slots[1][i];
        int r = lr[p >> 16 & 255], g = lg[p >> 8 & 255], b = lb[p & 255];
        if (m) {
            r = m[r];
            g = m[g];
            b = m[b];
        }
        slots[2][i] = (jint)((p & 0xFF000000u) | (uint32_t)r << 16 | (uint32_t)g << 8 | (uint32_t)b);
    }
}
