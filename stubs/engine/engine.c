/*
 * Stand-in for the native game engine (libgame.so, loaded by NativeGameLib.TryLoadGameLibrary).
 * The real engine is not part of this project. This library implements the JNI function of every
 * native method that the Java layer declares. It runs no game: it records each call, one line per
 * call, "Name(arg, ...)" (Class.Name for natives outside NativeGameLib), and answers as a game
 * would:
 *   GLESVersion 2; step() true until the player confirmed quitting (confirmQuitRequest(true));
 *   gameRequestedQuit() true once after a Back key press reached keyEvent; gameRequestedRestart()
 *   true once after stub.engine.EngineLog.requestRestart(); trySaveOnExit and keyboardProcessDone
 *   true; onResumeStep false; CreateMessage a fresh handle, and the message is recorded with all
 *   its values when it is dispatched; three slices of background work after GameInit and after
 *   each onPause, taken one per DoBackgroundWork and dropped by CancelAllWork. GameInit starts a
 *   new game. Object arguments are kept, as an engine keeps what it hands back later, and recorded
 *   by their fields (EngineLog.received).
 * stub.engine.EngineLog.drain() hands the record to Java and clears it. Calls come from the UI,
 * render and worker threads, so all state is guarded by one mutex.
 */
#include <jni.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define KEYCODE_BACK 4

typedef struct { char *s; size_t len, cap; } buf_t;

typedef struct message { jlong handle; buf_t text; struct message *next; } message_t;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;
static buf_t record;
static message_t *messages;
static jlong next_handle = 1;
static int quit_requested, game_ended, restart_requested, work_slices;

static void put(buf_t *b, const char *text)
{
    size_t n = strlen(text);
    if (b->len + n + 1 > b->cap) {
        b->cap = (b->len + n + 1) * 2;
        b->s = realloc(b->s, b->cap);
    }
    memcpy(b->s + b->len, text, n + 1);
    b->len += n;
}

static void putf(buf_t *b, const char *fmt, ...)
{
    char tmp[64];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(tmp, sizeof tmp, fmt, ap);
    va_end(ap);
    put(b, tmp);
}

static void put_jstring(JNIEnv *env, buf_t *b, jstring s)
{
    if (s == NULL) {
        put(b, "null");
        return;
    }
    const char *chars = (*env)->GetStringUTFChars(env, s, NULL);
    put(b, chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

/* An object is kept and described by the Java class beside this stand-in. */
static void put_object(JNIEnv *env, buf_t *b, jobject o)
{
    jclass log = (*env)->FindClass(env, "stub/engine/EngineLog");
    jmethodID describe = log ? (*env)->GetStaticMethodID(env, log, "received", "(Ljava/lang/Object;)Ljava/lang/String;") : NULL;
    jstring text = describe ? (jstring)(*env)->CallStaticObjectMethod(env, log, describe, o) : NULL;
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionClear(env);
        text = NULL;
    }
    if (text != NULL)
        put_jstring(env, b, text);
    else
        put(b, "<object>");
}

/*
 * Formats "name(args)" into b. Each letter of sig is one argument: s jstring, i jint, j jlong,
 * z jboolean, f jfloat or jdouble, o jobject, p jintArray (pixels: count and first value).
 */
static void vformat(JNIEnv *env, buf_t *b, const char *name, const char *sig, va_list ap)
{
    put(b, name);
    put(b, "(");
    for (const char *c = sig; *c; c++) {
        if (c != sig)
            put(b, ", ");
        switch (*c) {
        case 's': put_jstring(env, b, va_arg(ap, jstring)); break;
        case 'i': putf(b, "%d", va_arg(ap, int)); break;
        case 'j': putf(b, "%lld", (long long)va_arg(ap, jlong)); break;
        case 'z': put(b, va_arg(ap, int) ? "true" : "false"); break;
        case 'f': putf(b, "%g", va_arg(ap, double)); break;
        case 'o': put_object(env, b, va_arg(ap, jobject)); break;
        case 'p': {
            jintArray pixels = va_arg(ap, jintArray);
            if (pixels == NULL) {
                put(b, "null");
                break;
            }
            jsize count = (*env)->GetArrayLength(env, pixels);
            jint first = 0;
            if (count > 0)
                (*env)->GetIntArrayRegion(env, pixels, 0, 1, &first);
            putf(b, "%d pixels #%08x", (int)count, (unsigned)first);
            break;
        }
        }
    }
    put(b, ")");
}

/* Called with the lock held. */
static void add_line(const buf_t *line)
{
    put(&record, line->s);
    put(&record, "\n");
}

static void rec(JNIEnv *env, const char *name, const char *sig, ...)
{
    buf_t line = {0};
    va_list ap;
    va_start(ap, sig);
    vformat(env, &line, name, sig, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    add_line(&line);
    pthread_mutex_unlock(&lock);
    free(line.s);
}

static void set_locked(int *var, int value)
{
    pthread_mutex_lock(&lock);
    *var = value;
    pthread_mutex_unlock(&lock);
}

/* Reads the flag and clears it. */
static jboolean take_flag(int *flag)
{
    pthread_mutex_lock(&lock);
    jboolean was = *flag != 0;
    *flag = 0;
    pthread_mutex_unlock(&lock);
    return was;
}

/* Called with the lock held. */
static message_t *find_message(jlong handle)
{
    for (message_t *m = messages; m; m = m->next)
        if (m->handle == handle)
            return m;
    return NULL;
}

static void add_value(JNIEnv *env, jlong handle, jstring key, const char *sig, ...)
{
    buf_t value = {0};
    va_list ap;
    va_start(ap, sig);
    vformat(env, &value, "", sig, ap);
    va_end(ap);
    pthread_mutex_lock(&lock);
    message_t *m = find_message(handle);
    if (m) {
        if (m->text.s[m->text.len - 1] != '{')
            put(&m->text, ", ");
        put_jstring(env, &m->text, key);
        put(&m->text, "=");
        /* drop the "(" and ")" of the formatted value */
        value.s[value.len - 1] = '\0';
        put(&m->text, value.s + 1);
    }
    pthread_mutex_unlock(&lock);
    free(value.s);
}

#define NGL(ret, name) JNIEXPORT ret JNICALL Java_com_taltatia_mortar_NativeGameLib_##name
#define MORTAR(cls, name) JNIEXPORT void JNICALL Java_com_taltatia_mortar_##cls##_##name
#define BRICKNET(cls, name) JNIEXPORT void JNICALL Java_com_taltatia_bricknet_##cls##_##name

/* ---- NativeGameLib: start-up and frames ---- */
NGL(void, InitDeviceProperties)(JNIEnv *e, jclass c) { rec(e, "InitDeviceProperties", ""); }
NGL(void, InitFileManager)(JNIEnv *e, jclass c, jstring apk, jstring data, jstring cache, jstring ext, jboolean x)
{ rec(e, "InitFileManager", "ssssz", apk, data, cache, ext, x); }
NGL(jint, GLESVersion)(JNIEnv *e, jclass c) { rec(e, "GLESVersion", ""); return 2; }
NGL(void, SystemInit)(JNIEnv *e, jclass c, jint w, jint h, jstring lang) { rec(e, "SystemInit", "iis", w, h, lang); }
NGL(void, GameInit)(JNIEnv *e, jclass c)
{
    rec(e, "GameInit", "");
    pthread_mutex_lock(&lock);
    game_ended = quit_requested = 0;
    work_slices = 3;
    pthread_mutex_unlock(&lock);
}
NGL(jboolean, step)(JNIEnv *e, jclass c)
{
    rec(e, "step", "");
    pthread_mutex_lock(&lock);
    jboolean running = !game_ended;
    pthread_mutex_unlock(&lock);
    return running;
}
NGL(jboolean, gameRequestedQuit)(JNIEnv *e, jclass c)
{
    rec(e, "gameRequestedQuit", "");
    return take_flag(&quit_requested);
}
NGL(jboolean, gameRequestedRestart)(JNIEnv *e, jclass c)
{
    rec(e, "gameRequestedRestart", "");
    return take_flag(&restart_requested);
}
NGL(void, confirmQuitRequest)(JNIEnv *e, jclass c, jboolean quit)
{
    rec(e, "confirmQuitRequest", "z", quit);
    if (quit)
        set_locked(&game_ended, 1);
}
NGL(jboolean, onResumeStep)(JNIEnv *e, jclass c) { rec(e, "onResumeStep", ""); return JNI_FALSE; }
NGL(void, onResume)(JNIEnv *e, jclass c, jintArray pixels, jint w, jint h, jboolean alpha)
{ rec(e, "onResume", "piiz", pixels, w, h, alpha); }
NGL(void, onResumeSoft)(JNIEnv *e, jclass c) { rec(e, "onResumeSoft", ""); }
NGL(void, onPause)(JNIEnv *e, jclass c)
{
    rec(e, "onPause", "");
    set_locked(&work_slices, 3);
}
NGL(jboolean, trySaveOnExit)(JNIEnv *e, jclass c, jint timeout) { rec(e, "trySaveOnExit", "i", timeout); return JNI_TRUE; }
NGL(void, saveOnExit)(JNIEnv *e, jclass c) { rec(e, "saveOnExit", ""); }
NGL(void, onFocusRetrieved)(JNIEnv *e, jclass c) { rec(e, "onFocusRetrieved", ""); }
NGL(void, onFocusLost)(JNIEnv *e, jclass c) { rec(e, "onFocusLost", ""); }
NGL(void, pauseAudioSL)(JNIEnv *e, jclass c) { rec(e, "pauseAudioSL", ""); }
NGL(void, resumeAudioSL)(JNIEnv *e, jclass c) { rec(e, "resumeAudioSL", ""); }

/* ---- NativeGameLib: input ---- */
NGL(void, keyEvent)(JNIEnv *e, jclass c, jint key, jboolean down, jboolean canceled, jint device)
{
    rec(e, "keyEvent", "izzi", key, down, canceled, device);
    if (key == KEYCODE_BACK && down)
        set_locked(&quit_requested, 1);
}
NGL(void, touchEvent)(JNIEnv *e, jclass c, jint pointer, jint action, jfloat x, jfloat y)
{ rec(e, "touchEvent", "iiff", pointer, action, (double)x, (double)y); }
NGL(void, joystickEvent)(JNIEnv *e, jclass c, jint device, jfloat x, jfloat y, jfloat z, jfloat rz)
{ rec(e, "joystickEvent", "iffff", device, (double)x, (double)y, (double)z, (double)rz); }
NGL(void, gameControllerConnected)(JNIEnv *e, jclass c, jint device, jstring name) { rec(e, "gameControllerConnected", "is", device, name); }
NGL(void, gameControllerDisconnected)(JNIEnv *e, jclass c, jint device, jstring name) { rec(e, "gameControllerDisconnected", "is", device, name); }
NGL(void, keyboardUpdateText)(JNIEnv *e, jclass c, jstring text, jint s0, jint s1, jint c0, jint c1)
{ rec(e, "keyboardUpdateText", "siiii", text, s0, s1, c0, c1); }
NGL(jboolean, keyboardProcessDone)(JNIEnv *e, jclass c) { rec(e, "keyboardProcessDone", ""); return JNI_TRUE; }
NGL(void, keyboardProcessCancelled)(JNIEnv *e, jclass c) { rec(e, "keyboardProcessCancelled", ""); }

/* ---- NativeGameLib: messages ---- */
NGL(jlong, CreateMessage)(JNIEnv *e, jclass c, jstring type, jstring from, jstring to)
{
    buf_t head = {0};
    put(&head, "DispatchMessage(");
    put_jstring(e, &head, type);
    put(&head, ", ");
    put_jstring(e, &head, from);
    put(&head, ", ");
    put_jstring(e, &head, to);
    put(&head, ", {");
    message_t *m = malloc(sizeof *m);
    m->text = head;
    pthread_mutex_lock(&lock);
    m->handle = next_handle++;
    m->next = messages;
    messages = m;
    jlong handle = m->handle;
    pthread_mutex_unlock(&lock);
    return handle;
}
NGL(void, AddIntValueToMessage)(JNIEnv *e, jclass c, jlong msg, jstring key, jlong v) { add_value(e, msg, key, "j", v); }
NGL(void, AddDoubleValueToMessage)(JNIEnv *e, jclass c, jlong msg, jstring key, jdouble v) { add_value(e, msg, key, "f", v); }
NGL(void, AddStringValueToMessage)(JNIEnv *e, jclass c, jlong msg, jstring key, jstring v) { add_value(e, msg, key, "s", v); }
NGL(void, DispatchMessage)(JNIEnv *e, jclass c, jlong msg)
{
    pthread_mutex_lock(&lock);
    for (message_t **p = &messages; *p; p = &(*p)->next) {
        if ((*p)->handle == msg) {
            message_t *m = *p;
            *p = m->next;
            put(&m->text, "})");
            add_line(&m->text);
            free(m->text.s);
            free(m);
            break;
        }
    }
    pthread_mutex_unlock(&lock);
}
NGL(void, SetConsentManagementPlatform)(JNIEnv *e, jclass c, jobject platform) { rec(e, "SetConsentManagementPlatform", "o", platform); }

/* ---- background work ---- */
MORTAR(AppBackgroundWorkManager, DoBackgroundWork)(JNIEnv *e, jclass c)
{
    rec(e, "AppBackgroundWorkManager.DoBackgroundWork", "");
    pthread_mutex_lock(&lock);
    if (work_slices > 0)
        work_slices--;
    pthread_mutex_unlock(&lock);
}
JNIEXPORT jboolean JNICALL Java_com_taltatia_mortar_AppBackgroundWorkManager_HasBackgroundWork(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&lock);
    jboolean has = work_slices > 0;
    pthread_mutex_unlock(&lock);
    return has;
}
MORTAR(AppBackgroundWorkManager, CancelAllWork)(JNIEnv *e, jclass c)
{
    rec(e, "AppBackgroundWorkManager.CancelAllWork", "");
    set_locked(&work_slices, 0);
}

/* ---- screens ---- */
MORTAR(UserDataConsentActivity, OnConsentAcquired)(JNIEnv *e, jclass c) { rec(e, "UserDataConsentActivity.OnConsentAcquired", ""); }
MORTAR(WebViewActivity, WebViewActivity_1HandleUrl)(JNIEnv *e, jclass c, jstring url) { rec(e, "WebViewActivity.WebViewActivity_HandleUrl", "s", url); }
MORTAR(WebViewActivity, WebViewActivity_1Finished)(JNIEnv *e, jclass c, jint code) { rec(e, "WebViewActivity.WebViewActivity_Finished", "i", code); }

/* ---- AppsFlyer ---- */
MORTAR(AppsflyerCore, OnDeeplinkValueParsed)(JNIEnv *e, jclass c, jobject data) { rec(e, "AppsflyerCore.OnDeeplinkValueParsed", "o", data); }
MORTAR(AppsflyerCore, OnShareLinkGenerated)(JNIEnv *e, jclass c, jstring link) { rec(e, "AppsflyerCore.OnShareLinkGenerated", "s", link); }
MORTAR(AppsflyerCore, OnShareLinkFailed)(JNIEnv *e, jclass c, jstring error) { rec(e, "AppsflyerCore.OnShareLinkFailed", "s", error); }

/* ---- Google Play services ---- */
MORTAR(GooglePlaySignIn, OnSignInStarted)(JNIEnv *e, jobject t) { rec(e, "GooglePlaySignIn.OnSignInStarted", ""); }
MORTAR(GooglePlaySignIn, OnSignInSuccess)(JNIEnv *e, jobject t) { rec(e, "GooglePlaySignIn.OnSignInSuccess", ""); }
MORTAR(GooglePlaySignIn, OnSignInFailed)(JNIEnv *e, jobject t) { rec(e, "GooglePlaySignIn.OnSignInFailed", ""); }
MORTAR(GooglePlaySignIn, OnManualSignInStarted)(JNIEnv *e, jobject t) { rec(e, "GooglePlaySignIn.OnManualSignInStarted", ""); }
MORTAR(GooglePlaySignIn, OnManualSignInSuccess)(JNIEnv *e, jobject t) { rec(e, "GooglePlaySignIn.OnManualSignInSuccess", ""); }
MORTAR(GooglePlaySignIn, OnManualSignInFailed)(JNIEnv *e, jobject t, jboolean cancelled) { rec(e, "GooglePlaySignIn.OnManualSignInFailed", "z", cancelled); }
MORTAR(GooglePlaySignIn, OnSignOutCompleted)(JNIEnv *e, jobject t, jboolean ok) { rec(e, "GooglePlaySignIn.OnSignOutCompleted", "z", ok); }
MORTAR(GooglePlayAchievementsManager, OnLoadCompleted)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlayAchievementsManager.OnLoadCompleted", "io", id, r); }
MORTAR(GooglePlayLeaderboardsManager, OnLoadedScore)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlayLeaderboardsManager.OnLoadedScore", "io", id, r); }
MORTAR(GooglePlayPlayersManager, OnLoadedCurrentPlayer)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlayPlayersManager.OnLoadedCurrentPlayer", "io", id, r); }
MORTAR(GooglePlaySnapshotManager, OnSnapshotOpened)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlaySnapshotManager.OnSnapshotOpened", "io", id, r); }
MORTAR(GooglePlaySnapshotManager, OnSnapshotCommitted)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlaySnapshotManager.OnSnapshotCommitted", "io", id, r); }
MORTAR(GooglePlaySnapshotManager, OnConflictResolved)(JNIEnv *e, jclass c, jint id, jobject r) { rec(e, "GooglePlaySnapshotManager.OnConflictResolved", "io", id, r); }
MORTAR(GooglePlayServicesUtility, OnAdvertisingIdResult)(JNIEnv *e, jclass c, jint id, jstring adId) { rec(e, "GooglePlayServicesUtility.OnAdvertisingIdResult", "is", id, adId); }
MORTAR(GooglePlayServicesUtility, OnHBIDResult)(JNIEnv *e, jclass c, jstring hbid) { rec(e, "GooglePlayServicesUtility.OnHBIDResult", "s", hbid); }

/* ---- Play Billing ---- */
#define GPB(name) MORTAR(GooglePlayBilling, name)
GPB(NativeJavaToCpp)(JNIEnv *e, jclass c, jlong ptr, jstring s, jobject o) { rec(e, "GooglePlayBilling.NativeJavaToCpp", "jso", ptr, s, o); }
GPB(NativeOnAcknowledge)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnAcknowledge", "i", r); }
GPB(NativeOnConnect)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnConnect", "i", r); }
GPB(NativeOnConsume)(JNIEnv *e, jclass c, jint r, jstring token) { rec(e, "GooglePlayBilling.NativeOnConsume", "is", r, token); }
GPB(NativeOnDisconnect)(JNIEnv *e, jclass c) { rec(e, "GooglePlayBilling.NativeOnDisconnect", ""); }
GPB(NativeOnInitialize)(JNIEnv *e, jclass c, jboolean r) { rec(e, "GooglePlayBilling.NativeOnInitialize", "z", r); }
GPB(NativeOnLaunchBilling)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnLaunchBilling", "i", r); }
GPB(NativeOnQueryProducts)(JNIEnv *e, jclass c, jstring id, jstring token, jstring price, jstring code, jfloat v)
{ rec(e, "GooglePlayBilling.NativeOnQueryProducts", "ssssf", id, token, price, code, (double)v); }
GPB(NativeOnQueryProductsBegin)(JNIEnv *e, jclass c) { rec(e, "GooglePlayBilling.NativeOnQueryProductsBegin", ""); }
GPB(NativeOnQueryProductsEnd)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnQueryProductsEnd", "i", r); }
GPB(NativeOnQueryPurchases)(JNIEnv *e, jclass c, jboolean ack, jstring token, jstring id, jint state)
{ rec(e, "GooglePlayBilling.NativeOnQueryPurchases", "zssi", ack, token, id, state); }
GPB(NativeOnQueryPurchasesBegin)(JNIEnv *e, jclass c) { rec(e, "GooglePlayBilling.NativeOnQueryPurchasesBegin", ""); }
GPB(NativeOnQueryPurchasesEnd)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnQueryPurchasesEnd", "i", r); }
GPB(NativeOnQueryRecords)(JNIEnv *e, jclass c, jstring token, jstring id) { rec(e, "GooglePlayBilling.NativeOnQueryRecords", "ss", token, id); }
GPB(NativeOnQueryRecordsBegin)(JNIEnv *e, jclass c) { rec(e, "GooglePlayBilling.NativeOnQueryRecordsBegin", ""); }
GPB(NativeOnQueryRecordsEnd)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnQueryRecordsEnd", "i", r); }
GPB(NativeOnUpdatePurchases)(JNIEnv *e, jclass c, jboolean ack, jstring token, jstring id)
{ rec(e, "GooglePlayBilling.NativeOnUpdatePurchases", "zss", ack, token, id); }
GPB(NativeOnUpdatePurchasesBegin)(JNIEnv *e, jclass c) { rec(e, "GooglePlayBilling.NativeOnUpdatePurchasesBegin", ""); }
GPB(NativeOnUpdatePurchasesEnd)(JNIEnv *e, jclass c, jint r) { rec(e, "GooglePlayBilling.NativeOnUpdatePurchasesEnd", "i", r); }

/* ---- bricknet ---- */
BRICKNET(AndroidShareService, OnShareFinished)(JNIEnv *e, jclass c, jint r) { rec(e, "AndroidShareService.OnShareFinished", "i", r); }
BRICKNET(AndroidLocationService, GotLocationNative)(JNIEnv *e, jclass c, jdouble lat, jdouble lon, jdouble alt, jdouble acc, jlong secs)
{ rec(e, "AndroidLocationService.GotLocationNative", "ffffj", lat, lon, alt, acc, secs); }
BRICKNET(AndroidWebViewSession, OnURLChangedNative)(JNIEnv *e, jclass c, jstring url, jlong s) { rec(e, "AndroidWebViewSession.OnURLChangedNative", "sj", url, s); }
BRICKNET(AndroidWebViewSession, OnURLLoadedNative)(JNIEnv *e, jclass c, jstring url, jlong s) { rec(e, "AndroidWebViewSession.OnURLLoadedNative", "sj", url, s); }
BRICKNET(AndroidWebViewSession, OnBackButtonPressedNative)(JNIEnv *e, jclass c, jlong s) { rec(e, "AndroidWebViewSession.OnBackButtonPressedNative", "j", s); }
BRICKNET(AndroidWebViewSession, OnCloseButtonPressedNative)(JNIEnv *e, jclass c, jlong s) { rec(e, "AndroidWebViewSession.OnCloseButtonPressedNative", "j", s); }

/* ---- the Java class beside this stand-in ---- */
JNIEXPORT jstring JNICALL Java_stub_engine_EngineLog_drain(JNIEnv *e, jclass c)
{
    pthread_mutex_lock(&lock);
    jstring lines = (*e)->NewStringUTF(e, record.s ? record.s : "");
    record.len = 0;
    if (record.s)
        record.s[0] = '\0';
    pthread_mutex_unlock(&lock);
    return lines;
}

JNIEXPORT void JNICALL Java_stub_engine_EngineLog_requestRestart(JNIEnv *e, jclass c)
{
    set_locked(&restart_requested, 1);
}
