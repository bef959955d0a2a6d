/*
 * native-lib: MainActivity's native device checks. Each answer is read from the running system
 * when it is asked for: this process's memory maps, the mount table, files and the shell's PATH.
 */
#define _GNU_SOURCE
#include <jni.h>
#include <arpa/inet.h>
#include <netinet/in.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

#define FRIDA_PORT 27042
#define DETECTOR_INTERVAL_SECONDS 1

static const char *const SU_PATHS[] = {
    "/system/bin/su", "/system/xbin/su", "/sbin/su", "/su/bin/su", "/system/su",
    "/system/bin/.ext/.su", "/system/bin/failsafe/su", "/system/sd/xbin/su",
    "/data/local/su", "/data/local/bin/su", "/data/local/xbin/su", "/cache/su", "/data/su", NULL};

static const char *const SUPERUSER_PATHS[] = {
    "/system/app/Superuser.apk", "/system/app/SuperSU.apk", "/system/app/Superuser",
    "/system/app/SuperSU", "/system/xbin/daemonsu", "/system/etc/init.d/99SuperSUDaemon",
    "/sbin/magisk", "/data/adb/magisk", "/data/data/eu.chainfire.supersu",
    "/data/data/com.topjohnwu.magisk", NULL};

/* Paths that an Android device mounts read-only. */
static const char *const READ_ONLY_PATHS[] = {
    "/system", "/system/bin", "/system/sbin", "/system/xbin", "/vendor/bin", "/sbin", "/etc", NULL};

static const char *const HOOK_LIBRARIES[] = {"substrate", "xposed", NULL};
static const char *const FRIDA_LIBRARIES[] = {"frida", NULL};

static pthread_mutex_t detector_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t detector_wake = PTHREAD_COND_INITIALIZER;
static pthread_t detector_thread;
static int detector_running = 0;
static int frida_seen = 0;

static int any_exists(const char *const *paths) {
    for (int i = 0; paths[i] != NULL; i++) {
        if (access(paths[i], F_OK) == 0) return 1;
    }
    return 0;
}

/* True when a file whose path contains one of the names is mapped into this process. */
static int maps_contain(const char *const *names) {
    FILE *maps = fopen("/proc/self/maps", "r");
    if (maps == NULL) return 0;
    char line[4096];
    int found = 0;
    while (!found && fgets(line, sizeof line, maps) != NULL) {
        for (int i = 0; names[i] != NULL && !found; i++) {
            found = strcasestr(line, names[i]) != NULL;
        }
    }
    fclose(maps);
    return found;
}

static int frida_server_listening(void) {
    int fd = socket(AF_INET, SOCK_STREAM, 0);
    if (fd < 0) return 0;
    struct sockaddr_in address = {0};
    address.sin_family = AF_INET;
    address.sin_port = htons(FRIDA_PORT);
    address.sin_addr.s_addr = htonl(INADDR_LOOPBACK);
    int connected = connect(fd, (struct sockaddr *) &address, sizeof address) == 0;
    close(fd);
    return connected;
}

static int frida_check(void) {
    return maps_contain(FRIDA_LIBRARIES) || frida_server_listening();
}

static int su_on_path(void) {
    const char *path = getenv("PATH");
    if (path == NULL) return 0;
    char *dirs = strdup(path), *save = NULL;
    int found = 0;
    for (char *dir = strtok_r(dirs, ":", &save); dir != NULL && !found; dir = strtok_r(NULL, ":", &save)) {
        char candidate[4096];
        snprintf(candidate, sizeof candidate, "%s/su", dir);
        found = access(candidate, X_OK) == 0;
    }
    free(dirs);
    return found;
}

static int read_only_path_mounted_rw(void) {
    FILE *mounts = fopen("/proc/mounts", "r");
    if (mounts == NULL) return 0;
    char device[512], point[512], type[128], options[1024];
    int found = 0;
    while (!found && fscanf(mounts, "%511s %511s %127s %1023s %*d %*d", device, point, type, options) == 4) {
        for (int i = 0; READ_ONLY_PATHS[i] != NULL && !found; i++) {
            found = strcmp(point, READ_ONLY_PATHS[i]) == 0
                    && (strncmp(options, "rw,", 3) == 0 || strcmp(options, "rw") == 0);
        }
    }
    fclose(mounts);
    return found;
}

static void *detector_loop(void *unused) {
    (void) unused;
    pthread_setname_np(pthread_self(), "FridaDetector");
    pthread_mutex_lock(&detector_lock);
    while (detector_running) {
        pthread_mutex_unlock(&detector_lock);
        int seen = frida_check();
        pthread_mutex_lock(&detector_lock);
        if (detector_running) frida_seen = seen;
        struct timespec until;
        clock_gettime(CLOCK_REALTIME, &until);
        until.tv_sec += DETECTOR_INTERVAL_SECONDS;
        pthread_cond_timedwait(&detector_wake, &detector_lock, &until);
    }
    pthread_mutex_unlock(&detector_lock);
    return NULL;
}

JNIEXPORT void JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_initFrida(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&detector_lock);
    if (!detector_running) {
        detector_running = pthread_create(&detector_thread, NULL, detector_loop, NULL) == 0;
    }
    pthread_mutex_unlock(&detector_lock);
}

JNIEXPORT void JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_stopFrida(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&detector_lock);
    int running = detector_running;
    detector_running = 0;
    frida_seen = 0;
    pthread_cond_signal(&detector_wake);
    pthread_mutex_unlock(&detector_lock);
    if (running) pthread_join(detector_thread, NULL);
}

/* What the detector last saw, or what is there now. */
JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isFridaDetectedNative(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&detector_lock);
    int seen = frida_seen;
    pthread_mutex_unlock(&detector_lock);
    return seen || frida_check();
}

JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isSubstrateXposedLoadedNative(JNIEnv *env, jobject thiz) {
    return maps_contain(HOOK_LIBRARIES);
}

JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isFoundSuBinaryNative(JNIEnv *env, jobject thiz) {
    return any_exists(SU_PATHS);
}

JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isSuExistsNative(JNIEnv *env, jobject thiz) {
    return su_on_path();
}

JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isFoundWrongPathPermissionNative(JNIEnv *env, jobject thiz) {
    return read_only_path_mounted_rw();
}

JNIEXPORT jboolean JNICALL
Java_com_nokia_android_digitalassistant_MainActivity_isSuperuserAccessibleNative(JNIEnv *env, jobject thiz) {
    return any_exists(SUPERUSER_PATHS);
}
