/*
 * Stand-in for libengine, the SDK's native tracking engine (com.mivaren.context.ContextEngine),
 * which is not part of the project. It keeps the engine's state in this process: whether it runs,
 * the two upload delays and the manual trips in progress. It has no trip recorder and no
 * server: queries answer with empty lists, and writes that need the server fail with
 * Error.NETWORK_ERROR. Listener registrations succeed. The PAL callbacks (alarm, connectivity,
 * ... natives) are absent: this engine builds no native listeners, so Java never calls them.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>

#define FN(name) JNICALL Java_com_mivaren_context_ContextEngine_##name
#define NETWORK_ERROR 7
#define MAX_TRIPS 16

static int running;
static jint tripUpdateDelay, initialTripDelay;
static char tripIds[MAX_TRIPS][40];
static jlong tripStarts[MAX_TRIPS];
static int tripCount;

static void call(JNIEnv *env, jobject obj, const char *name, const char *sig) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, obj), name, sig);
    (*env)->CallVoidMethod(env, obj, m);
}

static void success(JNIEnv *env, jobject cl) { call(env, cl, "OnSuccess", "()V"); }

static void noServer(JNIEnv *env, jobject cl) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, cl), "OnFail", "(ILjava/lang/String;)V");
    (*env)->CallVoidMethod(env, cl, m, NETWORK_ERROR, (*env)->NewStringUTF(env, "stand-in engine: no server"));
}

static jobject newList(JNIEnv *env) {
    jclass cls = (*env)->FindClass(env, "java/util/ArrayList");
    return (*env)->NewObject(env, cls, (*env)->GetMethodID(env, cls, "<init>", "()V"));
}

static void emptyResult(JNIEnv *env, jobject h) {
    jmethodID m = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, h), "Result", "(Ljava/lang/Object;)V");
    (*env)->CallVoidMethod(env, h, m, newList(env));
}

static jlong nowMs(void) {
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return (jlong) tv.tv_sec * 1000 + tv.tv_usec / 1000;
}

void FN(CreateNtvEng)(JNIEnv *env, jobject self, jobject loader, jobject pal, jobject data,
                      jobject authMgr, jboolean debug, jobject cb) {
    running = 1;
    success(env, cb);
}

void FN(DestroyNtvEng)(JNIEnv *env, jobject self) { running = 0; tripCount = 0; }

jboolean FN(LockActivation)(JNIEnv *env, jobject self) { return running ? JNI_TRUE : JNI_FALSE; }
void FN(UnlockActivation)(JNIEnv *env, jobject self) {}

/* Queries: nothing recorded, so every list is empty. */
void FN(QueryVehicleClasses)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QueryVehicles)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QueryScores)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QuerySchedules)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QueryExpectedSchedules)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QueryOverrides)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(GetGroups)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(GetOrganizations)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(GetRegionList)(JNIEnv *env, jobject self, jobject h) { emptyResult(env, h); }
void FN(QueryTrips)(JNIEnv *env, jobject self, jlong from, jlong to, jint limit, jobject h) { emptyResult(env, h); }
void FN(QueryLocations)(JNIEnv *env, jobject self, jlong from, jlong to, jint limit, jobject h) { emptyResult(env, h); }
void FN(QueryScheduleStates)(JNIEnv *env, jobject self, jobject map) {}
void FN(GetOverrides)(JNIEnv *env, jobject self, jobject map) {}

/* Writes: they go to the fleet server, which the stand-in does not have. */
void FN(AddVehicle)(JNIEnv *env, jobject self, jstring s, jobject cl) { noServer(env, cl); }
void FN(SetCurrVehicle)(JNIEnv *env, jobject self, jstring s, jobject cl) { noServer(env, cl); }
void FN(PutSchedule)(JNIEnv *env, jobject self, jstring s, jobject cl) { noServer(env, cl); }
void FN(PutTrip)(JNIEnv *env, jobject self, jstring s, jobject cl) { noServer(env, cl); }
void FN(JoinGroup)(JNIEnv *env, jobject self, jstring s, jobject cl) { noServer(env, cl); }
void FN(SendAlert)(JNIEnv *env, jobject self, jstring a, jstring b, jobject cl) { noServer(env, cl); }
void FN(PutTripVehiclePersonal)(JNIEnv *env, jobject self, jstring a, jstring b, jobject cl) { noServer(env, cl); }
void FN(DelTripVehiclePersonal)(JNIEnv *env, jobject self, jstring a, jstring b, jobject cl) { noServer(env, cl); }
void FN(TagTrip)(JNIEnv *env, jobject self, jstring a, jstring b, jobject cl) { noServer(env, cl); }
void FN(OverrideSchedule)(JNIEnv *env, jobject self, jint id, jstring s, jobject cl) { noServer(env, cl); }
void FN(ClearScheduleOverride)(JNIEnv *env, jobject self, jint id, jobject cl) { noServer(env, cl); }
void FN(LeaveGroup)(JNIEnv *env, jobject self, jint id, jobject cl) { noServer(env, cl); }

/* Listeners: registration succeeds; this engine has no events to send. */
void FN(RegisterActivityListener)(JNIEnv *env, jobject self, jint mask, jboolean automatic, jobject l) {
    call(env, l, "RegisterSucceeded", "()V");
}
void FN(UnregisterActivityListener)(JNIEnv *env, jobject self, jboolean automatic, jobject l) {}
void FN(RegisterLomaListener)(JNIEnv *env, jobject self, jobject l) { call(env, l, "RegisterSucceeded", "()V"); }
void FN(UnregisterLomaListener)(JNIEnv *env, jobject self, jobject l) {}

/* Manual trips: kept here from start to stop. */
jstring FN(StartManualTrip)(JNIEnv *env, jobject self) {
    if (tripCount == MAX_TRIPS) return NULL;
    jclass uuid = (*env)->FindClass(env, "java/util/UUID");
    jobject id = (*env)->CallStaticObjectMethod(env, uuid,
        (*env)->GetStaticMethodID(env, uuid, "randomUUID", "()Ljava/util/UUID;"));
    jstring text = (*env)->CallObjectMethod(env, id,
        (*env)->GetMethodID(env, uuid, "toString", "()Ljava/lang/String;"));
    const char *chars = (*env)->GetStringUTFChars(env, text, NULL);
    strncpy(tripIds[tripCount], chars, sizeof tripIds[0] - 1);
    (*env)->ReleaseStringUTFChars(env, text, chars);
    tripStarts[tripCount++] = nowMs();
    return text;
}

void FN(StopManualTrip)(JNIEnv *env, jobject self, jstring id) {
    const char *chars = (*env)->GetStringUTFChars(env, id, NULL);
    for (int i = 0; i < tripCount; i++) {
        if (strcmp(tripIds[i], chars) == 0) {
            tripCount--;
            memmove(tripIds[i], tripIds[tripCount], sizeof tripIds[0]);
            tripStarts[i] = tripStarts[tripCount];
            break;
        }
    }
    (*env)->ReleaseStringUTFChars(env, id, chars);
}

jobject FN(QueryActiveManualTrips)(JNIEnv *env, jobject self) {
    jobject list = newList(env);
    jmethodID add = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, list), "add", "(Ljava/lang/Object;)Z");
    jclass drive = (*env)->FindClass(env, "com/mivaren/context/Drive");
    jmethodID ctor = (*env)->GetMethodID(env, drive, "<init>", "(Ljava/lang/String;)V");
    char json[160];
    for (int i = 0; i < tripCount; i++) {
        snprintf(json, sizeof json, "{\"id\":\"%s\",\"startTime\":%lld,\"state\":\"INPROGRESS\"}",
                 tripIds[i], (long long) tripStarts[i]);
        jobject d = (*env)->NewObject(env, drive, ctor, (*env)->NewStringUTF(env, json));
        if ((*env)->ExceptionCheck(env)) return NULL;
        (*env)->CallBooleanMethod(env, list, add, d);
    }
    return list;
}

/* The upload delays: getter and setter pairs share a name, so they take the long JNI names. */
jint FN(TripUpdateUploadDelay__)(JNIEnv *env, jobject self) { return tripUpdateDelay; }
void FN(TripUpdateUploadDelay__I)(JNIEnv *env, jobject self, jint d) { tripUpdateDelay = d; }
jint FN(InitialTripUploadDelay__)(JNIEnv *env, jobject self) { return initialTripDelay; }
void FN(InitialTripUploadDelay__I)(JNIEnv *env, jobject self, jint d) { initialTripDelay = d; }
