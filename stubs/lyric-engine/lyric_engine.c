/*
 * Stand-in for the native lyric engine (libreact-native-audio-api.so): the device's audio input and
 * the keyword-spotting engine cannot be had here. It listens to no microphone and spots nothing; it
 * keeps each session that LyricFollowModule starts (id, revision, keywords) and answers reads with
 * a short text computed from what it holds.
 */
#include <jni.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>

#define SLOTS 8

struct session { jlong id; jint revision; int keywords; int live; };
static struct session sessions[SLOTS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static struct session *find(jlong id) {
  for (int i = 0; i < SLOTS; i++) if (sessions[i].live && sessions[i].id == id) return &sessions[i];
  return NULL;
}

static int lines(JNIEnv *env, jstring keys) {
  const char *text = (*env)->GetStringUTFChars(env, keys, NULL);
  int count = 0;
  for (const char *line = text; *line;) {
    const char *end = strchr(line, '\n');
    size_t length = end ? (size_t)(end - line) : strlen(line);
    if (length > 0) count++;
    line += length + (end ? 1 : 0);
  }
  (*env)->ReleaseStringUTFChars(env, keys, text);
  return count;
}

JNIEXPORT void JNICALL Java_com_raldatia_app_LyricFollowModule_nativeStart(JNIEnv *env, jobject self, jstring path, jlong id, jint revision, jstring keys) {
  const char *folder = (*env)->GetStringUTFChars(env, path, NULL);
  char tokens[4096];
  snprintf(tokens, sizeof tokens, "%s/tokens.txt", folder);
  (*env)->ReleaseStringUTFChars(env, path, folder);
  FILE *file = fopen(tokens, "r");
  if (!file) {
    (*env)->ThrowNew(env, (*env)->FindClass(env, "java/lang/IllegalStateException"), "model has no tokens.txt");
    return;
  }
  fclose(file);
  int count = lines(env, keys);
  pthread_mutex_lock(&lock);
  struct session *slot = find(id);
  for (int i = 0; !slot && i < SLOTS; i++) if (!sessions[i].live) slot = &sessions[i];
  if (!slot) slot = &sessions[0];
  *slot = (struct session){id, revision, count, 1};
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_raldatia_app_LyricFollowModule_nativeConfigure(JNIEnv *env, jobject self, jlong id, jint revision, jstring keys) {
  int count = lines(env, keys);
  pthread_mutex_lock(&lock);
  struct session *slot = find(id);
  if (slot) { slot->revision = revision; slot->keywords = count; }
  pthread_mutex_unlock(&lock);
}

/* Marks the session ending: reads no longer answer for it. */
JNIEXPORT void JNICALL Java_com_raldatia_app_LyricFollowModule_nativeSignal(JNIEnv *env, jobject self, jlong id) {
  pthread_mutex_lock(&lock);
  struct session *slot = find(id);
  if (slot) slot->live = 2;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_com_raldatia_app_LyricFollowModule_nativeStop(JNIEnv *env, jobject self, jlong id) {
  pthread_mutex_lock(&lock);
  struct session *slot = find(id);
  if (slot) slot->live = 0;
  pthread_mutex_unlock(&lock);
}

JNIEXPORT jstring JNICALL Java_com_raldatia_app_LyricFollowModule_nativeRead(JNIEnv *env, jobject self, jlong id) {
  char text[64] = "";
  pthread_mutex_lock(&lock);
  struct session *slot = find(id);
  if (slot && slot->live == 1) snprintf(text, sizeof text, "{\"revision\":%d,\"keywords\":%d}", (int)slot->revision, slot->keywords);
  pthread_mutex_unlock(&lock);
  return text[0] ? (*env)->NewStringUTF(env, text) : NULL;
}
