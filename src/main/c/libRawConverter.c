/*
 * JNI peer of fenviVex.LibRawConverter: its 17 native methods on the thread-safe LibRaw (libraw_r).
 * The Java side calls each native on a new LibRawConverter, so the open file lives here, one LibRaw
 * handle per thread: a worker's openFile ... getRawData sequence runs on that worker's thread, and
 * workers on other threads keep their own files. Every method is safe with nothing open.
 */
#include <jni.h>
#include <pthread.h>
#include <string.h>
#include <time.h>
#include <libraw/libraw.h>

static __thread libraw_data_t *lr = NULL;
static __thread int opened = 0;
/* closes a thread's handle when the thread ends */
static pthread_key_t handleKey;
static pthread_once_t keyOnce = PTHREAD_ONCE_INIT;

static void closeHandle(void *handle) {
	libraw_close((libraw_data_t *) handle);
}

static void makeKey(void) {
	pthread_key_create(&handleKey, closeHandle);
}

static jshort clamp16(long v) {
	if (v < 0) v = 0;
	if (v > 65535) v = 65535;
	return (jshort) v;
}

static jshortArray shorts(JNIEnv *env, const jshort *v, jsize n) {
	jshortArray a = (*env)->NewShortArray(env, n);
	if (a != NULL && n > 0) (*env)->SetShortArrayRegion(env, a, 0, n, v);
	return a;
}

static jfloatArray floats(JNIEnv *env, const jfloat *v, jsize n) {
	jfloatArray a = (*env)->NewFloatArray(env, n);
	if (a != NULL) (*env)->SetFloatArrayRegion(env, a, 0, n, v);
	return a;
}

/* 1 on success, else the LibRaw error code. The pixels are unpacked at once, so the black and
 * white levels read later are final. */
JNIEXPORT jint JNICALL Java_fenviVex_LibRawConverter_openFile(JNIEnv *env, jobject self, jstring path) {
	const char *p;
	int ret;
	if (lr == NULL) {
		lr = libraw_init(0);
		if (lr == NULL) return LIBRAW_UNSUFFICIENT_MEMORY;
		pthread_once(&keyOnce, makeKey);
		pthread_setspecific(handleKey, lr);
	}
	libraw_recycle(lr);
	opened = 0;
	if (path == NULL) return LIBRAW_IO_ERROR;
	p = (*env)->GetStringUTFChars(env, path, NULL);
	if (p == NULL) return LIBRAW_UNSUFFICIENT_MEMORY;
	ret = libraw_open_file(lr, p);
	(*env)->ReleaseStringUTFChars(env, path, p);
	if (ret == LIBRAW_SUCCESS) ret = libraw_unpack(lr);
	if (ret != LIBRAW_SUCCESS) {
		libraw_recycle(lr);
		return ret;
	}
	opened = 1;
	return 1;
}

JNIEXPORT jint JNICALL Java_fenviVex_LibRawConverter_closeProcessor(JNIEnv *env, jobject self) {
	if (lr != NULL) libraw_recycle(lr);
	opened = 0;
	return 0;
}

JNIEXPORT jstring JNICALL Java_fenviVex_LibRawConverter_identifyCameraBrand(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, opened ? lr->idata.make : "");
}

JNIEXPORT jstring JNICALL Java_fenviVex_LibRawConverter_identifyCameraModel(JNIEnv *env, jobject self) {
	return (*env)->NewStringUTF(env, opened ? lr->idata.model : "");
}

/* ctime text with its newline (the Java trims it), or "" when the file has no time. */
JNIEXPORT jstring JNICALL Java_fenviVex_LibRawConverter_getTimeOFExposure(JNIEnv *env, jobject self) {
	char buf[64] = "";
	if (opened && lr->other.timestamp != 0) {
		time_t t = lr->other.timestamp;
		if (ctime_r(&t, buf) == NULL) buf[0] = 0;
	}
	return (*env)->NewStringUTF(env, buf);
}

/* 16 letters, the colours of raw rows 0-7 by columns 0-1: letters 0-3 are the 2x2 cell in
 * raw-image coordinates (margins included), as the Java indexes the raw data. */
JNIEXPORT jstring JNICALL Java_fenviVex_LibRawConverter_getFILTERPattern(JNIEnv *env, jobject self) {
	char pat[17];
	int i, c;
	if (!opened || lr->idata.filters == 0) return (*env)->NewStringUTF(env, "RGGBRGGBRGGBRGGB");
	for (i = 0; i < 16; i++) {
		int row = ((i >> 1) - lr->sizes.top_margin) % 48 + 48;
		int col = ((i & 1) - lr->sizes.left_margin) % 48 + 48;
		c = libraw_COLOR(lr, row, col);
		pat[i] = (c >= 0 && c < 4 && lr->idata.cdesc[c]) ? lr->idata.cdesc[c] : '?';
	}
	pat[16] = 0;
	return (*env)->NewStringUTF(env, pat);
}

JNIEXPORT jfloat JNICALL Java_fenviVex_LibRawConverter_identifyISO(JNIEnv *env, jobject self) {
	return opened ? lr->other.iso_speed : 0;
}

JNIEXPORT jfloat JNICALL Java_fenviVex_LibRawConverter_identifyExposure(JNIEnv *env, jobject self) {
	return opened ? lr->other.shutter : 0;
}

/* useful w,h; raw w,h; left,top margins; inset crop w,h and its left,top (0 when unset). */
JNIEXPORT jshortArray JNICALL Java_fenviVex_LibRawConverter_identifyRawDimensions(JNIEnv *env, jobject self) {
	jshort d[10];
	int i;
	memset(d, 0, sizeof d);
	if (opened) {
		libraw_image_sizes_t *s = &lr->sizes;
		d[0] = s->width; d[1] = s->height; d[2] = s->raw_width; d[3] = s->raw_height;
		d[4] = s->left_margin; d[5] = s->top_margin;
		d[6] = s->raw_inset_crop.cwidth; d[7] = s->raw_inset_crop.cheight;
		d[8] = s->raw_inset_crop.cleft; d[9] = s->raw_inset_crop.ctop;
		for (i = 6; i < 10; i++) if ((unsigned short) d[i] == 0xFFFF) d[i] = 0;
	}
	return shorts(env, d, 10);
}

/* R, G1, B, G2 as shot (else the daylight multipliers); G2 falls back to G1, and G1 is never 0. */
JNIEXPORT jfloatArray JNICALL Java_fenviVex_LibRawConverter_getWhiteBalanceMultipliers(JNIEnv *env, jobject self) {
	jfloat m[4] = { 1, 1, 1, 1 };
	int i;
	if (opened) {
		const float *src = lr->color.cam_mul[1] > 0 ? lr->color.cam_mul : lr->color.pre_mul;
		if (src[1] > 0) {
			for (i = 0; i < 4; i++) m[i] = src[i];
			if (m[3] == 0) m[3] = m[1];
		}
	}
	return floats(env, m, 4);
}

/* camera from XYZ, 3x3 row-major; all 0 when LibRaw has no matrix for the camera. */
JNIEXPORT jfloatArray JNICALL Java_fenviVex_LibRawConverter_getCameraFromXYZMatrix(JNIEnv *env, jobject self) {
	jfloat m[9];
	int i;
	memset(m, 0, sizeof m);
	if (opened) for (i = 0; i < 9; i++) m[i] = lr->color.cam_xyz[i / 3][i % 3];
	return floats(env, m, 9);
}

JNIEXPORT jshort JNICALL Java_fenviVex_LibRawConverter_getHighLightLimit(JNIEnv *env, jobject self) {
	long max = 0;
	int i;
	if (opened) for (i = 0; i < 4; i++) if (lr->color.linear_max[i] > max) max = lr->color.linear_max[i];
	return clamp16(max);
}

JNIEXPORT jshortArray JNICALL Java_fenviVex_LibRawConverter_getBlackAndWhiteLevel(JNIEnv *env, jobject self) {
	jshort v[2] = { 0, 0 };
	if (opened) {
		v[0] = clamp16(lr->color.black);
		v[1] = clamp16(lr->color.maximum);
	}
	return shorts(env, v, 2);
}

/* per-channel black levels; LibRaw keeps their common part in black, so it is added back. */
JNIEXPORT jshortArray JNICALL Java_fenviVex_LibRawConverter_getCBlack(JNIEnv *env, jobject self) {
	jshort v[4] = { 0, 0, 0, 0 };
	int i;
	if (opened) for (i = 0; i < 4; i++) v[i] = clamp16((long) lr->color.black + lr->color.cblack[i]);
	return shorts(env, v, 4);
}

/* the whole raw area, raw_width x raw_height samples row by row; empty when LibRaw holds no
 * single-sample raw image (nothing open, or a file that is not a mosaic). */
JNIEXPORT jshortArray JNICALL Java_fenviVex_LibRawConverter_getRawData(JNIEnv *env, jobject self, jint rows, jint cols) {
	jshortArray a;
	int w, h, r, pitch;
	if (!opened || lr->rawdata.raw_image == NULL) return (*env)->NewShortArray(env, 0);
	w = lr->sizes.raw_width;
	h = lr->sizes.raw_height;
	pitch = lr->sizes.raw_pitch / 2;
	a = (*env)->NewShortArray(env, (jsize) w * h);
	if (a == NULL) return NULL;
	for (r = 0; r < h; r++)
		(*env)->SetShortArrayRegion(env, a, (jsize) r * w, w, (const jshort *) (lr->rawdata.raw_image + (size_t) r * pitch));
	return a;
}

JNIEXPORT jstring JNICALL Java_fenviVex_LibRawConverter_getLibRawColorSpace(JNIEnv *env, jobject self) {
	int cs = opened ? lr->color.ExifColorSpace : LIBRAW_COLORSPACE_NotFound;
	return (*env)->NewStringUTF(env, cs == LIBRAW_COLORSPACE_AdobeRGB ? "Adobe RGB" : "sRGB");
}

JNIEXPORT jint JNICALL Java_fenviVex_LibRawConverter_getLibRawOrientation(JNIEnv *env, jobject self) {
	return opened ? lr->sizes.flip : 0;
}
