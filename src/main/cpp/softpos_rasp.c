/*
 * libsoftpos_rasp: the native half of ng.com.gwabs.softpos.security.NativeRaspBridge. Two JNI
 * static methods, nothing else:
 *   nativeCheckSignals()       the bitmask of the bridge's SIGNAL_* constants, from checks of this
 *                              process and device: debugger (TracerPid in /proc/self/status),
 *                              hooking (Frida, Xposed, Substrate libraries mapped in
 *                              /proc/self/maps), root (the su and Magisk paths of
 *                              RuntimeProtection.ROOT_PATHS), emulator (qemu / goldfish device
 *                              files, and on Android the qemu and hardware properties)
 *   nativeVerifyHostBinding()  0 only when the package and the signer digest match the expected
 *                              ones; an empty expected value matches nothing
 * Plain C and POSIX, no architecture-specific code (x86 and Arm alike).
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <strings.h>
#include <ctype.h>
#include <sys/stat.h>
#ifdef __ANDROID__
#include <sys/system_properties.h>
#endif

/* NativeRaspBridge's constants */
#define SIGNAL_DEBUGGER 0x01
#define SIGNAL_HOOKING 0x02
#define SIGNAL_ROOT 0x04
#define SIGNAL_EMULATOR 0x08

/* RuntimeProtection.ROOT_PATHS */
static const char *const ROOT_PATHS[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/product/bin/su",
    "/system_ext/bin/su", "/vendor/bin/su", "/apex/com.android.runtime/bin/su",
    "/data/local/xbin/su", "/data/local/bin/su", "/data/local/su",
    "/data/adb/magisk", "/data/adb/modules", "/data/adb/ksu", "/data/adb/ksud",
    "/data/adb/ap", "/data/adb/apd", "/system/app/Superuser.apk", "/system/app/Magisk.apk",
};

/* libraries of the hooking frameworks, as they show in a process's maps (lowercased) */
static const char *const HOOK_MARKERS[] = {
    "frida", "gum-js-loop", "linjector", "libgadget", "xposed", "lsposed", "edxposed",
    "libsubstrate", "substrate", "libriru", "zygisk",
};

/* the qemu / goldfish emulator's device files and daemons */
static const char *const EMULATOR_FILES[] = {
    "/dev/qemu_pipe", "/dev/goldfish_pipe", "/dev/socket/qemud", "/dev/socket/genyd",
    "/dev/socket/baseband_genyd", "/sys/qemu_trace", "/system/bin/qemu-props",
    "/system/lib/libc_malloc_debug_qemu.so", "/system/lib64/libc_malloc_debug_qemu.so",
    "/vendor/bin/qemu-props", "/proc/tty/drivers.goldfish",
};

static int exists(const char *path) {
    struct stat st;
    return lstat(path, &st) == 0;
}

static int traced(void) {
    FILE *f = fopen("/proc/self/status", "r");
    if (f == NULL) return 0;
    char line[256];
    int result = 0;
    while (fgets(line, sizeof line, f) != NULL) {
        if (strncmp(line, "TracerPid:", 10) == 0) {
            char *end;
            long pid = strtol(line + 10, &end, 10);
            /* an unreadable value counts as traced, as the Kotlin side reads it */
            result = (end == line + 10) || pid != 0;
            break;
        }
    }
    fclose(f);
    return result;
}

static int hooked(void) {
    FILE *f = fopen("/proc/self/maps", "r");
    if (f == NULL) return 0;
    char line[4096];
    int result = 0;
    while (!result && fgets(line, sizeof line, f) != NULL) {
        for (char *p = line; *p; p++) *p = (char) tolower((unsigned char) *p);
        for (size_t i = 0; i < sizeof HOOK_MARKERS / sizeof *HOOK_MARKERS; i++) {
            if (strstr(line, HOOK_MARKERS[i]) != NULL) { result = 1; break; }
        }
    }
    fclose(f);
    return result;
}

static int rooted(void) {
    for (size_t i = 0; i < sizeof ROOT_PATHS / sizeof *ROOT_PATHS; i++) {
        if (exists(ROOT_PATHS[i])) return 1;
    }
    return 0;
}

#ifdef __ANDROID__
static int property_is(const char *key, const char *value) {
    char buf[PROP_VALUE_MAX] = {0};
    return __system_property_get(key, buf) > 0 && strcmp(buf, value) == 0;
}
#endif

static int emulated(void) {
    for (size_t i = 0; i < sizeof EMULATOR_FILES / sizeof *EMULATOR_FILES; i++) {
        if (exists(EMULATOR_FILES[i])) return 1;
    }
#ifdef __ANDROID__
    if (property_is("ro.kernel.qemu", "1") || property_is("ro.boot.qemu", "1") ||
        property_is("ro.hardware", "goldfish") || property_is("ro.hardware", "ranchu") ||
        property_is("ro.product.device", "generic") || property_is("init.svc.qemud", "running") ||
        property_is("init.svc.qemu-props", "running")) {
        return 1;
    }
#endif
    return 0;
}

JNIEXPORT jint JNICALL
Java_ng_com_gwabs_softpos_security_NativeRaspBridge_nativeCheckSignals(JNIEnv *env, jclass cls) {
    (void) env; (void) cls;
    jint mask = 0;
    if (traced()) mask |= SIGNAL_DEBUGGER;
    if (hooked()) mask |= SIGNAL_HOOKING;
    if (rooted()) mask |= SIGNAL_ROOT;
    if (emulated()) mask |= SIGNAL_EMULATOR;
    return mask;
}

/* 0 when both strings are present, non-empty and equal (ignoring case when fold is set) */
static int same(JNIEnv *env, jstring actual, jstring expected, int fold) {
    if (actual == NULL || expected == NULL) return 0;
    const char *a = (*env)->GetStringUTFChars(env, actual, NULL);
    const char *e = (*env)->GetStringUTFChars(env, expected, NULL);
    int match = 0;
    if (a != NULL && e != NULL && e[0] != '\0' && strlen(a) == strlen(e)) {
        /* the whole length is compared, so the time taken tells nothing of where they differ */
        unsigned diff = 0;
        for (size_t i = 0; e[i]; i++) {
            diff |= fold ? (unsigned) (tolower((unsigned char) a[i]) ^ tolower((unsigned char) e[i]))
                         : (unsigned) ((unsigned char) a[i] ^ (unsigned char) e[i]);
        }
        match = diff == 0;
    }
    if (a != NULL) (*env)->ReleaseStringUTFChars(env, actual, a);
    if (e != NULL) (*env)->ReleaseStringUTFChars(env, expected, e);
    return match;
}

JNIEXPORT jint JNICALL
Java_ng_com_gwabs_softpos_security_NativeRaspBridge_nativeVerifyHostBinding(
    JNIEnv *env, jclass cls, jstring actualPackage, jstring expectedPackage,
    jstring actualSignerHex, jstring expectedSignerHex) {
    (void) cls;
    if (!same(env, actualPackage, expectedPackage, 0)) return 1;
    if (!same(env, actualSignerHex, expectedSignerHex, 1)) return 2;
    return 0;
}
