/*
 * A stand-in for the native panorama engine (libpanomg.so, a renderer and stitcher, not rebuilt
 * here), for running the app under Robolectric here. It has the JNI entry points of the native
 * methods of PanOMGView, BalaiView, BalaiActivity and MotionSensor and plain behaviour: a tap
 * outside the right tenth starts a capture, or ends the running one; a tap in the right tenth asks
 * for the gallery; every 10th preview frame of a capture asks for a picture; each picture taken
 * keeps the latest preview frame as a tile; calibrated accelerometer samples give the hold-up and
 * tilt messages; the end stitches the tiles (libpanostitcher) into the panorama folder. Messages
 * are queued and reach the view's onMessage from inside runFrame, on the thread calling it.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

int pano_stitch(const char *path, unsigned char *const *tiles, int count, int width, int height);

/* Message codes of gallery/Constants.java, and the runFrame codes PanOMGView handles. */
enum { PAN_PRESS_BUTTON_CODE = 538183445, PAN_IMG_CODE, PAN_START_CAPTURE_CODE,
       PAN_STOP_CAPTURE_CODE, PAN_CAPTURE_TILE_CODE, PAN_CAPTURING_CODE, PAN_FOCUS_DELAY_CODE,
       PAN_MOVE_CODE };
#define MESSAGE_SET_END_PANO 1211453735
#define MESSAGE_SET_LOCK3A (-1995292360)

#define MAX_MESSAGES 64
static struct { int code, param; const char *extra; } queue_[MAX_MESSAGES];
static int queued_;
/* Taps and sensor samples come on their own threads, preview frames on the camera's. */
static pthread_mutex_t lock_ = PTHREAD_MUTEX_INITIALIZER;

static int capturing_, ending_, frames_, lock3a_, pose_;
static int width_, height_;   /* size of the latest preview frame */
static unsigned char *frame_; /* its luminance */
static unsigned char **tiles_;
static int tile_count_;
static float scale_[3] = { 1, 1, 1 }, offset_[3];
static int ae_lock_, awb_lock_;

static void post(int code, int param, const char *extra) /* lock_ held */
{
    if (queued_ < MAX_MESSAGES) {
        queue_[queued_].code = code;
        queue_[queued_].param = param;
        queue_[queued_++].extra = extra;
    }
}

/* path: "<external storage>/<panDir name>/PANO_<time>.jpg" (its folder made); returns the part
 * after the external storage dir. */
static const char *pano_path(JNIEnv *env, char *path, size_t size)
{
    jclass file = (*env)->FindClass(env, "java/io/File");
    jmethodID absolute = (*env)->GetMethodID(env, file, "getAbsolutePath", "()Ljava/lang/String;");
    jmethodID name = (*env)->GetMethodID(env, file, "getName", "()Ljava/lang/String;");
    jclass environment = (*env)->FindClass(env, "android/os/Environment");
    jobject root = (*env)->CallStaticObjectMethod(env, environment, (*env)->GetStaticMethodID(env,
        environment, "getExternalStorageDirectory", "()Ljava/io/File;"));
    jclass constants = (*env)->FindClass(env, "com/htc/se/visual/panomg/gallery/Constants");
    jobject dir = (*env)->GetStaticObjectField(env, constants,
        (*env)->GetStaticFieldID(env, constants, "panDir", "Ljava/io/File;"));
    jstring root_path = (*env)->CallObjectMethod(env, root, absolute);
    jstring dir_name = (*env)->CallObjectMethod(env, dir, name);
    const char *r = (*env)->GetStringUTFChars(env, root_path, NULL);
    const char *d = (*env)->GetStringUTFChars(env, dir_name, NULL);
    int root_length = strlen(r);
    int n = snprintf(path, size, "%s/%s", r, d);
    (*env)->ReleaseStringUTFChars(env, root_path, r);
    (*env)->ReleaseStringUTFChars(env, dir_name, d);
    mkdir(path, 0777);
    time_t now = time(NULL);
    struct tm local;
    strftime(path + n, size - n, "/PANO_%Y%m%d_%H%M%S.jpg", localtime_r(&now, &local));
    return path + root_length;
}

static void free_tiles(void) /* lock_ held */
{
    while (tile_count_ > 0)
        free(tiles_[--tile_count_]);
}

/* Each new capture screen starts the engine afresh. */
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiActivity_initAssetManager(JNIEnv *env,
    jclass cls, jobject asset_manager)
{
    pthread_mutex_lock(&lock_);
    free_tiles();
    queued_ = capturing_ = ending_ = lock3a_ = pose_ = 0;
    pthread_mutex_unlock(&lock_);
}

JNIEXPORT jboolean JNICALL Java_evteza_balai_framework_BalaiView_onGLSurfaceCreated(JNIEnv *env,
    jclass cls) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onGLSurfaceResize(JNIEnv *env,
    jclass cls, jint width, jint height) {}
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onDestroyGLSurface(JNIEnv *env,
    jclass cls) {}
JNIEXPORT jboolean JNICALL Java_evteza_balai_framework_BalaiView_onFrameUpdate(JNIEnv *env,
    jclass cls) { return JNI_TRUE; }
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onTouchCancelled(JNIEnv *env,
    jclass cls) {}
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onTouchMoved(JNIEnv *env,
    jclass cls, jint pointer_id, jfloat x, jfloat y) {}
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onTouchEnded(JNIEnv *env,
    jclass cls, jint pointer_id, jfloat x, jfloat y) {}

/* x and y run 0..1 across the surface. */
JNIEXPORT void JNICALL Java_evteza_balai_framework_BalaiView_onTouchBegan(JNIEnv *env,
    jclass cls, jint pointer_id, jfloat x, jfloat y)
{
    pthread_mutex_lock(&lock_);
    if (x >= 0.9f) {
        post(PAN_IMG_CODE, 0, "Open Gallery");
    } else if (capturing_) {
        ending_ = 1;
    } else {
        capturing_ = 1;
        frames_ = 0;
        post(PAN_PRESS_BUTTON_CODE, 0, NULL);
    }
    pthread_mutex_unlock(&lock_);
}

/* type 1 is the accelerometer; corrected = scale * sample - offset, as the calibration fits it. */
JNIEXPORT void JNICALL Java_evteza_balai_framework_MotionSensor_sampleSensorData(JNIEnv *env,
    jclass cls, jint type, jfloat v0, jfloat v1, jfloat v2, jfloat dt)
{
    if (type != 1)
        return;
    float x = scale_[0] * v0 - offset_[0];
    float y = scale_[1] * v1 - offset_[1];
    float z = scale_[2] * v2 - offset_[2];
    /* 1: lying flat (gravity mostly on z); 2: held up in landscape but rolled more than about
     * 14 degrees (y above a quarter of x); 0: held up straight. */
    int pose = (z * z > x * x && z * z > y * y) ? 1 : (16 * y * y > x * x) ? 2 : 0;
    pthread_mutex_lock(&lock_);
    if (pose != pose_ && pose != 0)
        post(pose == 1 ? PAN_MOVE_CODE : PAN_FOCUS_DELAY_CODE, 0, NULL);
    pose_ = pose;
    pthread_mutex_unlock(&lock_);
}

JNIEXPORT void JNICALL Java_com_htc_se_visual_panomg_PanOMGView_setAccelerometerCalibrationData(
    JNIEnv *env, jclass cls, jfloat scale_x, jfloat scale_y, jfloat scale_z, jfloat offset_x,
    jfloat offset_y, jfloat offset_z)
{
    pthread_mutex_lock(&lock_);
    scale_[0] = scale_x; scale_[1] = scale_y; scale_[2] = scale_z;
    offset_[0] = offset_x; offset_[1] = offset_y; offset_[2] = offset_z;
    pthread_mutex_unlock(&lock_);
}

JNIEXPORT void JNICALL Java_com_htc_se_visual_panomg_PanOMGView_setCameraCaps(JNIEnv *env,
    jclass cls, jboolean ae, jboolean awb)
{
    ae_lock_ = ae;
    awb_lock_ = awb;
}

JNIEXPORT jint JNICALL Java_com_htc_se_visual_panomg_PanOMGView_createVideoCameraTexture(
    JNIEnv *env, jclass cls, jint width, jint height, jfloat fov) { return 1; }
JNIEXPORT void JNICALL Java_com_htc_se_visual_panomg_PanOMGView_destroyVideoCameraTexture(
    JNIEnv *env, jclass cls) {}

JNIEXPORT void JNICALL Java_com_htc_se_visual_panomg_PanOMGView_onCameraPreviewFrame(
    JNIEnv *env, jclass cls, jbyteArray data, jint width, jint height, jboolean on_preview)
{
    jsize length = (*env)->GetArrayLength(env, data);
    int size = width * height;
    pthread_mutex_lock(&lock_);
    if (width != width_ || height != height_) {
        frame_ = realloc(frame_, size);
        width_ = width;
        height_ = height;
    }
    if (length < size)
        memset(frame_ + length, 0, size - length);
    (*env)->GetByteArrayRegion(env, data, 0, length < size ? length : size, (jbyte *)frame_);
    if (capturing_ && !ending_) {
        if (++frames_ == 1)
            post(PAN_START_CAPTURE_CODE, 0, NULL);
        if (frames_ % 10 == 0) {
            lock3a_ = 1;
            post(PAN_CAPTURING_CODE, 0, NULL);
        }
    }
    pthread_mutex_unlock(&lock_);
}

/* A picture was taken: the latest preview frame becomes the next tile. */
JNIEXPORT void JNICALL Java_com_htc_se_visual_panomg_PanOMGView_parseEXIF(JNIEnv *env,
    jclass cls, jbyteArray jpeg)
{
    pthread_mutex_lock(&lock_);
    if (capturing_ && frame_ != NULL) {
        tiles_ = realloc(tiles_, (tile_count_ + 1) * sizeof *tiles_);
        tiles_[tile_count_] = malloc(width_ * height_);
        memcpy(tiles_[tile_count_++], frame_, width_ * height_);
        post(PAN_CAPTURE_TILE_CODE, tile_count_, NULL);
    }
    pthread_mutex_unlock(&lock_);
}

/* Returns { code, AE lock, AWB lock, focus first } for PanOMGView's onDrawFrame. */
JNIEXPORT jintArray JNICALL Java_com_htc_se_visual_panomg_PanOMGView_runFrame(JNIEnv *env,
    jobject view)
{
    jint message[4] = { 0, 0, 0, 0 };
    char path[4096];
    const char *origin = NULL;
    pthread_mutex_lock(&lock_);
    if (ending_) {
        if (tile_count_ > 0) {
            origin = pano_path(env, path, sizeof path);
            if (pano_stitch(path, tiles_, tile_count_, width_, height_) != 0)
                origin = NULL;
        }
        post(PAN_STOP_CAPTURE_CODE, tile_count_, NULL);
        free_tiles();
        capturing_ = ending_ = lock3a_ = 0;
        message[0] = MESSAGE_SET_END_PANO;
    } else if (lock3a_) {
        lock3a_ = 0;
        message[0] = MESSAGE_SET_LOCK3A;
        message[1] = ae_lock_;
        message[2] = awb_lock_;
    }
    pthread_mutex_unlock(&lock_);

    jclass cls = (*env)->GetObjectClass(env, view);
    jmethodID on_message = (*env)->GetMethodID(env, cls, "onMessage", "(IILjava/lang/String;)V");
    for (;;) {
        pthread_mutex_lock(&lock_);
        int code = 0, param = 0;
        const char *extra = NULL;
        if (queued_ > 0) {
            code = queue_[0].code;
            param = queue_[0].param;
            extra = queue_[0].extra;
            memmove(queue_, queue_ + 1, --queued_ * sizeof queue_[0]);
        }
        pthread_mutex_unlock(&lock_);
        if (code == 0)
            break;
        jstring text = extra != NULL ? (*env)->NewStringUTF(env, extra) : NULL;
        (*env)->CallVoidMethod(env, view, on_message, code, param, text);
        if ((*env)->ExceptionCheck(env))
            return NULL; /* the exception goes on to runFrame's caller */
        if (text != NULL)
            (*env)->DeleteLocalRef(env, text);
    }
    if (origin != NULL) {
        jstring text = (*env)->NewStringUTF(env, origin);
        (*env)->CallVoidMethod(env, view, (*env)->GetMethodID(env, cls, "onSaveImageComplete",
            "(Ljava/lang/String;)V"), text);
        if ((*env)->ExceptionCheck(env))
            return NULL;
    }
    jintArray result = (*env)->NewIntArray(env, 4);
    (*env)->SetIntArrayRegion(env, result, 0, 4, message);
    return result;
}
