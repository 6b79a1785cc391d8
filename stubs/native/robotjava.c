/*
 * Stand-in for the native library robotjava (the client of the robot daemon robotd) behind
 * sk.obvodor.robot.Robot, which cannot be had. It drives no robot: each Robot object gets a
 * simulated pose (x and y in odometry steps, heading h in radians, 0 along +y, a right turn
 * increasing it) that moves with the last speed command over wall-clock time. Only the members
 * the agents call are here; each command is printed on stderr in one line.
 */
#include <jni.h>
#include <locale.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <string.h>
#include <sys/time.h>

/* from sk.obvodor.rlcs.constants.TurtleConstants */
#define STEPS_PER_SEC 386.71875
#define SPEED_RAD_PER_MS 0.0008436894333371026
#define TURN360_STEPS 2880
#define FULL_SPEED 99.0
#define POOL_SIZE 64

enum motion { STOP, FD, BK, LT, RT };

struct robot {
    int used, connected;
    long port;
    double x, y, h, since;
    enum motion motion;
    int speed;
};

static struct robot pool[POOL_SIZE];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static double now_ms(void)
{
    struct timeval tv;
    gettimeofday(&tv, NULL);
    return tv.tv_sec * 1000.0 + tv.tv_usec / 1000.0;
}

static jfieldID id_field(JNIEnv *env, jobject self)
{
    return (*env)->GetFieldID(env, (*env)->GetObjectClass(env, self), "id", "I");
}

/* The robot of this Robot object, its pose brought up to now; NULL once destroyed. Locks. */
static struct robot *robot(JNIEnv *env, jobject self)
{
    int id = (*env)->GetIntField(env, self, id_field(env, self));
    pthread_mutex_lock(&lock);
    if (id < 0 || id >= POOL_SIZE || !pool[id].used)
        return NULL;
    struct robot *r = &pool[id];
    double t = now_ms(), dt = t - r->since, v = r->speed / FULL_SPEED;
    switch (r->motion) {
    case FD:
    case BK: {
        double d = (r->motion == FD ? 1 : -1) * v * STEPS_PER_SEC * dt / 1000.0;
        r->x += d * sin(r->h);
        r->y += d * cos(r->h);
        break;
    }
    case LT:
    case RT:
        r->h += (r->motion == RT ? 1 : -1) * v * SPEED_RAD_PER_MS * dt;
        break;
    default:
        break;
    }
    r->since = t;
    return r;
}

static void say(struct robot *r, const char *command, const char *args)
{
    fprintf(stderr, "robot %d: %s %s\n", (int) (r - pool), command, args);
    fflush(stderr);
}

static void command_speed(JNIEnv *env, jobject self, enum motion motion, const char *name, jshort speed, jshort time)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        char args[32];
        snprintf(args, sizeof args, "%d %d", speed, time);
        say(r, name, args);
        r->motion = speed > 0 ? motion : STOP;
        r->speed = speed > FULL_SPEED ? FULL_SPEED : speed;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jshort JNICALL Java_sk_obvodor_robot_Robot_constructor(JNIEnv *env, jobject self, jint idNum)
{
    pthread_mutex_lock(&lock);
    int id = -1;
    for (int i = 0; i < POOL_SIZE && id < 0; i++)
        if (!pool[i].used) {
            memset(&pool[i], 0, sizeof pool[i]);
            pool[i].used = 1;
            pool[i].since = now_ms();
            id = i;
            say(&pool[i], "constructor", "");
        }
    pthread_mutex_unlock(&lock);
    return (jshort) id;
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_destructor(JNIEnv *env, jobject self)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        say(r, "destructor", "");
        r->used = 0;
        (*env)->SetIntField(env, self, id_field(env, self), -1);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_user(JNIEnv *env, jobject self, jstring name, jstring secret)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        const char *user = (*env)->GetStringUTFChars(env, name, NULL);
        say(r, "user", user);
        (*env)->ReleaseStringUTFChars(env, name, user);
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_portnumber(JNIEnv *env, jobject self, jlong number)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        char args[32];
        snprintf(args, sizeof args, "%ld", (long) number);
        say(r, "portnumber", args);
        r->port = number;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT jshort JNICALL Java_sk_obvodor_robot_Robot_connect(JNIEnv *env, jobject self, jstring host)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        const char *name = (*env)->GetStringUTFChars(env, host, NULL);
        char args[300];
        snprintf(args, sizeof args, "%s:%ld", name, r->port);
        say(r, "connect", args);
        (*env)->ReleaseStringUTFChars(env, host, name);
        r->connected = 1;
    }
    pthread_mutex_unlock(&lock);
    return r != NULL;
}

JNIEXPORT jstring JNICALL Java_sk_obvodor_robot_Robot_exclusive(JNIEnv *env, jobject self, jstring name)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        const char *value = (*env)->GetStringUTFChars(env, name, NULL);
        say(r, "exclusive", value);
        (*env)->ReleaseStringUTFChars(env, name, value);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, r != NULL && r->connected ? "ok" : "not connected");
}

JNIEXPORT jshort JNICALL Java_sk_obvodor_robot_Robot_isalive(JNIEnv *env, jobject self)
{
    struct robot *r = robot(env, self);
    int alive = r != NULL && r->connected;
    pthread_mutex_unlock(&lock);
    return alive;
}

JNIEXPORT jboolean JNICALL Java_sk_obvodor_robot_Robot_connected(JNIEnv *env, jobject self)
{
    return Java_sk_obvodor_robot_Robot_isalive(env, self) ? JNI_TRUE : JNI_FALSE;
}

/* rt turns at once, so the robot is always done. */
JNIEXPORT jshort JNICALL Java_sk_obvodor_robot_Robot_isdone(JNIEnv *env, jobject self)
{
    return 1;
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_rt(JNIEnv *env, jobject self, jshort angle)
{
    struct robot *r = robot(env, self);
    if (r != NULL) {
        char args[16];
        snprintf(args, sizeof args, "%d", angle);
        say(r, "rt", args);
        r->h += 2 * M_PI * angle / TURN360_STEPS;
    }
    pthread_mutex_unlock(&lock);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_fdspeed(JNIEnv *env, jobject self, jshort speed, jshort time)
{
    command_speed(env, self, FD, "fdspeed", speed, time);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_bkspeed(JNIEnv *env, jobject self, jshort speed, jshort time)
{
    command_speed(env, self, BK, "bkspeed", speed, time);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_ltspeed(JNIEnv *env, jobject self, jshort speed, jshort time)
{
    command_speed(env, self, LT, "ltspeed", speed, time);
}

JNIEXPORT void JNICALL Java_sk_obvodor_robot_Robot_rtspeed(JNIEnv *env, jobject self, jshort speed, jshort time)
{
    command_speed(env, self, RT, "rtspeed", speed, time);
}

/* "x y h" in the C locale, as Position(String) parses it. */
JNIEXPORT jstring JNICALL Java_sk_obvodor_robot_Robot_pos(JNIEnv *env, jobject self, jshort marker)
{
    struct robot *r = robot(env, self);
    char text[96] = "0 0 0";
    if (r != NULL) {
        locale_t c = newlocale(LC_NUMERIC_MASK, "C", (locale_t) 0), previous = uselocale(c);
        snprintf(text, sizeof text, "%.3f %.3f %.6f", r->x, r->y, r->h);
        uselocale(previous);
        freelocale(c);
    }
    pthread_mutex_unlock(&lock);
    return (*env)->NewStringUTF(env, text);
}

JNIEXPORT jstring JNICALL Java_sk_obvodor_robot_Robot_globalpos(JNIEnv *env, jobject self, jshort marker)
{
    return Java_sk_obvodor_robot_Robot_pos(env, self, marker);
}
