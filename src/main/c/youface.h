/* Shared by youface.c (JNI, pixel slots, curves) and the face detection in stubs/c/facedetect.c. */
#ifndef YOUFACE_H
#define YOUFACE_H

#define YF_OUT_LEN 140 /* 68 (x,y) points, then the face box l,t,r,b */

/* Loads the face model from folder (frontalface.xml, Venus/meanshape.txt); 1 when loaded. */
int yf_load_model(const char *folder);
/* Finds a face in w*h ARGB pixels, fills out[YF_OUT_LEN]; returns the number of faces. */
int yf_detect(const int *px, int w, int h, float *out);

#endif
