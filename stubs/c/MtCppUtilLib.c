/*
 * Stand-in for the device's native libMtCppUtilLib: JNI_WriteBinaryFile copies the source file's
 * bytes to the destination file (the printer's USB disk) and answers whether it did.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static char *to_path(JNIEnv *env, jbyteArray bytes) {
    jsize len = (*env)->GetArrayLength(env, bytes);
    char *path = malloc(len + 1);
    if (path != NULL) {
        (*env)->GetByteArrayRegion(env, bytes, 0, len, (jbyte *) path);
        path[len] = '\0';
    }
    return path;
}

JNIEXPORT jboolean JNICALL
Java_com_mt_retail_platform_printer_MtPrinterLabel_1FBC_JNI_1WriteBinaryFile(
        JNIEnv *env, jclass clazz, jbyteArray src, jbyteArray dst) {
    char *src_path = to_path(env, src);
    char *dst_path = to_path(env, dst);
    FILE *in = src_path ? fopen(src_path, "rb") : NULL;
    FILE *out = (in && dst_path) ? fopen(dst_path, "wb") : NULL;
    int ok = (out != NULL);
    char buf[8192];
    size_t n;
    while (ok && (n = fread(buf, 1, sizeof buf, in)) > 0) {
        ok = (fwrite(buf, 1, n, out) == n);
    }
    ok = ok && !ferror(in);
    if (out && fclose(out) != 0) ok = 0;
    if (in) fclose(in);
    free(src_path);
    free(dst_path);
    return ok ? JNI_TRUE : JNI_FALSE;
}
