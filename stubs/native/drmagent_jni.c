/*
 * Stand-in for the DRM agent's native library (libdrmagent_downloadable_jni.so), which can't be had:
 * the native methods of DRMAgentNativeBridge, DRMContentImpl, Dasland and SafetyNetAttestResult,
 * done plainly. Agent init takes the RAD and PKI it is given; the PlayReady device id is derived
 * from the device id passed in; a content is read from its PlayReady header (KID, LA_URL); its
 * rights are NO_RIGHTS until a licence for its KID is installed; the licence challenge is built
 * from the header; installing DRM data accepts only a licence response. No key is made or checked,
 * and nothing is decrypted: the HLS segment conversion hands the bytes on as they came.
 */
#include <jni.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <unistd.h>

#define BRIDGE(name) Java_com_obmelia_drmagent_v2_internal_DRMAgentNativeBridge_##name
#define CONTENT(name) Java_com_obmelia_drmagent_v2_internal_DRMContentImpl_##name
#define DASLAND(name) Java_com_obmelia_dasland_Dasland_##name
#define ATTEST(name) Java_com_obmelia_dasland_SafetyNetAttestResult_##name
#define CONVERSION(name) Java_com_obmelia_drmagent_v2_internal_exoplayer_hls_HlsEncryptionConversionDataSource_##name

#define MAX_LICENSES 64
#define ERR_GENERAL -1
#define ERR_NOT_SUPPORTED -3
#define ERR_NOT_PROTECTED -13
#define ERR_ENTITLEMENT -50
#define PR_LICENSE_RESPONSE 7

typedef struct {
    char kid[128];
    char header[8192]; /* the WRMHEADER as UTF-8 text */
} content_t;

static char device_id[256];
static int last_error;
static int agent_initialized;
static int av_output_state;
static char licensed_kids[MAX_LICENSES][128];
static int license_count;

static jbyteArray to_bytes(JNIEnv *env, const void *data, size_t length) {
    jbyteArray array = (*env)->NewByteArray(env, (jsize) length);
    (*env)->SetByteArrayRegion(env, array, 0, (jsize) length, (const jbyte *) data);
    return array;
}

static void set_long(JNIEnv *env, jobject object, const char *field, jlong value) {
    jclass cls = (*env)->GetObjectClass(env, object);
    (*env)->SetLongField(env, object, (*env)->GetFieldID(env, cls, field, "J"), value);
}

static void set_string(JNIEnv *env, jobject object, const char *field, const char *value) {
    jclass cls = (*env)->GetObjectClass(env, object);
    (*env)->SetObjectField(env, object, (*env)->GetFieldID(env, cls, field, "Ljava/lang/String;"),
                           (*env)->NewStringUTF(env, value));
}

/* Text between <tag> and </tag> in s, into out; 0 if absent. */
static int element(const char *s, const char *tag, char *out, size_t size) {
    char open[64], close[64];
    snprintf(open, sizeof open, "<%s>", tag);
    snprintf(close, sizeof close, "</%s>", tag);
    const char *start = strstr(s, open), *end;
    if (!start || !(end = strstr(start += strlen(open), close)) || (size_t) (end - start) >= size) {
        return 0;
    }
    memcpy(out, start, end - start);
    out[end - start] = 0;
    return 1;
}

/* The header's XML as UTF-8: the PlayReady header object's UTF-16LE record, or plain text. */
static void header_text(const unsigned char *data, size_t length, char *out, size_t size) {
    size_t n = 0, i = 0;
    if (length >= 10 && data[4] == 1 && data[5] == 0) {
        i = 10; /* object length (4), record count (2), record type (2), record length (2) */
    }
    int utf16 = (length > i + 1 && data[i + 1] == 0);
    for (; i < length && n + 1 < size; i += utf16 ? 2 : 1) {
        if (data[i]) {
            out[n++] = (char) data[i];
        }
    }
    out[n] = 0;
}

static int is_licensed(const char *kid) {
    for (int i = 0; i < license_count; i++) {
        if (strcmp(licensed_kids[i], kid) == 0) {
            return 1;
        }
    }
    return 0;
}

/* ---- DRMAgentNativeBridge ---- */

JNIEXPORT void JNICALL BRIDGE(free)(JNIEnv *env, jclass cls, jlong ptr) {
    free((void *) (intptr_t) ptr);
}

JNIEXPORT jobject JNICALL BRIDGE(createByteBuffer)(JNIEnv *env, jclass cls, jint size) {
    return (*env)->NewDirectByteBuffer(env, malloc(size > 0 ? size : 1), size);
}

JNIEXPORT void JNICALL BRIDGE(releaseByteBuffer)(JNIEnv *env, jclass cls, jobject buffer) {
    free((*env)->GetDirectBufferAddress(env, buffer));
}

JNIEXPORT jbyteArray JNICALL BRIDGE(nativeGetPlayReadyDeviceID)(JNIEnv *env, jclass cls) {
    /* Two FNV-1a hashes of the device id (the second salted) make the 16 id bytes. */
    unsigned char id[16];
    for (int half = 0; half < 2; half++) {
        unsigned long long hash = 1469598103934665603ULL ^ (unsigned long long) half;
        for (const char *p = device_id; *p; p++) {
            hash = (hash ^ (unsigned char) *p) * 1099511628211ULL;
        }
        for (int i = 0; i < 8; i++) {
            id[half * 8 + i] = (unsigned char) (hash >> (8 * i));
        }
    }
    return to_bytes(env, id, sizeof id);
}

JNIEXPORT jint JNICALL BRIDGE(nativeSetAVOutputState)(JNIEnv *env, jclass cls, jint state, jboolean forced) {
    av_output_state = state;
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeGetLastError)(JNIEnv *env, jclass cls) {
    return last_error;
}

JNIEXPORT jlong JNICALL BRIDGE(nativeInitializeAgent)(JNIEnv *env, jclass cls, jstring appDir, jstring libDir,
        jstring manufacturer, jstring deviceId, jint logLevel, jbyteArray rad, jboolean pki, jobject radInfo,
        jobject coreAgentInfo) {
    const char *id = (*env)->GetStringUTFChars(env, deviceId, NULL);
    snprintf(device_id, sizeof device_id, "%s", id);
    (*env)->ReleaseStringUTFChars(env, deviceId, id);
    set_string(env, coreAgentInfo, "version", "stand-in 1.0");
    set_string(env, coreAgentInfo, "buildDate", __DATE__);
    agent_initialized = 1;
    last_error = 0;
    return 1;
}

JNIEXPORT jint JNICALL BRIDGE(nativeUninitializeAgent)(JNIEnv *env, jclass cls, jlong handle) {
    agent_initialized = 0;
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeLoadPkiCredentials)(JNIEnv *env, jclass cls, jbyteArray data, jint length,
        jint type, jstring path) {
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeInstallDrmData)(JNIEnv *env, jclass cls, jlong context, jobject stream,
        jint size, jint type, jstring customData, jobject holder) {
    char *text = calloc((size_t) size + 1, 1);
    jbyteArray buffer = (*env)->NewByteArray(env, size > 0 ? size : 1);
    jmethodID read = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, stream), "read", "([BII)I");
    jint total = 0, got;
    while (total < size && (got = (*env)->CallIntMethod(env, stream, read, buffer, total, size - total)) > 0) {
        total += got;
    }
    if (!(*env)->ExceptionCheck(env)) {
        (*env)->GetByteArrayRegion(env, buffer, 0, total, (jbyte *) text);
    }
    char kid[128];
    int accepted = type == PR_LICENSE_RESPONSE && strstr(text, "AcquireLicenseResponse") && strstr(text, "<License")
            && element(text, "KID", kid, sizeof kid) && license_count < MAX_LICENSES;
    if (accepted) {
        snprintf(licensed_kids[license_count++], sizeof licensed_kids[0], "%s", kid);
        set_string(env, holder, "responseType", "SUCCESS");
    }
    free(text);
    last_error = accepted ? 0 : ERR_ENTITLEMENT;
    return last_error;
}

JNIEXPORT jint JNICALL BRIDGE(nativeShakedown)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jlong JNICALL BRIDGE(nativeResolveDaandContextHandle)(JNIEnv *env, jclass cls) {
    return agent_initialized;
}

JNIEXPORT jint JNICALL BRIDGE(nativeIsTimeTrusted)(JNIEnv *env, jclass cls) {
    return 1;
}

JNIEXPORT jint JNICALL BRIDGE(nativeDatabaseStoreReset)(JNIEnv *env, jclass cls) {
    license_count = 0;
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeDatabaseStoreCleanup)(JNIEnv *env, jclass cls) {
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeEnableNativeLogging)(JNIEnv *env, jclass cls, jboolean enable) {
    return 0;
}

JNIEXPORT jint JNICALL BRIDGE(nativeVerifyRootDetectionSupportFeature)(JNIEnv *env, jclass cls, jlong handle) {
    return agent_initialized ? 0 : ERR_GENERAL;
}

/* ---- DRMContentImpl ---- */

JNIEXPORT jlong JNICALL CONTENT(nativeInitializeFromBytes)(JNIEnv *env, jobject self, jlong agent, jbyteArray header) {
    jsize length = (*env)->GetArrayLength(env, header);
    unsigned char *data = malloc(length > 0 ? length : 1);
    (*env)->GetByteArrayRegion(env, header, 0, length, (jbyte *) data);
    content_t *content = calloc(1, sizeof *content);
    header_text(data, (size_t) length, content->header, sizeof content->header);
    free(data);
    if (!strstr(content->header, "<WRMHEADER") || !element(content->header, "KID", content->kid, sizeof content->kid)) {
        free(content);
        last_error = ERR_NOT_PROTECTED;
        return 0;
    }
    return (jlong) (intptr_t) content;
}

JNIEXPORT jint JNICALL CONTENT(nativeUninitialize)(JNIEnv *env, jobject self, jlong agent, jlong handle) {
    free((void *) (intptr_t) handle);
    return 0;
}

JNIEXPORT jstring JNICALL CONTENT(nativeGetMetaData)(JNIEnv *env, jobject self, jlong agent, jlong handle, jint type) {
    content_t *content = (content_t *) (intptr_t) handle;
    return (*env)->NewStringUTF(env, type == 1 ? content->kid : "video/mp4");
}

JNIEXPORT jint JNICALL CONTENT(nativeGetConstraint)(JNIEnv *env, jobject self, jlong agent, jlong handle, jint action,
        jobject constraint) {
    content_t *content = (content_t *) (intptr_t) handle;
    jclass cls = (*env)->GetObjectClass(env, constraint);
    (*env)->SetIntField(env, constraint, (*env)->GetFieldID(env, cls, "nativeRightsStatus", "I"),
                        is_licensed(content->kid) ? 2 : 1);
    set_long(env, constraint, "count", -1);
    return 0;
}

JNIEXPORT jint JNICALL CONTENT(nativeDeleteRights)(JNIEnv *env, jobject self, jlong agent, jlong handle) {
    content_t *content = (content_t *) (intptr_t) handle;
    for (int i = 0; i < license_count; i++) {
        if (strcmp(licensed_kids[i], content->kid) == 0) {
            memcpy(licensed_kids[i], licensed_kids[--license_count], sizeof licensed_kids[0]);
            i--;
        }
    }
    return 0;
}

JNIEXPORT jbyteArray JNICALL CONTENT(nativeGenerateLicenseChallenge)(JNIEnv *env, jobject self, jlong agent,
        jlong handle, jstring customData, jint scheme) {
    content_t *content = (content_t *) (intptr_t) handle;
    const char *custom = customData ? (*env)->GetStringUTFChars(env, customData, NULL) : NULL;
    size_t size = strlen(content->header) + (custom ? strlen(custom) : 0) + 1024;
    char *challenge = malloc(size);
    int n = snprintf(challenge, size,
            "<?xml version=\"1.0\" encoding=\"utf-8\"?><soap:Envelope xmlns:soap=\"http://schemas.xmlsoap.org/soap/envelope/\">"
            "<soap:Body><AcquireLicense xmlns=\"http://schemas.microsoft.com/DRM/2007/03/protocols\"><challenge><Challenge>"
            "<LA><Version>1</Version><ContentHeader>%s</ContentHeader><ClientInfo><ClientVersion>%s</ClientVersion></ClientInfo>"
            "<DeviceId>%s</DeviceId>%s%s%s</LA></Challenge></challenge></AcquireLicense></soap:Body></soap:Envelope>",
            content->header, "stand-in 1.0", device_id, custom ? "<CustomData>" : "", custom ? custom : "",
            custom ? "</CustomData>" : "");
    if (custom) {
        (*env)->ReleaseStringUTFChars(env, customData, custom);
    }
    jbyteArray result = to_bytes(env, challenge, (size_t) n);
    free(challenge);
    return result;
}

JNIEXPORT jint JNICALL CONTENT(nativeSetContent)(JNIEnv *env, jobject self, jlong agent, jlong handle,
        jobjectArray headers, jint format, jint scheme, jstring uri, jstring sessionId, jboolean downloadAndPlay) {
    return 0;
}

JNIEXPORT void JNICALL CONTENT(nativeValidateState)(JNIEnv *env, jobject self, jlong agent, jint format, jstring uri,
        jint playerType, jboolean live, jboolean isProtected) {
}

JNIEXPORT jint JNICALL CONTENT(nativeVerifyDownloadFeature)(JNIEnv *env, jobject self, jlong agent, jint format) {
    /* The RAD grants no Download and Play. */
    return ERR_NOT_SUPPORTED;
}

/* ---- HlsEncryptionConversionDataSource: a byte queue per segment ---- */

typedef struct {
    unsigned char *bytes;
    size_t length, capacity, read;
    long long expected;
} conversion_t;

JNIEXPORT void JNICALL CONVERSION(nativeConversionSetup)(JNIEnv *env, jobject self, jlong context) {
}

JNIEXPORT jlong JNICALL CONVERSION(nativeConversionOpen)(JNIEnv *env, jobject self, jlong context, jlong inputSize,
        jbyteArray header, jint headerLength, jint encType, jbyteArray iv, jobject content) {
    conversion_t *conversion = calloc(1, sizeof *conversion);
    conversion->expected = inputSize;
    return (jlong) (intptr_t) conversion;
}

JNIEXPORT void JNICALL CONVERSION(nativeConversionAddBytes)(JNIEnv *env, jobject self, jlong handle, jbyteArray src,
        jint offset, jint size, jint encType) {
    conversion_t *conversion = (conversion_t *) (intptr_t) handle;
    if (conversion->length + (size_t) size > conversion->capacity) {
        conversion->capacity = (conversion->length + (size_t) size) * 2;
        conversion->bytes = realloc(conversion->bytes, conversion->capacity);
    }
    (*env)->GetByteArrayRegion(env, src, offset, size, (jbyte *) conversion->bytes + conversion->length);
    conversion->length += (size_t) size;
}

JNIEXPORT jlong JNICALL CONVERSION(nativeConversionResolveLen)(JNIEnv *env, jobject self, jlong handle, jint encType) {
    conversion_t *conversion = (conversion_t *) (intptr_t) handle;
    return conversion->length > 0 ? conversion->expected : 0;
}

JNIEXPORT jint JNICALL CONVERSION(nativeConversionRead)(JNIEnv *env, jobject self, jlong handle, jbyteArray dst,
        jint offset, jint size, jint encType) {
    conversion_t *conversion = (conversion_t *) (intptr_t) handle;
    size_t available = conversion->length - conversion->read;
    jint count = (jint) (available < (size_t) size ? available : (size_t) size);
    (*env)->SetByteArrayRegion(env, dst, offset, count, (const jbyte *) conversion->bytes + conversion->read);
    conversion->read += (size_t) count;
    return count;
}

JNIEXPORT void JNICALL CONVERSION(nativeConversionClose)(JNIEnv *env, jobject self, jlong handle, jint encType) {
    conversion_t *conversion = (conversion_t *) (intptr_t) handle;
    free(conversion->bytes);
    free(conversion);
}

/* ---- Dasland and SafetyNetAttestResult ---- */

/* Root bits: 2 su binary in an Android system path, 4 superuser app, 8 writable /system. */
static int root_bits(void) {
    static const char *su_paths[] = {"/system/xbin/su", "/system/bin/su", "/sbin/su", "/data/local/xbin/su"};
    int bits = 0;
    for (size_t i = 0; i < sizeof su_paths / sizeof *su_paths; i++) {
        if (access(su_paths[i], F_OK) == 0) {
            bits |= 2;
        }
    }
    if (access("/system/app/Superuser.apk", F_OK) == 0) {
        bits |= 4;
    }
    if (access("/system", F_OK) == 0 && access("/system", W_OK) == 0) {
        bits |= 8;
    }
    return bits;
}

JNIEXPORT jint JNICALL DASLAND(nativeIsSecureDevice)(JNIEnv *env, jobject self) {
    return root_bits();
}

JNIEXPORT jbyteArray JNICALL DASLAND(nativeReport)(JNIEnv *env, jobject self) {
    char report[64];
    int n = snprintf(report, sizeof report, "DASL1;root=%d", root_bits());
    return to_bytes(env, report, (size_t) n);
}

JNIEXPORT jbyteArray JNICALL ATTEST(nativeGenerateNonce)(JNIEnv *env, jclass cls) {
    unsigned char nonce[24] = {0};
    FILE *random = fopen("/dev/urandom", "rb");
    if (random) {
        if (fread(nonce, 1, sizeof nonce, random) != sizeof nonce) {
            memset(nonce, 0, sizeof nonce);
        }
        fclose(random);
    }
    return to_bytes(env, nonce, sizeof nonce);
}

/* Whether the JWS payload (base64url, between the dots) says ctsProfileMatch is true. */
JNIEXPORT jboolean JNICALL ATTEST(nativeIsDeviceCompatible)(JNIEnv *env, jobject self, jbyteArray jws) {
    jsize length = (*env)->GetArrayLength(env, jws);
    char *text = calloc((size_t) length + 1, 1), *payload = calloc((size_t) length + 1, 1);
    (*env)->GetByteArrayRegion(env, jws, 0, length, (jbyte *) text);
    char *start = strchr(text, '.'), *end = start ? strchr(start + 1, '.') : NULL;
    size_t n = 0;
    unsigned int bits = 0, count = 0;
    for (char *p = start ? start + 1 : text; start && end && p < end; p++) {
        const char *alphabet = "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_";
        const char *at = strchr(alphabet, *p);
        if (!at || !*p) {
            continue;
        }
        bits = (bits << 6) | (unsigned int) (at - alphabet);
        if ((count += 6) >= 8) {
            payload[n++] = (char) (bits >> (count -= 8));
        }
    }
    jboolean compatible = strstr(payload, "\"ctsProfileMatch\":true") != NULL;
    free(text);
    free(payload);
    return compatible;
}
