/*
 * Stand-in for the native helper libmobo_prochelper_v1.so that
 * com.velledex.cacheengine.AndroidDirectoryReader loads (the original library can't be had).
 * Lists a directory one entry a call, in the form app.cache.files.DirectoryLister reads:
 * readDirectory returns the next name (null at the end) and puts the entry's last use time,
 * in seconds, into now[0]. A maxAge above 0 skips entries not used within maxAge seconds.
 * Built by stubs/native/build.sh with the machine's gcc and the JDK's JNI headers.
 */
#include <jni.h>
#include <dirent.h>
#include <stdint.h>
#include <stdio.h>
#include <string.h>
#include <sys/stat.h>
#include <time.h>

JNIEXPORT jlong JNICALL Java_com_velledex_cacheengine_AndroidDirectoryReader_openDirectory(
        JNIEnv *env, jclass cls, jstring directory) {
    const char *path = (*env)->GetStringUTFChars(env, directory, NULL);
    DIR *dir = path ? opendir(path) : NULL;
    if (path) (*env)->ReleaseStringUTFChars(env, directory, path);
    return dir ? (jlong) (intptr_t) dir : -1;
}

JNIEXPORT jstring JNICALL Java_com_velledex_cacheengine_AndroidDirectoryReader_readDirectory(
        JNIEnv *env, jclass cls, jlong handle, jstring directory, jlong maxAge, jlongArray now) {
    DIR *dir = (DIR *) (intptr_t) handle;
    if (handle == -1 || dir == NULL) return NULL;
    const char *base = (*env)->GetStringUTFChars(env, directory, NULL);
    jstring result = NULL;
    struct dirent *entry;
    while (base && (entry = readdir(dir)) != NULL) {
        if (!strcmp(entry->d_name, ".") || !strcmp(entry->d_name, "..")) continue;
        char path[4096];
        struct stat st;
        snprintf(path, sizeof path, "%s/%s", base, entry->d_name);
        if (stat(path, &st) != 0) continue;
        jlong used = st.st_atime > st.st_mtime ? st.st_atime : st.st_mtime;
        if (maxAge > 0 && used < (jlong) time(NULL) - maxAge) continue;
        if (now != NULL && (*env)->GetArrayLength(env, now) > 0)
            (*env)->SetLongArrayRegion(env, now, 0, 1, &used);
        result = (*env)->NewStringUTF(env, entry->d_name);
        break;
    }
    if (base) (*env)->ReleaseStringUTFChars(env, directory, base);
    return result;
}

JNIEXPORT void JNICALL Java_com_velledex_cacheengine_AndroidDirectoryReader_closeDirectory(
        JNIEnv *env, jclass cls, jlong handle) {
    if (handle != -1 && handle != 0) closedir((DIR *) (intptr_t) handle);
}
