/*
 * STAND-IN for the drug-check algorithm library "native-lib", which is not part of this project.
 * It implements the native methods of com.lanlenor.drugcheckappalgorithm.DCImage and DCAlgorithm
 * with simple measurements on the pixels it is given, so that the Java wrappers and the camera
 * screen run end to end. Every failure throws com.lanlenor.drugcheckappalgorithm.DCException.
 *
 * Images are held as 8-bit RGB. Luma is (299 R + 587 G + 114 B) / 1000.
 *
 * The panel region is the centre box of the shares that OverlayView draws: 0.47 of the image
 * width wide and 0.88 of the image width high, clipped to the image.
 *
 * findDrugCheck, on the luma of the panel region:
 *   brightness  0 while the region's mean luma lies in the good band [90, 210]; below it the
 *               negative distance to 90 (too dark), above it the positive distance to 210 (too
 *               bright), rounded away from the band.
 *   blurriness  the width of the sharpest edge in pixels: the region's luma range (max - min)
 *               divided by the largest step between two neighbouring pixels. A hard edge gives
 *               1.0, an edge smeared over n pixels about n. A flat region (range below 24) gives
 *               0.0. Threshold (getBlurrinessThreshold): 2.0, a sharp picture is at or below it.
 *   found       the region's mean luma is at least 40 above the mean of the rest of the image
 *               (a light panel on a darker background).
 *
 * evaluateDrugCheck copies the panel region of the frame into the captured image, splits it into
 * PANEL_TYPE strips side by side (one while PANEL_TYPE is 0 or unset) and flags a strip when one
 * of its rows, averaged over the middle two thirds of the strip's width, is at least 30 darker in
 * mean luma than the strip's median row (a dark horizontal line crossing it).
 *
 * getScaleFactor: 1024 / SENSOR_PIXEL_WIDTH, the working width of this stand-in; 1.0 while that
 * property is unset or not positive. getVersion: 1.
 */
#include <jni.h>
#include <math.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define BAND_LOW 90
#define BAND_HIGH 210
#define FLAT_RANGE 24
#define BLUR_THRESHOLD 2.0
#define FOUND_CONTRAST 40
#define LINE_CONTRAST 30
#define WORK_WIDTH 1024.0
#define VERSION 1
#define PROPERTY_COUNT 5
#define PROPERTY_SENSOR_PIXEL_WIDTH 2
#define PROPERTY_PANEL_TYPE 4

typedef struct {
    int width;
    int height;
    unsigned char *rgb;
} Image;

typedef struct {
    int values[PROPERTY_COUNT];
    int isSet[PROPERTY_COUNT];
} Algorithm;

typedef struct {
    int x, y, width, height;
} Region;

static void throwDC(JNIEnv *env, const char *message) {
    jclass cls = (*env)->FindClass(env, "com/lanlenor/drugcheckappalgorithm/DCException");
    if (cls != NULL) {
        (*env)->ThrowNew(env, cls, message);
    }
}

static Image *imageOf(JNIEnv *env, jlong handle) {
    if (handle == 0) {
        throwDC(env, "invalid image handle");
    }
    return (Image *) (intptr_t) handle;
}

static Image *filledImageOf(JNIEnv *env, jlong handle) {
    Image *image = imageOf(env, handle);
    if (image != NULL && (image->rgb == NULL || image->width <= 0 || image->height <= 0)) {
        throwDC(env, "image is empty");
        return NULL;
    }
    return image;
}

static Algorithm *algorithmOf(JNIEnv *env, jlong handle) {
    if (handle == 0) {
        throwDC(env, "invalid algorithm handle");
    }
    return (Algorithm *) (intptr_t) handle;
}

/* Replaces the pixels of image; takes ownership of rgb. */
static void setPixels(Image *image, int width, int height, unsigned char *rgb) {
    free(image->rgb);
    image->width = width;
    image->height = height;
    image->rgb = rgb;
}

static int luma(const unsigned char *p) {
    return (299 * p[0] + 587 * p[1] + 114 * p[2]) / 1000;
}

static unsigned char clamp(double v) {
    return (unsigned char) (v < 0 ? 0 : (v > 255 ? 255 : lround(v)));
}

static Region panelRegion(const Image *image) {
    Region r;
    r.width = (int) lround(image->width * 0.47);
    r.height = (int) lround(image->width * 0.88);
    if (r.width > image->width) r.width = image->width;
    if (r.height > image->height) r.height = image->height;
    if (r.width < 1) r.width = 1;
    if (r.height < 1) r.height = 1;
    r.x = (image->width - r.width) / 2;
    r.y = (image->height - r.height) / 2;
    return r;
}

/* ---------------------------------------------------------------- BMP */

static void put32(unsigned char *p, uint32_t v) {
    p[0] = v & 0xff; p[1] = (v >> 8) & 0xff; p[2] = (v >> 16) & 0xff; p[3] = (v >> 24) & 0xff;
}

static uint32_t get32(const unsigned char *p) {
    return p[0] | (p[1] << 8) | (p[2] << 16) | ((uint32_t) p[3] << 24);
}

/* Encodes a 24-bit bottom-up BMP; returns its size, the buffer in *out. */
static size_t encodeBmp(const Image *image, unsigned char **out) {
    size_t rowSize = ((size_t) image->width * 3 + 3) & ~(size_t) 3;
    size_t size = 54 + rowSize * image->height;
    unsigned char *bmp = calloc(size, 1);
    if (bmp == NULL) return 0;
    bmp[0] = 'B'; bmp[1] = 'M';
    put32(bmp + 2, (uint32_t) size);
    put32(bmp + 10, 54);
    put32(bmp + 14, 40);
    put32(bmp + 18, (uint32_t) image->width);
    put32(bmp + 22, (uint32_t) image->height);
    bmp[26] = 1; bmp[28] = 24;
    put32(bmp + 34, (uint32_t) (rowSize * image->height));
    put32(bmp + 38, 2835); put32(bmp + 42, 2835);
    for (int y = 0; y < image->height; y++) {
        unsigned char *row = bmp + 54 + rowSize * (image->height - 1 - y);
        const unsigned char *src = image->rgb + (size_t) y * image->width * 3;
        for (int x = 0; x < image->width; x++) {
            row[x * 3] = src[x * 3 + 2];
            row[x * 3 + 1] = src[x * 3 + 1];
            row[x * 3 + 2] = src[x * 3];
        }
    }
    *out = bmp;
    return size;
}

/* Decodes a 24-bit uncompressed BMP; returns NULL with a message in *error. */
static unsigned char *decodeBmp(const unsigned char *data, size_t size, int *width, int *height,
                                const char **error) {
    if (size < 54 || data[0] != 'B' || data[1] != 'M') { *error = "not a BMP file"; return NULL; }
    uint32_t offset = get32(data + 10);
    int32_t w = (int32_t) get32(data + 18);
    int32_t h = (int32_t) get32(data + 22);
    int bpp = data[28] | (data[29] << 8);
    uint32_t compression = get32(data + 30);
    if (get32(data + 14) < 40 || bpp != 24 || compression != 0) {
        *error = "not an uncompressed 24-bit BMP"; return NULL;
    }
    int topDown = h < 0;
    if (topDown) h = -h;
    if (w <= 0 || h <= 0) { *error = "BMP has no pixels"; return NULL; }
    size_t rowSize = ((size_t) w * 3 + 3) & ~(size_t) 3;
    if (offset + rowSize * h > size) { *error = "BMP is truncated"; return NULL; }
    unsigned char *rgb = malloc((size_t) w * h * 3);
    if (rgb == NULL) { *error = "out of memory"; return NULL; }
    for (int y = 0; y < h; y++) {
        const unsigned char *row = data + offset + rowSize * (topDown ? y : h - 1 - y);
        unsigned char *dst = rgb + (size_t) y * w * 3;
        for (int x = 0; x < w; x++) {
            dst[x * 3] = row[x * 3 + 2];
            dst[x * 3 + 1] = row[x * 3 + 1];
            dst[x * 3 + 2] = row[x * 3];
        }
    }
    *width = w;
    *height = h;
    return rgb;
}

/* ---------------------------------------------------------------- DCImage */

JNIEXPORT jlong JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_createImage(JNIEnv *env, jobject self) {
    Image *image = calloc(1, sizeof(Image));
    if (image == NULL) throwDC(env, "out of memory");
    return (jlong) (intptr_t) image;
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_destroyImage(JNIEnv *env, jobject self, jlong handle) {
    Image *image = imageOf(env, handle);
    if (image == NULL) return;
    free(image->rgb);
    free(image);
}

JNIEXPORT jbyteArray JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_getImageBuffer(JNIEnv *env, jobject self, jlong handle) {
    Image *image = filledImageOf(env, handle);
    if (image == NULL) return NULL;
    unsigned char *bmp;
    size_t size = encodeBmp(image, &bmp);
    if (size == 0) { throwDC(env, "out of memory"); return NULL; }
    jbyteArray result = (*env)->NewByteArray(env, (jsize) size);
    if (result != NULL) (*env)->SetByteArrayRegion(env, result, 0, (jsize) size, (const jbyte *) bmp);
    free(bmp);
    return result;
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_loadImageFromFile(JNIEnv *env, jobject self, jlong handle,
                                                                   jstring filename) {
    Image *image = imageOf(env, handle);
    if (image == NULL) return;
    if (filename == NULL) { throwDC(env, "no file name"); return; }
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "rb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    if (file == NULL) { throwDC(env, "cannot open image file"); return; }
    fseek(file, 0, SEEK_END);
    long size = ftell(file);
    fseek(file, 0, SEEK_SET);
    unsigned char *data = size > 0 ? malloc((size_t) size) : NULL;
    size_t read = data != NULL ? fread(data, 1, (size_t) size, file) : 0;
    fclose(file);
    const char *error = "cannot read image file";
    int width = 0, height = 0;
    unsigned char *rgb = read == (size_t) size && data != NULL
                         ? decodeBmp(data, read, &width, &height, &error) : NULL;
    free(data);
    if (rgb == NULL) { throwDC(env, error); return; }
    setPixels(image, width, height, rgb);
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_saveImageToFile(JNIEnv *env, jobject self, jlong handle,
                                                                 jstring filename) {
    Image *image = filledImageOf(env, handle);
    if (image == NULL) return;
    if (filename == NULL) { throwDC(env, "no file name"); return; }
    unsigned char *bmp;
    size_t size = encodeBmp(image, &bmp);
    if (size == 0) { throwDC(env, "out of memory"); return; }
    const char *path = (*env)->GetStringUTFChars(env, filename, NULL);
    FILE *file = fopen(path, "wb");
    (*env)->ReleaseStringUTFChars(env, filename, path);
    size_t written = file != NULL ? fwrite(bmp, 1, size, file) : 0;
    int closed = file != NULL ? fclose(file) : EOF;
    free(bmp);
    if (written != size || closed != 0) throwDC(env, "cannot write image file");
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_loadImageFromRawData(JNIEnv *env, jobject self, jlong handle,
                                                                      jbyteArray data, jint height, jint width,
                                                                      jint planeCount, jint bytesPerPixel,
                                                                      jint dataType, jint format) {
    Image *image = imageOf(env, handle);
    if (image == NULL) return;
    if (format != 4 || dataType != 0) { throwDC(env, "only NV21 data of type UCHAR is supported"); return; }
    if (data == NULL || width <= 0 || height <= 0) { throwDC(env, "no image data"); return; }
    size_t needed = (size_t) width * height + 2 * (size_t) ((height + 1) / 2) * ((width + 1) / 2);
    if ((size_t) (*env)->GetArrayLength(env, data) < needed) { throwDC(env, "NV21 data is too short"); return; }
    unsigned char *rgb = malloc((size_t) width * height * 3);
    if (rgb == NULL) { throwDC(env, "out of memory"); return; }
    jbyte *nv21 = (*env)->GetByteArrayElements(env, data, NULL);
    const unsigned char *yPlane = (const unsigned char *) nv21;
    const unsigned char *vu = yPlane + (size_t) width * height;
    int chromaRow = ((width + 1) / 2) * 2;
    for (int y = 0; y < height; y++) {
        for (int x = 0; x < width; x++) {
            double l = yPlane[(size_t) y * width + x];
            const unsigned char *c = vu + (size_t) (y / 2) * chromaRow + (x / 2) * 2;
            double v = c[0] - 128.0, u = c[1] - 128.0;
            unsigned char *p = rgb + ((size_t) y * width + x) * 3;
            p[0] = clamp(l + 1.402 * v);
            p[1] = clamp(l - 0.344136 * u - 0.714136 * v);
            p[2] = clamp(l + 1.772 * u);
        }
    }
    (*env)->ReleaseByteArrayElements(env, data, nv21, JNI_ABORT);
    setPixels(image, width, height, rgb);
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_rotateImage(JNIEnv *env, jobject self, jlong handle,
                                                             jint rotation) {
    Image *image = filledImageOf(env, handle);
    if (image == NULL) return;
    if (rotation < 0 || rotation > 2) { throwDC(env, "unknown rotation"); return; }
    int w = image->width, h = image->height;
    int nw = rotation == 1 ? w : h, nh = rotation == 1 ? h : w;
    unsigned char *rgb = malloc((size_t) w * h * 3);
    if (rgb == NULL) { throwDC(env, "out of memory"); return; }
    for (int y = 0; y < h; y++) {
        for (int x = 0; x < w; x++) {
            int nx, ny;
            if (rotation == 0) { nx = h - 1 - y; ny = x; }              /* 90 degrees clockwise */
            else if (rotation == 1) { nx = w - 1 - x; ny = h - 1 - y; } /* 180 degrees */
            else { nx = y; ny = w - 1 - x; }                            /* 270 degrees clockwise */
            memcpy(rgb + ((size_t) ny * nw + nx) * 3, image->rgb + ((size_t) y * w + x) * 3, 3);
        }
    }
    setPixels(image, nw, nh, rgb);
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCImage_scaleImageByFactor(JNIEnv *env, jobject self, jlong handle,
                                                                    jdouble factor) {
    Image *image = filledImageOf(env, handle);
    if (image == NULL) return;
    if (!(factor > 0)) { throwDC(env, "scale factor must be positive"); return; }
    int nw = (int) lround(image->width * factor), nh = (int) lround(image->height * factor);
    if (nw < 1) nw = 1;
    if (nh < 1) nh = 1;
    unsigned char *rgb = malloc((size_t) nw * nh * 3);
    if (rgb == NULL) { throwDC(env, "out of memory"); return; }
    for (int y = 0; y < nh; y++) {
        int sy = (int) ((long long) y * image->height / nh);
        for (int x = 0; x < nw; x++) {
            int sx = (int) ((long long) x * image->width / nw);
            memcpy(rgb + ((size_t) y * nw + x) * 3, image->rgb + ((size_t) sy * image->width + sx) * 3, 3);
        }
    }
    setPixels(image, nw, nh, rgb);
}

/* ---------------------------------------------------------------- DCAlgorithm */

JNIEXPORT jdouble JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_getBlurrinessThreshold(JNIEnv *env, jclass cls) {
    return BLUR_THRESHOLD;
}

JNIEXPORT jint JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_getVersion(JNIEnv *env, jclass cls) {
    return VERSION;
}

JNIEXPORT jlong JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_initializeAlgorithm(JNIEnv *env, jobject self) {
    Algorithm *algorithm = calloc(1, sizeof(Algorithm));
    if (algorithm == NULL) throwDC(env, "out of memory");
    return (jlong) (intptr_t) algorithm;
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_terminateAlgorithm(JNIEnv *env, jobject self, jlong handle) {
    Algorithm *algorithm = algorithmOf(env, handle);
    free(algorithm);
}

JNIEXPORT void JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_setProperty(JNIEnv *env, jobject self, jlong handle,
                                                                 jint property, jint value) {
    Algorithm *algorithm = algorithmOf(env, handle);
    if (algorithm == NULL) return;
    if (property < 0 || property >= PROPERTY_COUNT) { throwDC(env, "unknown property"); return; }
    algorithm->values[property] = value;
    algorithm->isSet[property] = 1;
}

JNIEXPORT jdouble JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_getScaleFactor(JNIEnv *env, jobject self, jlong handle) {
    Algorithm *algorithm = algorithmOf(env, handle);
    if (algorithm == NULL) return 0;
    int pixelWidth = algorithm->values[PROPERTY_SENSOR_PIXEL_WIDTH];
    if (!algorithm->isSet[PROPERTY_SENSOR_PIXEL_WIDTH] || pixelWidth <= 0) return 1.0;
    return WORK_WIDTH / pixelWidth;
}

JNIEXPORT jobject JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_findDrugCheck(JNIEnv *env, jobject self, jlong handle,
                                                                   jlong imageHandle) {
    if (algorithmOf(env, handle) == NULL) return NULL;
    Image *image = filledImageOf(env, imageHandle);
    if (image == NULL) return NULL;
    Region r = panelRegion(image);
    int w = image->width;
    double inside = 0, outside = 0;
    long long insideCount = 0, outsideCount = 0;
    int minLuma = 255, maxLuma = 0, maxStep = 0;
    for (int y = 0; y < image->height; y++) {
        for (int x = 0; x < w; x++) {
            int l = luma(image->rgb + ((size_t) y * w + x) * 3);
            int in = x >= r.x && x < r.x + r.width && y >= r.y && y < r.y + r.height;
            if (!in) { outside += l; outsideCount++; continue; }
            inside += l; insideCount++;
            if (l < minLuma) minLuma = l;
            if (l > maxLuma) maxLuma = l;
            if (x + 1 < r.x + r.width) {
                int step = abs(luma(image->rgb + ((size_t) y * w + x + 1) * 3) - l);
                if (step > maxStep) maxStep = step;
            }
            if (y + 1 < r.y + r.height) {
                int step = abs(luma(image->rgb + ((size_t) (y + 1) * w + x) * 3) - l);
                if (step > maxStep) maxStep = step;
            }
        }
    }
    double mean = inside / insideCount;
    int brightness = mean < BAND_LOW ? (int) floor(mean - BAND_LOW)
                                     : (mean > BAND_HIGH ? (int) ceil(mean - BAND_HIGH) : 0);
    int range = maxLuma - minLuma;
    double blurriness = range < FLAT_RANGE ? 0.0 : (double) range / maxStep;
    jboolean found = outsideCount > 0 && mean - outside / outsideCount >= FOUND_CONTRAST;

    jclass cls = (*env)->FindClass(env, "com/lanlenor/drugcheckappalgorithm/DCFindResult");
    if (cls == NULL) return NULL;
    jmethodID init = (*env)->GetMethodID(env, cls, "<init>", "(ZID)V");
    if (init == NULL) return NULL;
    return (*env)->NewObject(env, cls, init, found, brightness, blurriness);
}

static int compareDouble(const void *a, const void *b) {
    double d = *(const double *) a - *(const double *) b;
    return (d > 0) - (d < 0);
}

JNIEXPORT jobject JNICALL
Java_com_lanlenor_drugcheckappalgorithm_DCAlgorithm_evaluateDrugCheck(JNIEnv *env, jobject self, jlong handle,
                                                                       jlong storedHandle, jlong capturedHandle) {
    Algorithm *algorithm = algorithmOf(env, handle);
    if (algorithm == NULL) return NULL;
    Image *stored = filledImageOf(env, storedHandle);
    if (stored == NULL) return NULL;
    Image *captured = imageOf(env, capturedHandle);
    if (captured == NULL) return NULL;

    Region r = panelRegion(stored);
    unsigned char *rgb = malloc((size_t) r.width * r.height * 3);
    if (rgb == NULL) { throwDC(env, "out of memory"); return NULL; }
    for (int y = 0; y < r.height; y++) {
        memcpy(rgb + (size_t) y * r.width * 3,
               stored->rgb + ((size_t) (r.y + y) * stored->width + r.x) * 3, (size_t) r.width * 3);
    }
    setPixels(captured, r.width, r.height, rgb);

    int strips = algorithm->values[PROPERTY_PANEL_TYPE];
    if (!algorithm->isSet[PROPERTY_PANEL_TYPE] || strips <= 0) strips = 1;
    if (strips > r.width) strips = r.width;
    jint *flags = calloc((size_t) strips, sizeof(jint));
    double *rows = malloc((size_t) r.height * sizeof(double));
    double *sorted = malloc((size_t) r.height * sizeof(double));
    if (flags == NULL || rows == NULL || sorted == NULL) {
        free(flags); free(rows); free(sorted);
        throwDC(env, "out of memory");
        return NULL;
    }
    for (int s = 0; s < strips; s++) {
        int x0 = s * r.width / strips, x1 = (s + 1) * r.width / strips;
        int inset = (x1 - x0) / 6;
        x0 += inset;
        x1 -= inset;
        double darkest = 255;
        for (int y = 0; y < r.height; y++) {
            double sum = 0;
            for (int x = x0; x < x1; x++) sum += luma(rgb + ((size_t) y * r.width + x) * 3);
            rows[y] = sum / (x1 - x0);
            sorted[y] = rows[y];
            if (rows[y] < darkest) darkest = rows[y];
        }
        qsort(sorted, (size_t) r.height, sizeof(double), compareDouble);
        flags[s] = sorted[r.height / 2] - darkest >= LINE_CONTRAST;
    }
    free(rows);
    free(sorted);

    jobject result = NULL;
    jintArray values = (*env)->NewIntArray(env, strips);
    jclass cls = (*env)->FindClass(env, "com/lanlenor/drugcheckappalgorithm/DCEvalResult");
    jmethodID init = cls != NULL ? (*env)->GetMethodID(env, cls, "<init>", "([II)V") : NULL;
    if (values != NULL && init != NULL) {
        (*env)->SetIntArrayRegion(env, values, 0, strips, flags);
        result = (*env)->NewObject(env, cls, init, values, strips);
    }
    free(flags);
    return result;
}
