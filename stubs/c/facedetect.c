/*
 * Stand-in for face landmark fitting (a real fitter would outgrow all its callers).
 * The face box is the bounding box of the largest 4-connected skin-coloured region (the YCbCr test
 * of Helpers.isSkinColor); the 68 points are the model's mean shape placed in that box.
 * Model: frontalface.xml (skin range, smallest face region) and Venus/meanshape.txt (68 lines "x y"
 * in the unit face box). Without a loaded model no face is found.
 */
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include "../../src/main/c/youface.h"

static int loaded;
static float shape[136];
static double cbMin, cbMax, crMin, crMax, minRatio, minPixels;

static char *readFile(const char *path) {
    FILE *f = fopen(path, "rb");
    if (!f) return NULL;
    char *s = NULL;
    long n;
    if (fseek(f, 0, SEEK_END) == 0 && (n = ftell(f)) >= 0 && fseek(f, 0, SEEK_SET) == 0 && (s = malloc(n + 1))) {
        s[fread(s, 1, n, f)] = 0;
    }
    fclose(f);
    return s;
}

/* The number in name="..." of the xml text. */
static int attr(const char *xml, const char *name, double *v) {
    char key[32];
    snprintf(key, sizeof key, " %s=\"", name);
    const char *p = strstr(xml, key);
    if (!p) return 0;
    *v = atof(p + strlen(key));
    return 1;
}

int yf_load_model(const char *folder) {
    char path[4096];
    loaded = 0;
    snprintf(path, sizeof path, "%s/frontalface.xml", folder);
    char *xml = readFile(path);
    if (!xml) return 0;
    int ok = attr(xml, "cb_min", &cbMin) && attr(xml, "cb_max", &cbMax) && attr(xml, "cr_min", &crMin) &&
             attr(xml, "cr_max", &crMax) && attr(xml, "min_ratio", &minRatio) && attr(xml, "min_pixels", &minPixels);
    free(xml);
    snprintf(path, sizeof path, "%s/Venus/meanshape.txt", folder);
    FILE *f = ok ? fopen(path, "r") : NULL;
    if (!f) return 0;
    int n = 0;
    while (n < 136 && fscanf(f, "%f", &shape[n]) == 1) n++;
    fclose(f);
    return loaded = n == 136;
}

static int isSkin(uint32_t c) {
    int r = c >> 16 & 255, g = c >> 8 & 255, b = c & 255;
    double cb = -r * 0.148 - g * 0.291 + b * 0.439 + 128;
    double cr = r * 0.439 - g * 0.368 - b * 0.071 + 128;
    return cb > cbMin && cb < cbMax && cr > crMin && cr < crMax;
}

int yf_detect(const int *px, int w, int h, float *out) {
    if (!loaded || w <= 0 || h <= 0) return 0;
    int n = w * h, best = 0, box[4] = {0};
    unsigned char *seen = malloc(n);
    int *stack = malloc((size_t)n * sizeof(int));
    if (seen && stack) {
        for (int i = 0; i < n; i++) seen[i] = !isSkin((uint32_t)px[i]);
        for (int i = 0; i < n; i++) {
            if (seen[i]) continue;
            int cnt = 0, sp = 0, l = w, t = h, r = -1, b = -1;
            seen[i] = 1;
            stack[sp++] = i;
            while (sp) {
                int p = stack[--sp], x = p % w, y = p / w;
                cnt++;
                if (x < l) l = x;
                if (x > r) r = x;
                if (y < t) t = y;
                if (y > b) b = y;
                int nb[4] = {x > 0 ? p - 1 : -1, x < w - 1 ? p + 1 : -1, y > 0 ? p - w : -1, y < h - 1 ? p + w : -1};
                for (int k = 0; k < 4; k++) {
                    if (nb[k] >= 0 && !seen[nb[k]]) {
                        seen[nb[k]] = 1;
                        stack[sp++] = nb[k];
                    }
                }
            }
            if (cnt > best) {
                best = cnt;
                box[0] = l, box[1] = t, box[2] = r, box[3] = b;
            }
        }
    }
    free(seen);
    free(stack);
    if (best == 0 || best < minRatio * n || best < minPixels) return 0;
    for (int k = 0; k < 68; k++) {
        out[2 * k] = box[0] + shape[2 * k] * (box[2] - box[0]);
        out[2 * k + 1] = box[1] + shape[2 * k + 1] * (box[3] - box[1]);
    }
    for (int k = 0; k < 4; k++) out[136 + k] = box[k];
    return 1;
}
