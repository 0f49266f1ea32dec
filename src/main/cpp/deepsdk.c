/*
 * libdeepsdk: the native half of UdpManager (frame codec), CameraManager (frame crop) and
 * SerialManager (tty setup).
 *
 * Drawing frames onto the Surface belongs to the renderer. On this machine it is a plain
 * stand-in: the surface and the render flag are kept, and nothing is drawn.
 */
#include <jni.h>
#include <fcntl.h>
#include <pthread.h>
#include <stdlib.h>
#include <termios.h>
#include <unistd.h>

#include "codec.h"

/* ---------------------------------------------------------------- UdpManager */

static jobject udpManager;
static jclass protoFrameClass;
static jmethodID protoFrameInit, udpWrite, udpCallFromNative;
static jfieldID fSenderType, fSenderSeq, fReceiverType, fReceiverSeq, fCmdSet, fCmdId, fSeq,
        fEncryptionType, fCmdType, fIsResponse, fData;

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_nativeInit(JNIEnv *env, jobject thiz, jboolean isHost) {
    if (udpManager == NULL) udpManager = (*env)->NewGlobalRef(env, thiz);
    jclass udpClass = (*env)->GetObjectClass(env, thiz);
    udpWrite = (*env)->GetMethodID(env, udpClass, "write", "([BZ)V");
    udpCallFromNative = (*env)->GetMethodID(env, udpClass, "callFromNative",
                                            "(Lcom/pelriro/deepsdk/protocol/ProtoFrame;)V");
    jclass c = (*env)->FindClass(env, "com/pelriro/deepsdk/protocol/ProtoFrame");
    protoFrameClass = (*env)->NewGlobalRef(env, c);
    protoFrameInit = (*env)->GetMethodID(env, c, "<init>", "(BBBBBBSBBZ[B)V");
    fSenderType = (*env)->GetFieldID(env, c, "senderType", "B");
    fSenderSeq = (*env)->GetFieldID(env, c, "senderSeq", "B");
    fReceiverType = (*env)->GetFieldID(env, c, "receiverType", "B");
    fReceiverSeq = (*env)->GetFieldID(env, c, "receiverSeq", "B");
    fCmdSet = (*env)->GetFieldID(env, c, "cmdSet", "B");
    fCmdId = (*env)->GetFieldID(env, c, "cmdId", "B");
    fSeq = (*env)->GetFieldID(env, c, "seq", "S");
    fEncryptionType = (*env)->GetFieldID(env, c, "encryptionType", "B");
    fCmdType = (*env)->GetFieldID(env, c, "cmdType", "B");
    fIsResponse = (*env)->GetFieldID(env, c, "isResponse", "Z");
    fData = (*env)->GetFieldID(env, c, "data", "[B");
}

/* Encodes the frame and hands it to write(data, isLocal); frames for the MCU (types 0, 1) are local. */
JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_nativeSend(JNIEnv *env, jobject thiz, jobject frame) {
    if (frame == NULL) return JNI_FALSE;
    struct frame f;
    f.senderType = (uint8_t) (*env)->GetByteField(env, frame, fSenderType);
    f.senderSeq = (uint8_t) (*env)->GetByteField(env, frame, fSenderSeq);
    f.receiverType = (uint8_t) (*env)->GetByteField(env, frame, fReceiverType);
    f.receiverSeq = (uint8_t) (*env)->GetByteField(env, frame, fReceiverSeq);
    f.cmdSet = (uint8_t) (*env)->GetByteField(env, frame, fCmdSet);
    f.cmdId = (uint8_t) (*env)->GetByteField(env, frame, fCmdId);
    f.seq = (uint16_t) (*env)->GetShortField(env, frame, fSeq);
    f.encryptionType = (uint8_t) (*env)->GetByteField(env, frame, fEncryptionType);
    f.cmdType = (uint8_t) (*env)->GetByteField(env, frame, fCmdType);
    f.isResponse = (*env)->GetBooleanField(env, frame, fIsResponse);
    jbyteArray data = (jbyteArray) (*env)->GetObjectField(env, frame, fData);
    f.dataLen = data == NULL ? 0 : (*env)->GetArrayLength(env, data);
    uint8_t payload[FRAME_MAX], out[FRAME_MAX];
    if (f.dataLen > FRAME_MAX - FRAME_HEADER - 1) return JNI_FALSE;
    if (f.dataLen > 0) (*env)->GetByteArrayRegion(env, data, 0, f.dataLen, (jbyte *) payload);
    f.data = payload;
    int len = frame_encode(&f, out, sizeof(out));
    if (len < 0) return JNI_FALSE;
    jbyteArray bytes = (*env)->NewByteArray(env, len);
    (*env)->SetByteArrayRegion(env, bytes, 0, len, (const jbyte *) out);
    jboolean isLocal = f.receiverType == 0 || f.receiverType == 1;
    (*env)->CallVoidMethod(env, thiz, udpWrite, bytes, isLocal);
    (*env)->DeleteLocalRef(env, bytes);
    return (*env)->ExceptionCheck(env) ? JNI_FALSE : JNI_TRUE;
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeStart(JNIEnv *env, jobject thiz) {
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeStop(JNIEnv *env, jobject thiz) {
}

/* Every valid frame of the datagram becomes a ProtoFrame handed to UdpManager.callFromNative. */
JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_io_socket_UdpManager_00024RecvThread_nativeDecode(JNIEnv *env, jobject thiz,
                                                                         jbyteArray data, jint len) {
    if (data == NULL || len <= 0 || udpManager == NULL) return;
    if (len > (*env)->GetArrayLength(env, data)) len = (*env)->GetArrayLength(env, data);
    uint8_t *buf = malloc(len);
    (*env)->GetByteArrayRegion(env, data, 0, len, (jbyte *) buf);
    int pos = 0;
    while (pos < len) {
        struct frame f;
        int n = frame_decode(buf + pos, len - pos, &f);
        if (n == 0) {
            pos++;
            continue;
        }
        pos += n;
        jbyteArray payload = (*env)->NewByteArray(env, f.dataLen);
        (*env)->SetByteArrayRegion(env, payload, 0, f.dataLen, (const jbyte *) f.data);
        jobject frame = (*env)->NewObject(env, protoFrameClass, protoFrameInit,
                (jbyte) f.senderType, (jbyte) f.senderSeq, (jbyte) f.receiverType, (jbyte) f.receiverSeq,
                (jbyte) f.cmdSet, (jbyte) f.cmdId, (jshort) f.seq, (jbyte) f.encryptionType,
                (jbyte) f.cmdType, (jboolean) f.isResponse, payload);
        (*env)->CallVoidMethod(env, udpManager, udpCallFromNative, frame);
        if ((*env)->ExceptionCheck(env)) {
            (*env)->ExceptionDescribe(env);
            (*env)->ExceptionClear(env);
        }
        (*env)->DeleteLocalRef(env, frame);
        (*env)->DeleteLocalRef(env, payload);
    }
    free(buf);
}

/* ---------------------------------------------------------------- CameraManager */

static pthread_mutex_t cameraLock = PTHREAD_MUTEX_INITIALIZER;
static jmethodID cameraCreateByteBuffer, cameraCallFromNative, byteBufferArray;
static int frameWidth, frameHeight, cropOn, cropDx, cropDy, cropW, cropH;
static int renderOn;
static jobject surface;

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeInit(JNIEnv *env, jclass clazz) {
    cameraCreateByteBuffer = (*env)->GetMethodID(env, clazz, "createByteBuffer", "(I)Ljava/nio/ByteBuffer;");
    cameraCallFromNative = (*env)->GetMethodID(env, clazz, "callFromNative", "()V");
    jclass bb = (*env)->FindClass(env, "java/nio/ByteBuffer");
    byteBufferArray = (*env)->GetMethodID(env, bb, "array", "()[B");
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativePassParams(JNIEnv *env, jclass clazz, jint width,
        jint height, jboolean crop, jint dx, jint dy, jint w, jint h) {
    pthread_mutex_lock(&cameraLock);
    frameWidth = width;
    frameHeight = height;
    cropOn = crop;
    cropDx = dx;
    cropDy = dy;
    cropW = w;
    cropH = h;
    pthread_mutex_unlock(&cameraLock);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSetCropOffset(JNIEnv *env, jobject thiz, jint dx, jint dy) {
    pthread_mutex_lock(&cameraLock);
    cropDx = dx;
    cropDy = dy;
    pthread_mutex_unlock(&cameraLock);
}

/* The crop window, clamped to the frame and even; called with cameraLock held. */
static void cropWindow(int *w, int *h) {
    *w = (cropW < frameWidth ? cropW : frameWidth) & ~1;
    *h = (cropH < frameHeight ? cropH : frameHeight) & ~1;
}

/* The output size: the crop window as YV12, or the whole NV21 frame; called with cameraLock held. */
static int outputSize(int crop, int w, int h) {
    return crop ? w * h * 3 / 2 : frameWidth * frameHeight * 3 / 2;
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeCreateByteBuffer(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&cameraLock);
    int w, h;
    cropWindow(&w, &h);
    int size = outputSize(cropOn, w, h);
    pthread_mutex_unlock(&cameraLock);
    (*env)->DeleteLocalRef(env, (*env)->CallObjectMethod(env, thiz, cameraCreateByteBuffer, size));
}

/*
 * NV21 in: width * height luma, then interleaved V, U at half resolution. With cropping on, the
 * w x h window at (dx, dy), an offset clamped inside the frame, goes out as YV12 (luma, then the
 * V plane, then the U plane); with cropping off the frame goes out as it is.
 */
JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeProcess(JNIEnv *env, jobject thiz, jbyteArray data) {
    pthread_mutex_lock(&cameraLock);
    int width = frameWidth, height = frameHeight, crop = cropOn, w, h;
    cropWindow(&w, &h);
    int dx = cropDx, dy = cropDy, size = outputSize(crop, w, h);
    pthread_mutex_unlock(&cameraLock);
    if (data == NULL || width <= 0 || height <= 0
        || (*env)->GetArrayLength(env, data) < width * height * 3 / 2) return;
    if (dx > width - w) dx = width - w;
    if (dy > height - h) dy = height - h;
    if (dx < 0) dx = 0;
    if (dy < 0) dy = 0;
    dx &= ~1;
    dy &= ~1;
    jobject buffer = (*env)->CallObjectMethod(env, thiz, cameraCreateByteBuffer, size);
    if (buffer == NULL || (*env)->ExceptionCheck(env)) return;
    jbyteArray array = (jbyteArray) (*env)->CallObjectMethod(env, buffer, byteBufferArray);
    if (array == NULL || (*env)->ExceptionCheck(env)) return;
    uint8_t *dst = (*env)->GetPrimitiveArrayCritical(env, array, NULL);
    uint8_t *src = (*env)->GetPrimitiveArrayCritical(env, data, NULL);
    if (!crop) {
        memcpy(dst, src, size);
    } else {
        for (int y = 0; y < h; y++)
            memcpy(dst + y * w, src + (dy + y) * width + dx, w);
        uint8_t *v = dst + w * h, *u = v + (w / 2) * (h / 2);
        const uint8_t *vu = src + width * height;
        for (int y = 0; y < h / 2; y++) {
            const uint8_t *row = vu + (dy / 2 + y) * width + dx;
            for (int x = 0; x < w / 2; x++) {
                v[y * (w / 2) + x] = row[2 * x];
                u[y * (w / 2) + x] = row[2 * x + 1];
            }
        }
    }
    (*env)->ReleasePrimitiveArrayCritical(env, data, src, JNI_ABORT);
    (*env)->ReleasePrimitiveArrayCritical(env, array, dst, 0);
    (*env)->CallVoidMethod(env, thiz, cameraCallFromNative);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_setNativeRender(JNIEnv *env, jobject thiz, jboolean enable) {
    renderOn = enable;
}

static void keepSurface(JNIEnv *env, jobject s) {
    pthread_mutex_lock(&cameraLock);
    if (surface != NULL) (*env)->DeleteGlobalRef(env, surface);
    surface = s == NULL ? NULL : (*env)->NewGlobalRef(env, s);
    pthread_mutex_unlock(&cameraLock);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceCreated(JNIEnv *env, jobject thiz, jobject s) {
    keepSurface(env, s);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceChanged(JNIEnv *env, jobject thiz, jobject s) {
    keepSurface(env, s);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_nativeSurfaceDestroyed(JNIEnv *env, jobject thiz, jobject s) {
    keepSurface(env, NULL);
}

JNIEXPORT void JNICALL
Java_com_pelriro_deepsdk_camera_CameraManager_onDestroy(JNIEnv *env, jobject thiz) {
    keepSurface(env, NULL);
    renderOn = 0;
}

/* ---------------------------------------------------------------- SerialManager */

static int serialFd = -1;

static speed_t toSpeed(int baudRate) {
    switch (baudRate) {
        case 9600: return B9600;
        case 19200: return B19200;
        case 38400: return B38400;
        case 57600: return B57600;
        case 115200: return B115200;
        case 230400: return B230400;
        case 460800: return B460800;
        case 921600: return B921600;
        default: return 0;
    }
}

/* Opens the tty raw with the given baud rate, data bits (5 to 8), stop bits (1, 2) and parity. */
JNIEXPORT jboolean JNICALL
Java_com_pelriro_deepsdk_io_serial_SerialManager_nativeOpenSerial(JNIEnv *env, jclass clazz, jstring devPath,
        jint baudRate, jint dataBits, jint stopBits, jchar parity) {
    static const tcflag_t sizes[] = {CS5, CS6, CS7, CS8};
    speed_t speed = toSpeed(baudRate);
    if (devPath == NULL || speed == 0 || dataBits < 5 || dataBits > 8 || stopBits < 1 || stopBits > 2
        || (parity != 'N' && parity != 'E' && parity != 'O')) return JNI_FALSE;
    const char *path = (*env)->GetStringUTFChars(env, devPath, NULL);
    int fd = open(path, O_RDWR | O_NOCTTY);
    (*env)->ReleaseStringUTFChars(env, devPath, path);
    struct termios tio;
    if (fd < 0) return JNI_FALSE;
    if (tcgetattr(fd, &tio) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    cfmakeraw(&tio);
    cfsetispeed(&tio, speed);
    cfsetospeed(&tio, speed);
    tio.c_cflag = (tio.c_cflag & ~(CSIZE | CSTOPB | PARENB | PARODD)) | CLOCAL | CREAD | sizes[dataBits - 5];
    if (stopBits == 2) tio.c_cflag |= CSTOPB;
    if (parity != 'N') tio.c_cflag |= PARENB | (parity == 'O' ? PARODD : 0);
    if (tcsetattr(fd, TCSANOW, &tio) != 0) {
        close(fd);
        return JNI_FALSE;
    }
    if (serialFd >= 0) close(serialFd);
    serialFd = fd;
    return JNI_TRUE;
}
