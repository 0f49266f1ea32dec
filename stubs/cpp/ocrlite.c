/*
 * Stand-in for libocrlite, the OCR engine's native library behind OcrEngine (not to be had
 * here): it hands the image to Tesseract and returns an OcrResult with one text block a line of
 * text read. The detection thresholds, resize and angle settings are not used.
 */
#include <jni.h>
#include <pthread.h>
#include <stdlib.h>
#include <string.h>
#include <tesseract/capi.h>

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static TessBaseAPI *api;

JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_init(JNIEnv *env, jobject thiz, jobject assets,
                                                                  jint threadNum) {
    pthread_mutex_lock(&lock);
    if (api == NULL) {
        api = TessBaseAPICreate();
        if (TessBaseAPIInit3(api, NULL, "eng") != 0) {
            TessBaseAPIDelete(api);
            api = NULL;
        }
    }
    pthread_mutex_unlock(&lock);
    return api != NULL;
}

/* Reads the w x h gray image and builds the OcrResult, one TextBlock a non-empty line. */
static jobject recognize(JNIEnv *env, const unsigned char *gray, int w, int h) {
    jclass listClass = (*env)->FindClass(env, "java/util/ArrayList");
    jobject list = (*env)->NewObject(env, listClass, (*env)->GetMethodID(env, listClass, "<init>", "()V"));
    jmethodID add = (*env)->GetMethodID(env, listClass, "add", "(Ljava/lang/Object;)Z");
    jclass blockClass = (*env)->FindClass(env, "com/pelriro/deepsdk/imageProcessor/ocrlibrary/OcrResult$TextBlock");
    jmethodID blockInit = (*env)->GetMethodID(env, blockClass, "<init>", "(Ljava/lang/String;)V");
    char *text = NULL;
    if (w > 0 && h > 0) {
        pthread_mutex_lock(&lock);
        TessBaseAPISetImage(api, gray, w, h, 1, w);
        text = TessBaseAPIGetUTF8Text(api);
        pthread_mutex_unlock(&lock);
    }
    for (char *line = text == NULL ? NULL : strtok(text, "\n"); line != NULL; line = strtok(NULL, "\n")) {
        size_t n = strlen(line);
        while (n > 0 && (line[n - 1] == ' ' || line[n - 1] == '\r')) line[--n] = 0;
        while (*line == ' ') line++;
        if (*line == 0) continue;
        jstring s = (*env)->NewStringUTF(env, line);
        jobject block = (*env)->NewObject(env, blockClass, blockInit, s);
        (*env)->CallBooleanMethod(env, list, add, block);
        (*env)->DeleteLocalRef(env, block);
        (*env)->DeleteLocalRef(env, s);
    }
    if (text != NULL) TessDeleteText(text);
    jclass resultClass = (*env)->FindClass(env, "com/pelriro/deepsdk/imageProcessor/ocrlibrary/OcrResult");
    return (*env)->NewObject(env, resultClass,
                             (*env)->GetMethodID(env, resultClass, "<init>", "(Ljava/util/List;)V"), list);
}

JNIEXPORT jobject JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_nativeDetectBitmap(JNIEnv *env, jobject thiz,
        jobject bitmap, jint resize, jint maxSize, jfloat scoreThreshold, jfloat boxThreshold,
        jfloat boxScoreThreshold, jfloat unClipRatio, jboolean doAngle, jboolean mostAngle) {
    jclass bitmapClass = (*env)->GetObjectClass(env, bitmap);
    int w = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getWidth", "()I"));
    int h = (*env)->CallIntMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getHeight", "()I"));
    jintArray pixels = (*env)->NewIntArray(env, w * h);
    (*env)->CallVoidMethod(env, bitmap, (*env)->GetMethodID(env, bitmapClass, "getPixels", "([IIIIIII)V"),
                           pixels, 0, w, 0, 0, w, h);
    jint *argb = (*env)->GetIntArrayElements(env, pixels, NULL);
    unsigned char *gray = malloc((size_t) w * h + 1);
    for (int i = 0; i < w * h; i++) {
        unsigned p = (unsigned) argb[i];
        gray[i] = (unsigned char) ((((p >> 16) & 0xFF) * 299 + ((p >> 8) & 0xFF) * 587 + (p & 0xFF) * 114) / 1000);
    }
    (*env)->ReleaseIntArrayElements(env, pixels, argb, JNI_ABORT);
    jobject result = recognize(env, gray, w, h);
    free(gray);
    return result;
}

/* The roi window of the luma plane that starts the NV21 or YV12 bytes, clamped to the image. */
JNIEXPORT jobject JNICALL
Java_com_pelriro_deepsdk_imageProcessor_ocrlibrary_OcrEngine_nativeDetectBytesCrop(JNIEnv *env, jobject thiz,
        jbyteArray bytes, jobject bitmap, jint width, jint height, jint roiX, jint roiY, jint roiWidth,
        jint roiHeight, jfloat scoreThreshold, jfloat boxThreshold, jfloat boxScoreThreshold,
        jfloat unClipRatio, jboolean doAngle, jboolean mostAngle) {
    if (roiX < 0) roiX = 0;
    if (roiY < 0) roiY = 0;
    if (roiX + roiWidth > width) roiWidth = width - roiX;
    if (roiY + roiHeight > height) roiHeight = height - roiY;
    if (roiWidth < 0 || roiHeight < 0 || (*env)->GetArrayLength(env, bytes) < width * height) {
        roiWidth = roiHeight = 0;
    }
    unsigned char *gray = malloc((size_t) roiWidth * roiHeight + 1);
    for (int y = 0; y < roiHeight; y++) {
        (*env)->GetByteArrayRegion(env, bytes, (roiY + y) * width + roiX, roiWidth, (jbyte *) gray + y * roiWidth);
    }
    jobject result = recognize(env, gray, roiWidth, roiHeight);
    free(gray);
    return result;
}
