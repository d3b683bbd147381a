/*
 * Stand-in for the native tunnel library libblindvpn_android.so, which can't be had here.
 * It has the JNI methods that BlindVpnService and NativeBridge declare and does the plain part of
 * their work: it builds the TUN device through the service's establishTun, opens a UDP socket to
 * the endpoint (handed to protectSocket), sends the credentials in a first datagram and then one
 * datagram a second, and counts the datagrams sent and received until nativeStopTunnel is called.
 * No encryption and no routing: packets on the TUN device are not read.
 */
#include <jni.h>
#include <netdb.h>
#include <poll.h>
#include <stdio.h>
#include <string.h>
#include <sys/socket.h>
#include <time.h>
#include <unistd.h>

static volatile long stop_generation;
static volatile jlong sent_count, received_count;

static long now_ms(void) {
    struct timespec ts;
    clock_gettime(CLOCK_MONOTONIC, &ts);
    return ts.tv_sec * 1000L + ts.tv_nsec / 1000000L;
}

static int open_udp(const char *host, int port) {
    char service[8];
    struct addrinfo hints, *res, *ai;
    int fd = -1;
    memset(&hints, 0, sizeof hints);
    hints.ai_family = AF_UNSPEC;
    hints.ai_socktype = SOCK_DGRAM;
    snprintf(service, sizeof service, "%d", port);
    if (getaddrinfo(host, service, &hints, &res) != 0) return -1;
    for (ai = res; ai != NULL; ai = ai->ai_next) {
        fd = socket(ai->ai_family, ai->ai_socktype, ai->ai_protocol);
        if (fd >= 0 && connect(fd, ai->ai_addr, ai->ai_addrlen) == 0) break;
        if (fd >= 0) close(fd);
        fd = -1;
    }
    freeaddrinfo(res);
    return fd;
}

JNIEXPORT jint JNICALL Java_ai_jalrotro_blindvpn_BlindVpnService_nativeStartTunnel(
        JNIEnv *env, jobject service, jstring jhost, jint port, jstring jcredentials, jstring jroute) {
    long generation = __atomic_load_n(&stop_generation, __ATOMIC_SEQ_CST);
    jclass cls = (*env)->GetObjectClass(env, service);
    jmethodID establish = (*env)->GetMethodID(env, cls, "establishTun",
            "(Ljava/lang/String;Ljava/lang/String;Ljava/lang/String;I)I");
    jmethodID protect = (*env)->GetMethodID(env, cls, "protectSocket", "(I)Z");
    (void) jroute;
    sent_count = 0;
    received_count = 0;

    jint tun = (*env)->CallIntMethod(env, service, establish, (*env)->NewStringUTF(env, "10.66.0.2"),
            (*env)->NewStringUTF(env, "fd66::2"), (*env)->NewStringUTF(env, "10.66.0.1"), 1400);
    if ((*env)->ExceptionCheck(env) || tun == -1) return 1;

    const char *host = (*env)->GetStringUTFChars(env, jhost, NULL);
    int fd = open_udp(host, port);
    (*env)->ReleaseStringUTFChars(env, jhost, host);
    if (fd < 0) return 2;
    (*env)->CallBooleanMethod(env, service, protect, fd);
    if ((*env)->ExceptionCheck(env)) (*env)->ExceptionClear(env);

    const char *credentials = (*env)->GetStringUTFChars(env, jcredentials, NULL);
    ssize_t first = send(fd, credentials, strlen(credentials), 0);
    (*env)->ReleaseStringUTFChars(env, jcredentials, credentials);
    if (first < 0) {
        close(fd);
        return 2;
    }
    sent_count = 1;

    int rc = 0;
    long last_send = now_ms();
    char buf[65536];
    while (__atomic_load_n(&stop_generation, __ATOMIC_SEQ_CST) == generation) {
        struct pollfd pfd = { fd, POLLIN, 0 };
        if (poll(&pfd, 1, 100) > 0) {
            if (recv(fd, buf, sizeof buf, 0) < 0) {
                rc = 2; /* the endpoint refused the datagrams: it can't be reached */
                break;
            }
            received_count++;
        }
        if (now_ms() - last_send >= 1000) {
            static const char keepalive[] = "BVPN0001 keepalive";
            if (send(fd, keepalive, sizeof keepalive - 1, 0) >= 0) sent_count++;
            last_send = now_ms();
        }
    }
    close(fd);
    return rc;
}

JNIEXPORT void JNICALL Java_ai_jalrotro_blindvpn_BlindVpnService_nativeStopTunnel(JNIEnv *env, jobject service) {
    (void) env;
    (void) service;
    __atomic_add_fetch(&stop_generation, 1, __ATOMIC_SEQ_CST);
}

JNIEXPORT jlongArray JNICALL Java_ai_jalrotro_blindvpn_BlindVpnService_nativeGetTunnelStats(JNIEnv *env, jobject service) {
    jlong stats[2] = { sent_count, received_count };
    jlongArray out = (*env)->NewLongArray(env, 2);
    (void) service;
    if (out != NULL) (*env)->SetLongArrayRegion(env, out, 0, 2, stats);
    return out;
}

JNIEXPORT jboolean JNICALL Java_ai_jalrotro_blindvpn_NativeBridge_nativeCheckEnvelopeBounds(
        JNIEnv *env, jobject bridge, jbyteArray envelope) {
    (void) bridge;
    if (envelope == NULL) return JNI_FALSE;
    jsize length = (*env)->GetArrayLength(env, envelope);
    return length >= 1 && length <= 2048 ? JNI_TRUE : JNI_FALSE;
}
