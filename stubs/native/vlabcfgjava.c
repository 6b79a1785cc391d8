/*
 * Stand-in for the native library vlabcfgjava (the lab's configuration store) behind
 * sk.obvodor.vlabcfg.VlabCfg, which cannot be had. It holds only the members ReadDetectionAgent
 * calls: ready() and getInt(section, id), read from a plain text file named by the environment
 * variable VLABCFG_FILE, one "section id value" entry a line.
 */
#include <jni.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

static FILE *open_file(void)
{
    const char *path = getenv("VLABCFG_FILE");
    return path == NULL ? NULL : fopen(path, "r");
}

JNIEXPORT jboolean JNICALL Java_sk_obvodor_vlabcfg_VlabCfg_ready(JNIEnv *env, jclass cls)
{
    FILE *file = open_file();
    if (file == NULL)
        return JNI_FALSE;
    fclose(file);
    return JNI_TRUE;
}

/* Answers -1 for an entry the file lacks, as the real library does for a failed lookup. */
JNIEXPORT jint JNICALL Java_sk_obvodor_vlabcfg_VlabCfg_getInt(JNIEnv *env, jclass cls, jstring section, jint id)
{
    FILE *file = open_file();
    if (file == NULL)
        return -1;
    const char *wanted = (*env)->GetStringUTFChars(env, section, NULL);
    char line[512], name[256];
    int entryId, value, result = -1;
    while (fgets(line, sizeof line, file) != NULL)
        if (sscanf(line, "%255s %d %d", name, &entryId, &value) == 3 && entryId == id && strcmp(name, wanted) == 0) {
            result = value;
            break;
        }
    (*env)->ReleaseStringUTFChars(env, section, wanted);
    fclose(file);
    return result;
}
