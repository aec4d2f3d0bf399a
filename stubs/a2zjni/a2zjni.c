/*
 * Stand-in for the native kk VPN engine liba2zjni, the library behind the 76 native methods of
 * com.kk.androidclient.util.JniAdaptorSingleton. The real engine cannot be had; this plain C
 * replacement does what its Java callers rely on:
 *  - a parameter store (getStrParam/setStrParam and the array getters) persisted in packageDir,
 *    so app settings and the backend's last state survive a restart;
 *  - commands queued and sent with the next check-in (at once while connected);
 *  - startKkConnection / startKkSessioinLoop / startKkApiLoop / stopKk against the kk backend
 *    stand-in (stubs/host/stubs/kkserver, Java), relaying the tunnel's packets over TCP;
 *  - the callbacks into JniAdaptorSingleton;
 *  - the local rules (term expiry, traditional Chinese locale, account code check digit, a
 *    reversible string cipher).
 * It creates no threads of its own: the loops run on the Java threads MyKkConnection starts.
 *
 * Environment: KK_BACKEND_ADDR "host:port" (default 127.0.0.1:18765) points at the backend
 * stand-in; KK_API_INTERVAL_MS is the check-in interval of the API loop (default 5000).
 *
 * Wire format (one TCP connection per request): one request line, `command` then tab-separated
 * `key=value` pairs; the reply is `key=value` lines ended by an empty line. Keys and values escape
 * `\`, tab and newline as `\\`, `\t`, `\n`. Text is UTF-8.
 *  connect: identity + region=<code>; reply = the account state + vpn_options, connected_region,
 *           connection_status_code=14, isConnectionSuperFast (or error=<text>); after the empty
 *           line the same socket carries the tunnel: 2-byte big-endian length, then the packet,
 *           both ways (the backend echoes).
 *  checkin: identity + bytes_used=<bytes since the last report> + the queued commands in order;
 *           reply = the account state + point_increase (+ end_session=<reason> when the backend
 *           ends the session, e.g. the data limit reached).
 *  identity: android_id app_version os_release device model product language country
 *            use_premium_service current_region
 *  commands: switch_to_service=<id>  switch_to_service_with_points=<id>,<points>
 *            set_backup_service=<id>  set_backup_service_with_points=<id>,<points>
 *            and the setStrParam keys referred_by_code my_email my_mobile my_verified_email
 *            email_verified mobile_verified verificationCodeByEmailOrMobile request_free_l2tp_acct
 *            sendMigrationAccountRequest prolong_connection LogE banner_loaded banner_failed
 *            banner_clicked interstitial_loaded interstitial_failed interstitial_shown
 *            interstitial_clicked
 *  state keys (stored as sent, read by getStrParam): account_number account_code created_ts
 *    points referred_by_code my_email email_verified my_mobile mobile_verified purchased_data
 *    banned current_service_index backup_service_id service_name service_desc length length_unit
 *    list_price promotion_price data_limit (GB) term_start_ts term_end_ts (seconds) data_used
 *    app_data_used (bytes) l2tp_acct_hs_status l2tp_acct_os_status server_operation_status,
 *    the catalogue's message texts/links/ad settings, and these arrays (index i from 0):
 *    services_count       service.i.{id code orderable type name desc length length_unit
 *                         list_price promotion_price promotion_starts promotion_ends
 *                         promotion_msg payment_processor_rejects term_end_ts}
 *    regions_count        region.i.{name type default_free default_paid code protocol}
 *    announcements_count  announcement.i.{message click_away importance free_or_premium interval
 *                         last links_count}  announcement.i.link.j.{text url}
 *    help_links_count     help_link.i.{name url url2}
 *    upgrade_links_count  upgrade_link.i.{name url url2}
 *    payment_tx_count     payment_tx.i.{ts payment currency points_bought service_id} (0 = newest)
 *    point_tx_count       point_tx.i.{ts points balance note}                        (0 = newest)
 *    l2tp_accts_count     l2tp_acct.i.{username password server psk expiration_ts delete_ts
 *                         data_ts used_mb network_speed}                              (0 = newest)
 *  kept locally: connected connection_status_code connection_error_msg disconnect_reason
 *    ad_clicked_ts recent_ad_load_error ad_failed_for_too_long (raised after the backend setting
 *    ad_failed_too_long_count consecutive ad load failures, once per failing stretch).
 */
#define _GNU_SOURCE
#include <jni.h>
#include <errno.h>
#include <fcntl.h>
#include <netdb.h>
#include <netinet/in.h>
#include <netinet/tcp.h>
#include <poll.h>
#include <pthread.h>
#include <stdint.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/socket.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define LOG(...) do { fprintf(stderr, "a2zjni: " __VA_ARGS__); fputc('\n', stderr); } while (0)
#define FN(name) Java_com_kk_androidclient_util_JniAdaptorSingleton_##name
#define STATE_FILE "a2zjni_state.txt"

static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
static pthread_cond_t g_cond = PTHREAD_COND_INITIALIZER;

/* ------------------------------------------------------------------ small helpers */

static char *xstrdup(const char *s) {
    char *d = strdup(s ? s : "");
    if (!d) abort();
    return d;
}

static long long now_secs(void) { return (long long) time(NULL); }

typedef struct { char *p; size_t n, cap; } sb_t;

static void sb_putc(sb_t *b, char c) {
    if (b->n + 2 > b->cap) {
        b->cap = b->cap ? b->cap * 2 : 1024;
        b->p = realloc(b->p, b->cap);
        if (!b->p) abort();
    }
    b->p[b->n++] = c;
    b->p[b->n] = 0;
}

static void sb_puts(sb_t *b, const char *s) { while (*s) sb_putc(b, *s++); }

static void sb_esc(sb_t *b, const char *s) {
    for (; *s; s++) {
        if (*s == '\\') sb_puts(b, "\\\\");
        else if (*s == '\t') sb_puts(b, "\\t");
        else if (*s == '\n') sb_puts(b, "\\n");
        else sb_putc(b, *s);
    }
}

/* one "\tkey=value" pair, escaped */
static void sb_pair(sb_t *b, const char *k, const char *v) {
    sb_putc(b, '\t');
    sb_esc(b, k);
    sb_putc(b, '=');
    sb_esc(b, v);
}

static void unesc(char *s) {
    char *o = s;
    for (; *s; s++) {
        if (*s == '\\' && s[1]) {
            s++;
            *o++ = *s == 't' ? '\t' : *s == 'n' ? '\n' : *s;
        } else {
            *o++ = *s;
        }
    }
    *o = 0;
}

/* ------------------------------------------------------------------ parameter store */

typedef struct { char *k, *v; } kv_t;
static kv_t *g_kv;
static int g_nkv, g_capkv;
static char g_dir[1024];
static int g_loaded;

static kv_t *kv_find(const char *k) {
    for (int i = 0; i < g_nkv; i++)
        if (strcmp(g_kv[i].k, k) == 0) return &g_kv[i];
    return NULL;
}

static const char *kv_get(const char *k) {
    kv_t *e = kv_find(k);
    return e ? e->v : "";
}

static void kv_put(const char *k, const char *v) {
    kv_t *e = kv_find(k);
    if (e) {
        char *nv = xstrdup(v);
        free(e->v);
        e->v = nv;
        return;
    }
    if (g_nkv == g_capkv) {
        g_capkv = g_capkv ? g_capkv * 2 : 512;
        g_kv = realloc(g_kv, g_capkv * sizeof *g_kv);
        if (!g_kv) abort();
    }
    g_kv[g_nkv].k = xstrdup(k);
    g_kv[g_nkv].v = xstrdup(v);
    g_nkv++;
}

static void kv_put_ll(const char *k, long long v) {
    char b[32];
    snprintf(b, sizeof b, "%lld", v);
    kv_put(k, b);
}

static void kv_clear(void) {
    for (int i = 0; i < g_nkv; i++) { free(g_kv[i].k); free(g_kv[i].v); }
    g_nkv = 0;
}

static long long kv_ll(const char *k) { return strtoll(kv_get(k), NULL, 10); }

static int kv_count(const char *k) {
    long long n = kv_ll(k);
    return n < 0 ? 0 : n > 100000 ? 100000 : (int) n;
}

/* "base.i.field" */
static const char *kv_geti(const char *base, int i, const char *field) {
    char k[200];
    snprintf(k, sizeof k, "%s.%d.%s", base, i, field);
    return kv_get(k);
}

/* one "key=value" line (escaped) into the store */
static void kv_put_line(char *line) {
    char *eq = strchr(line, '=');
    if (!eq || eq == line) return;
    *eq = 0;
    unesc(line);
    unesc(eq + 1);
    kv_put(line, eq + 1);
}

static void save_state(void) {
    if (!g_dir[0]) return;
    char path[1100], tmp[1110];
    snprintf(path, sizeof path, "%s/%s", g_dir, STATE_FILE);
    snprintf(tmp, sizeof tmp, "%s.tmp", path);
    FILE *f = fopen(tmp, "w");
    if (!f) { LOG("cannot write %s: %s", tmp, strerror(errno)); return; }
    sb_t b = {0};
    for (int i = 0; i < g_nkv; i++) {
        b.n = 0;
        sb_esc(&b, g_kv[i].k);
        sb_putc(&b, '=');
        sb_esc(&b, g_kv[i].v);
        sb_putc(&b, '\n');
        fwrite(b.p, 1, b.n, f);
    }
    free(b.p);
    if (fclose(f) == 0) rename(tmp, path);
}

static void load_state(void) {
    char path[1100];
    snprintf(path, sizeof path, "%s/%s", g_dir, STATE_FILE);
    FILE *f = fopen(path, "r");
    if (!f) return;
    sb_t line = {0};
    int c;
    while ((c = fgetc(f)) != EOF) {
        if (c == '\n') {
            if (line.n) kv_put_line(line.p);
            line.n = 0;
        } else {
            sb_putc(&line, (char) c);
        }
    }
    if (line.n) kv_put_line(line.p);
    free(line.p);
    fclose(f);
}

/* ------------------------------------------------------------------ Java strings <-> UTF-8 */

static char *jstr_utf8(JNIEnv *env, jstring s) {
    if (!s) return xstrdup("");
    jsize n = (*env)->GetStringLength(env, s);
    const jchar *c = (*env)->GetStringChars(env, s, NULL);
    char *o = malloc((size_t) n * 3 + 1);
    if (!o || !c) abort();
    size_t k = 0;
    for (jsize i = 0; i < n; i++) {
        uint32_t cp = c[i];
        if (cp >= 0xD800 && cp < 0xDC00 && i + 1 < n && c[i + 1] >= 0xDC00 && c[i + 1] < 0xE000) {
            cp = 0x10000 + ((cp - 0xD800) << 10) + (c[i + 1] - 0xDC00);
            i++;
        }
        if (cp == 0) cp = 0xFFFD;
        if (cp < 0x80) {
            o[k++] = (char) cp;
        } else if (cp < 0x800) {
            o[k++] = (char) (0xC0 | cp >> 6);
            o[k++] = (char) (0x80 | (cp & 0x3F));
        } else if (cp < 0x10000) {
            o[k++] = (char) (0xE0 | cp >> 12);
            o[k++] = (char) (0x80 | ((cp >> 6) & 0x3F));
            o[k++] = (char) (0x80 | (cp & 0x3F));
        } else {
            o[k++] = (char) (0xF0 | cp >> 18);
            o[k++] = (char) (0x80 | ((cp >> 12) & 0x3F));
            o[k++] = (char) (0x80 | ((cp >> 6) & 0x3F));
            o[k++] = (char) (0x80 | (cp & 0x3F));
        }
    }
    o[k] = 0;
    (*env)->ReleaseStringChars(env, s, c);
    return o;
}

static jstring utf8_jstr(JNIEnv *env, const char *s) {
    const unsigned char *p = (const unsigned char *) (s ? s : "");
    size_t n = strlen((const char *) p);
    jchar *u = malloc((n + 1) * sizeof(jchar));
    if (!u) abort();
    size_t k = 0;
    while (*p) {
        uint32_t cp;
        int extra;
        if (*p < 0x80) { cp = *p; extra = 0; }
        else if ((*p & 0xE0) == 0xC0) { cp = *p & 0x1F; extra = 1; }
        else if ((*p & 0xF0) == 0xE0) { cp = *p & 0x0F; extra = 2; }
        else if ((*p & 0xF8) == 0xF0) { cp = *p & 0x07; extra = 3; }
        else { u[k++] = 0xFFFD; p++; continue; }
        int ok = 1;
        for (int i = 1; i <= extra; i++) {
            if ((p[i] & 0xC0) != 0x80) { ok = 0; break; }
            cp = cp << 6 | (p[i] & 0x3F);
        }
        if (!ok || cp > 0x10FFFF) { u[k++] = 0xFFFD; p++; continue; }
        p += extra + 1;
        if (cp >= 0x10000) {
            cp -= 0x10000;
            u[k++] = (jchar) (0xD800 + (cp >> 10));
            u[k++] = (jchar) (0xDC00 + (cp & 0x3FF));
        } else {
            u[k++] = (jchar) cp;
        }
    }
    jstring r = (*env)->NewString(env, u, (jsize) k);
    free(u);
    return r;
}

static jclass g_string_class;

/* String[] of base.i.field for i < count_key */
static jobjectArray str_array(JNIEnv *env, const char *count_key, const char *base, const char *field) {
    if (!g_string_class) {
        jclass c = (*env)->FindClass(env, "java/lang/String");
        g_string_class = (*env)->NewGlobalRef(env, c);
        (*env)->DeleteLocalRef(env, c);
    }
    pthread_mutex_lock(&g_lock);
    int n = kv_count(count_key);
    jobjectArray a = (*env)->NewObjectArray(env, n, g_string_class, NULL);
    for (int i = 0; a && i < n; i++) {
        jstring s = utf8_jstr(env, kv_geti(base, i, field));
        (*env)->SetObjectArrayElement(env, a, i, s);
        (*env)->DeleteLocalRef(env, s);
    }
    pthread_mutex_unlock(&g_lock);
    return a;
}

static jintArray int_array(JNIEnv *env, const char *count_key, const char *base, const char *field) {
    pthread_mutex_lock(&g_lock);
    int n = kv_count(count_key);
    jint *v = calloc(n + 1, sizeof(jint));
    if (!v) abort();
    for (int i = 0; i < n; i++) v[i] = (jint) strtol(kv_geti(base, i, field), NULL, 10);
    pthread_mutex_unlock(&g_lock);
    jintArray a = (*env)->NewIntArray(env, n);
    if (a) (*env)->SetIntArrayRegion(env, a, 0, n, v);
    free(v);
    return a;
}

/* element i of an array, or "" when i is out of range; copies the text (caller frees) */
static char *item(const char *count_key, const char *base, int i, const char *field) {
    pthread_mutex_lock(&g_lock);
    char *r = xstrdup(i >= 0 && i < kv_count(count_key) ? kv_geti(base, i, field) : "");
    pthread_mutex_unlock(&g_lock);
    return r;
}

static jstring item_str(JNIEnv *env, const char *count_key, const char *base, int i, const char *field) {
    char *s = item(count_key, base, i, field);
    jstring r = utf8_jstr(env, s);
    free(s);
    return r;
}

static long long item_ll(const char *count_key, const char *base, int i, const char *field) {
    char *s = item(count_key, base, i, field);
    long long r = strtoll(s, NULL, 10);
    free(s);
    return r;
}

static double item_double(const char *count_key, const char *base, int i, const char *field) {
    char *s = item(count_key, base, i, field);
    double r = strtod(s, NULL);
    free(s);
    return r;
}

/* ------------------------------------------------------------------ identity, queue, session */

enum { ID_DIR, ID_APP_VERSION, ID_ANDROID_ID, ID_OS_RELEASE, ID_DEVICE, ID_MODEL, ID_PRODUCT,
       ID_LANGUAGE, ID_COUNTRY, ID_N };
static const char *ID_KEYS[ID_N] = { "", "app_version", "android_id", "os_release", "device",
                                     "model", "product", "language", "country" };
static char *g_ident[ID_N];

static char **g_queue;  /* escaped "key=value" pairs sent with the next check-in */
static int g_nqueue;
static int g_ad_failures, g_ad_told; /* consecutive ad load failures; told the app */
static int g_wake;      /* a check-in is wanted now */

typedef struct session {
    int sock;           /* backend socket carrying the tunnel */
    int tun;            /* our dup of the tun descriptor */
    int stop, ending;   /* loops must end; the end is claimed (no second callback) */
    int refs;
    int sess_claimed, api_claimed, sess_running, api_running;
    long long bytes;    /* tunnel bytes not yet reported */
} session_t;
static session_t *g_cur;

static jmethodID m_establish, m_protect, m_disconnected, m_because, m_checkin_done, m_data_used;

static void cache_ids(JNIEnv *env, jobject thiz) {
    jclass c = (*env)->GetObjectClass(env, thiz);
    m_establish = (*env)->GetMethodID(env, c, "establishCallback", "(Ljava/lang/String;)I");
    m_protect = (*env)->GetMethodID(env, c, "protectSocketFDCallback", "(I)Z");
    m_disconnected = (*env)->GetMethodID(env, c, "disconnectedCallback", "()V");
    m_because = (*env)->GetMethodID(env, c, "callbackAfterDisconnectBecause", "(I)V");
    m_checkin_done = (*env)->GetMethodID(env, c, "callbackOnCheckinDone", "(I)V");
    m_data_used = (*env)->GetMethodID(env, c, "callbackOnPremiumDataUsed", "(Ljava/lang/String;)V");
    (*env)->DeleteLocalRef(env, c);
}

static int java_failed(JNIEnv *env, const char *what) {
    if (!(*env)->ExceptionCheck(env)) return 0;
    LOG("Java exception in %s", what);
    (*env)->ExceptionDescribe(env);
    (*env)->ExceptionClear(env);
    return 1;
}

/* lock held */
static void session_unref(session_t *s) {
    if (--s->refs > 0) return;
    close(s->sock);
    close(s->tun);
    free(s);
}

/* lock held: the current session stops; returns it with a reference the caller must drop */
static session_t *detach_current(void) {
    session_t *s = g_cur;
    if (!s) return NULL;
    g_cur = NULL;
    s->stop = 1;
    shutdown(s->sock, SHUT_RDWR);
    pthread_cond_broadcast(&g_cond);
    return s;
}

/* lock held: wait (at most 5 s) until the loops named by the flags have left */
static void wait_loops(session_t *s, int sess, int api) {
    struct timespec ts;
    clock_gettime(CLOCK_REALTIME, &ts);
    ts.tv_sec += 5;
    while ((sess && s->sess_running) || (api && s->api_running))
        if (pthread_cond_timedwait(&g_cond, &g_lock, &ts) == ETIMEDOUT) {
            LOG("loops still running after 5 s");
            break;
        }
}

/* lock held: stop the current session without any callback (user disconnect or a new connect) */
static void stop_current(void) {
    session_t *s = detach_current();
    if (!s) return;
    s->ending = 1;
    wait_loops(s, 1, 1);
    session_unref(s);
}

static void queue_pair(const char *k, const char *v) {
    sb_t b = {0};
    sb_esc(&b, k);
    sb_putc(&b, '=');
    sb_esc(&b, v);
    pthread_mutex_lock(&g_lock);
    g_queue = realloc(g_queue, (g_nqueue + 1) * sizeof *g_queue);
    if (!g_queue) abort();
    g_queue[g_nqueue++] = b.p;
    g_wake = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

/* lock held: packageDir given (init or connect); loads the stored state when it is a new one */
static void use_dir(const char *dir) {
    if (g_loaded && strcmp(dir, g_dir) == 0) return;
    kv_clear();
    /* the queue and the ad counters belong to the store that was left */
    for (int i = 0; i < g_nqueue; i++) free(g_queue[i]);
    g_nqueue = 0;
    g_ad_failures = g_ad_told = 0;
    snprintf(g_dir, sizeof g_dir, "%s", dir);
    load_state();
    g_loaded = 1;
    if (!g_cur) {
        kv_put("connected", "0");
        kv_put("connection_status_code", "");
    }
}

static void set_identity(JNIEnv *env, jstring *args) {
    char *v[ID_N];
    for (int i = 0; i < ID_N; i++) v[i] = jstr_utf8(env, args[i]);
    pthread_mutex_lock(&g_lock);
    for (int i = 0; i < ID_N; i++) { free(g_ident[i]); g_ident[i] = v[i]; }
    use_dir(g_ident[ID_DIR]);
    pthread_mutex_unlock(&g_lock);
}

/* lock held */
static void add_identity(sb_t *b) {
    for (int i = 1; i < ID_N; i++) sb_pair(b, ID_KEYS[i], g_ident[i] ? g_ident[i] : "");
    sb_pair(b, "use_premium_service", kv_get("use_premium_service"));
    sb_pair(b, "current_region", kv_get("current_region"));
}

/* lock held: current_region follows the region the backend connected us to */
static void follow_connected_region(void) {
    const char *code = kv_get("connected_region");
    if (!*code) return;
    int n = kv_count("regions_count");
    for (int i = 0; i < n; i++)
        if (strcmp(kv_geti("region", i, "code"), code) == 0) {
            kv_put_ll("current_region", i);
            return;
        }
}

/* ------------------------------------------------------------------ backend I/O */

static int send_all(int fd, const void *p, size_t n) {
    const char *c = p;
    while (n > 0) {
        ssize_t w = send(fd, c, n, MSG_NOSIGNAL);
        if (w < 0 && errno == EINTR) continue;
        if (w <= 0) return -1;
        c += w;
        n -= (size_t) w;
    }
    return 0;
}

static int recv_all(int fd, void *p, size_t n) {
    char *c = p;
    while (n > 0) {
        ssize_t r = recv(fd, c, n, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) return -1;
        c += r;
        n -= (size_t) r;
    }
    return 0;
}

static void set_timeouts(int fd, int secs) {
    struct timeval tv = { secs, 0 };
    setsockopt(fd, SOL_SOCKET, SO_RCVTIMEO, &tv, sizeof tv);
    setsockopt(fd, SOL_SOCKET, SO_SNDTIMEO, &tv, sizeof tv);
}

/* a socket to the backend, protected from the tunnel before it connects; -1 on failure */
static int backend_socket(JNIEnv *env, jobject thiz) {
    const char *addr = getenv("KK_BACKEND_ADDR");
    char host[256];
    snprintf(host, sizeof host, "%s", addr && *addr ? addr : "127.0.0.1:18765");
    char *colon = strrchr(host, ':');
    if (!colon) { LOG("bad KK_BACKEND_ADDR %s", host); return -1; }
    *colon = 0;
    struct addrinfo hints = {0}, *ai = NULL;
    hints.ai_family = AF_INET;
    hints.ai_socktype = SOCK_STREAM;
    if (getaddrinfo(host, colon + 1, &hints, &ai) != 0 || !ai) { LOG("cannot resolve %s", host); return -1; }
    int fd = socket(AF_INET, SOCK_STREAM | SOCK_CLOEXEC, 0);
    if (fd >= 0) {
        static int told;
        jboolean ok = (*env)->CallBooleanMethod(env, thiz, m_protect, (jint) fd);
        if ((java_failed(env, "protectSocketFDCallback") || !ok) && !told++)
            LOG("socket %d not protected from the tunnel - going on (said once)", fd);
        set_timeouts(fd, 5);
        if (connect(fd, ai->ai_addr, ai->ai_addrlen) != 0) {
            LOG("cannot reach the backend at %s:%s: %s", host, colon + 1, strerror(errno));
            close(fd);
            fd = -1;
        }
    }
    freeaddrinfo(ai);
    return fd;
}

/* reads the reply up to its empty line; exact = byte by byte, leaving the tunnel bytes unread */
static char *read_reply(int fd, int exact) {
    sb_t b = {0};
    char buf[4096];
    sb_putc(&b, '\n');  /* so the end is always "\n\n" */
    for (;;) {
        ssize_t r = recv(fd, buf, exact ? 1 : sizeof buf, 0);
        if (r < 0 && errno == EINTR) continue;
        if (r <= 0) { free(b.p); return NULL; }
        for (ssize_t i = 0; i < r; i++) sb_putc(&b, buf[i]);
        char *end = strstr(b.p, "\n\n");
        if (end) { *end = 0; return b.p; }
    }
}

/* lock held: stores every reply line; returns the number of lines */
static int apply_reply(char *text, char **error) {
    int n = 0;
    for (char *line = text + 1; line && *line; n++) {
        char *nl = strchr(line, '\n');
        if (nl) *nl = 0;
        if (error && strncmp(line, "error=", 6) == 0) {
            *error = xstrdup(line + 6);
            unesc(*error);
        } else {
            kv_put_line(line);
        }
        line = nl ? nl + 1 : NULL;
    }
    return n;
}

/* one check-in; 0 on success with the points gained and the backend's end reason (0 = none) */
static int do_checkin(JNIEnv *env, jobject thiz, session_t *s, int *points, int *end_reason) {
    sb_t b = {0};
    sb_puts(&b, "checkin");
    pthread_mutex_lock(&g_lock);
    add_identity(&b);
    long long bytes = __atomic_exchange_n(&s->bytes, 0, __ATOMIC_SEQ_CST);
    char bs[32];
    snprintf(bs, sizeof bs, "%lld", bytes);
    sb_pair(&b, "bytes_used", bs);
    char **q = g_queue;
    int nq = g_nqueue;
    g_queue = NULL;
    g_nqueue = 0;
    g_wake = 0;
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < nq; i++) { sb_putc(&b, '\t'); sb_puts(&b, q[i]); }
    sb_putc(&b, '\n');

    char *reply = NULL;
    int fd = backend_socket(env, thiz);
    if (fd >= 0) {
        if (send_all(fd, b.p, b.n) == 0) reply = read_reply(fd, 0);
        close(fd);
    }
    free(b.p);

    pthread_mutex_lock(&g_lock);
    if (!reply) {
        /* not sent: the commands go first next time, and the bytes are reported later */
        __atomic_add_fetch(&s->bytes, bytes, __ATOMIC_SEQ_CST);
        q = realloc(q, (nq + g_nqueue + 1) * sizeof *q);
        if (!q) abort();
        memcpy(q + nq, g_queue, g_nqueue * sizeof *q);
        free(g_queue);
        g_queue = q;
        g_nqueue += nq;
        pthread_mutex_unlock(&g_lock);
        LOG("check-in failed");
        return -1;
    }
    kv_put("point_increase", "0");
    kv_put("end_session", "0");
    apply_reply(reply, NULL);
    follow_connected_region();
    *points = (int) kv_ll("point_increase");
    *end_reason = (int) kv_ll("end_session");
    save_state();
    pthread_mutex_unlock(&g_lock);
    for (int i = 0; i < nq; i++) free(q[i]);
    free(q);
    free(reply);
    return 0;
}

/* ------------------------------------------------------------------ parameter store natives */

JNIEXPORT jstring JNICALL FN(getStrParam)(JNIEnv *env, jobject thiz, jstring name) {
    char *k = jstr_utf8(env, name);
    pthread_mutex_lock(&g_lock);
    char *v = xstrdup(kv_get(k));
    pthread_mutex_unlock(&g_lock);
    jstring r = utf8_jstr(env, v);
    free(k);
    free(v);
    return r;
}

static int is_one_of(const char *k, const char *const *list) {
    for (; *list; list++)
        if (strcmp(k, *list) == 0) return 1;
    return 0;
}

/* the setStrParam keys that also go to the backend; the first five are also stored */
static const char *const STORED_COMMANDS[] = { "my_email", "my_mobile", "referred_by_code",
    "email_verified", "mobile_verified", NULL };
static const char *const COMMANDS[] = { "my_verified_email", "verificationCodeByEmailOrMobile",
    "request_free_l2tp_acct", "sendMigrationAccountRequest", "prolong_connection", "LogE", NULL };
static const char *const AD_EVENTS[] = { "banner_loaded", "banner_failed", "banner_clicked",
    "interstitial_loaded", "interstitial_failed", "interstitial_shown", "interstitial_clicked", NULL };


/* lock held: what an ad event changes locally */
static void ad_event(const char *k) {
    if (strstr(k, "_clicked")) {
        kv_put_ll("ad_clicked_ts", now_secs());
    } else if (strstr(k, "_failed")) {
        kv_put("recent_ad_load_error", "1");
        long long limit = kv_ll("ad_failed_too_long_count");
        if (limit <= 0) limit = 3;
        if (++g_ad_failures >= limit && !g_ad_told) {
            g_ad_told = 1;
            kv_put("ad_failed_for_too_long", "1");
        }
    } else {
        kv_put("recent_ad_load_error", "0");
        g_ad_failures = 0;
        g_ad_told = 0;
    }
}

JNIEXPORT jboolean JNICALL FN(setStrParam)(JNIEnv *env, jobject thiz, jstring name, jstring value) {
    char *k = jstr_utf8(env, name);
    char *v = jstr_utf8(env, value);
    int queued = is_one_of(k, STORED_COMMANDS) || is_one_of(k, COMMANDS) || is_one_of(k, AD_EVENTS);
    if (strcmp(k, "LogE") == 0) LOG("LogE: %s", v);
    pthread_mutex_lock(&g_lock);
    if (is_one_of(k, AD_EVENTS)) ad_event(k);
    else if (!is_one_of(k, COMMANDS)) kv_put(k, v);
    save_state();
    pthread_mutex_unlock(&g_lock);
    if (queued) queue_pair(k, v);
    free(k);
    free(v);
    return JNI_TRUE;
}

JNIEXPORT jboolean JNICALL FN(initKkSessionInfo)(JNIEnv *env, jobject thiz, jstring cookie,
        jstring dir, jstring ver, jstring aid, jstring osr, jstring dev, jstring model,
        jstring prod, jstring lang, jstring country) {
    jstring args[ID_N] = { dir, ver, aid, osr, dev, model, prod, lang, country };
    cache_ids(env, thiz);
    set_identity(env, args);
    return JNI_TRUE;
}

JNIEXPORT void JNICALL FN(nativeMethod)(JNIEnv *env, jobject thiz) { }

JNIEXPORT void JNICALL FN(requestCheckin)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    g_wake = 1;
    pthread_cond_broadcast(&g_cond);
    pthread_mutex_unlock(&g_lock);
}

static void queue_id(const char *k, jlong id, int with_points, jint points) {
    char v[64];
    if (with_points) snprintf(v, sizeof v, "%lld,%d", (long long) id, (int) points);
    else snprintf(v, sizeof v, "%lld", (long long) id);
    queue_pair(k, v);
}

JNIEXPORT void JNICALL FN(switchToService)(JNIEnv *env, jobject thiz, jlong id) {
    queue_id("switch_to_service", id, 0, 0);
}
JNIEXPORT void JNICALL FN(switchToServiceWithPoints)(JNIEnv *env, jobject thiz, jlong id, jint points) {
    queue_id("switch_to_service_with_points", id, 1, points);
}
JNIEXPORT void JNICALL FN(setBackupServiceId)(JNIEnv *env, jobject thiz, jlong id) {
    queue_id("set_backup_service", id, 0, 0);
}
JNIEXPORT void JNICALL FN(setBackupServiceIdWithPoints)(JNIEnv *env, jobject thiz, jlong id, jint points) {
    queue_id("set_backup_service_with_points", id, 1, points);
}

JNIEXPORT jlong JNICALL FN(getBackupServiceId)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    jlong r = kv_ll("backup_service_id");
    pthread_mutex_unlock(&g_lock);
    return r;
}

JNIEXPORT jboolean JNICALL FN(isDataExpired)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    long long end = kv_ll("term_end_ts");
    pthread_mutex_unlock(&g_lock);
    return end > 0 && now_secs() >= end;
}

/* ------------------------------------------------------------------ connection and loops */

JNIEXPORT jboolean JNICALL FN(startKkConnection)(JNIEnv *env, jobject thiz, jstring region,
        jstring dir, jstring ver, jstring aid, jstring osr, jstring dev, jstring model,
        jstring prod, jstring lang, jstring country) {
    jstring args[ID_N] = { dir, ver, aid, osr, dev, model, prod, lang, country };
    cache_ids(env, thiz);
    set_identity(env, args);
    char *code = jstr_utf8(env, region);

    sb_t b = {0};
    sb_puts(&b, "connect");
    pthread_mutex_lock(&g_lock);
    stop_current();
    long long ri = kv_ll("current_region");
    if (!*code && ri >= 0 && ri < kv_count("regions_count")) {  /* none chosen: the stored one */
        free(code);
        code = xstrdup(kv_geti("region", (int) ri, "code"));
    }
    kv_put("connection_status_code", "");
    add_identity(&b);
    pthread_mutex_unlock(&g_lock);
    sb_pair(&b, "region", code);
    sb_putc(&b, '\n');
    free(code);

    int fd = backend_socket(env, thiz);
    char *reply = NULL, *error = NULL;
    if (fd >= 0 && send_all(fd, b.p, b.n) == 0) reply = read_reply(fd, 1);
    free(b.p);
    pthread_mutex_lock(&g_lock);
    if (reply) {
        kv_put("vpn_options", "");
        apply_reply(reply, &error);
        free(reply);
    }
    char *options = xstrdup(kv_get("vpn_options"));
    if (!reply || error || !*options) {
        kv_put("connection_error_msg", error ? error : "the kk backend cannot be reached");
        kv_put("connection_status_code", "");
        kv_put("connected", "0");
        LOG("connect failed: %s", kv_get("connection_error_msg"));
        pthread_mutex_unlock(&g_lock);
        free(error);
        free(options);
        if (fd >= 0) close(fd);
        return JNI_FALSE;
    }
    pthread_mutex_unlock(&g_lock);

    jstring jopt = utf8_jstr(env, options);
    jint tunfd = (*env)->CallIntMethod(env, thiz, m_establish, jopt);
    (*env)->DeleteLocalRef(env, jopt);
    if (java_failed(env, "establishCallback")) tunfd = 0;
    int tun = tunfd > 0 ? fcntl(tunfd, F_DUPFD_CLOEXEC, 3) : -1;
    if (tun < 0) {
        LOG("establish failed (fd %d) for options %s", (int) tunfd, options);
        free(options);
        close(fd);
        pthread_mutex_lock(&g_lock);
        kv_put("connection_error_msg", "the tunnel interface could not be established");
        kv_put("connection_status_code", "");
        kv_put("connected", "0");
        pthread_mutex_unlock(&g_lock);
        return JNI_FALSE;
    }
    free(options);
    fcntl(tun, F_SETFL, fcntl(tun, F_GETFL) | O_NONBLOCK);
    set_timeouts(fd, 0);
    int one = 1;
    setsockopt(fd, IPPROTO_TCP, TCP_NODELAY, &one, sizeof one);

    session_t *s = calloc(1, sizeof *s);
    if (!s) abort();
    s->sock = fd;
    s->tun = tun;
    s->refs = 1;
    pthread_mutex_lock(&g_lock);
    g_cur = s;
    kv_put("connected", "1");
    kv_put("connection_status_code", "14");
    kv_put("connection_error_msg", "");
    kv_put("disconnect_reason", "");
    follow_connected_region();
    save_state();
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* the loop's hold on the current session, or NULL when there is none for it */
static session_t *claim(int api) {
    pthread_mutex_lock(&g_lock);
    session_t *s = g_cur;
    if (!s || s->stop || (api ? s->api_claimed : s->sess_claimed)) {
        pthread_mutex_unlock(&g_lock);
        return NULL;
    }
    if (api) s->api_claimed = s->api_running = 1;
    else s->sess_claimed = s->sess_running = 1;
    s->refs++;
    pthread_mutex_unlock(&g_lock);
    return s;
}

/* lock held */
static void leave(session_t *s, int api) {
    if (api) s->api_running = 0;
    else s->sess_running = 0;
    pthread_cond_broadcast(&g_cond);
    session_unref(s);
}

JNIEXPORT void JNICALL FN(startKkSessioinLoop)(JNIEnv *env, jobject thiz) {
    session_t *s = claim(0);
    if (!s) return;
    unsigned char *buf = malloc(65536 + 2);
    if (!buf) abort();
    while (!__atomic_load_n(&s->stop, __ATOMIC_SEQ_CST)) {
        struct pollfd p[2] = { { s->tun, POLLIN, 0 }, { s->sock, POLLIN, 0 } };
        int r = poll(p, 2, 500);
        if (r < 0 && errno == EINTR) continue;
        if (r < 0) break;
        if (p[0].revents & POLLIN) {
            ssize_t n = read(s->tun, buf + 2, 65535);
            if (n < 0 && errno != EAGAIN && errno != EINTR && errno != ECONNREFUSED) break;
            if (n > 0) {
                buf[0] = (unsigned char) (n >> 8);
                buf[1] = (unsigned char) n;
                if (send_all(s->sock, buf, (size_t) n + 2) != 0) break;
                __atomic_add_fetch(&s->bytes, n, __ATOMIC_SEQ_CST);
            }
        } else if (p[0].revents & (POLLERR | POLLHUP | POLLNVAL)) {
            /* a socket standing in for the tun may report a passing error (its peer went away) */
            int err;
            socklen_t len = sizeof err;
            if ((p[0].revents & (POLLHUP | POLLNVAL))
                    || getsockopt(s->tun, SOL_SOCKET, SO_ERROR, &err, &len) != 0) break;
        }
        if (p[1].revents & (POLLIN | POLLERR | POLLHUP | POLLNVAL)) {
            unsigned char h[2];
            if (recv_all(s->sock, h, 2) != 0) break;
            size_t len = (size_t) h[0] << 8 | h[1];
            if (len > 0 && recv_all(s->sock, buf, len) != 0) break;
            if (len > 0 && write(s->tun, buf, len) < 0)
                LOG("tunnel write dropped a packet: %s", strerror(errno));
            __atomic_add_fetch(&s->bytes, (long long) len, __ATOMIC_SEQ_CST);
        }
    }
    free(buf);

    pthread_mutex_lock(&g_lock);
    int lost = !s->ending;  /* not a stop nor an end the backend asked for */
    if (lost) {
        s->ending = 1;
        s->stop = 1;
        if (g_cur == s) { g_cur = NULL; session_unref(s); }
        kv_put("connected", "0");
        kv_put("connection_status_code", "");
        save_state();
    }
    leave(s, 0);
    pthread_mutex_unlock(&g_lock);
    if (lost) {
        LOG("connection to the backend lost");
        (*env)->CallVoidMethod(env, thiz, m_disconnected);
        java_failed(env, "disconnectedCallback");
    }
}

static long api_interval_ms(void) {
    const char *e = getenv("KK_API_INTERVAL_MS");
    long v = e ? strtol(e, NULL, 10) : 0;
    return v > 0 ? v : 5000;
}

/* the backend ended the session (e.g. the data limit reached) */
static void end_by_backend(JNIEnv *env, jobject thiz, session_t *s, int reason) {
    pthread_mutex_lock(&g_lock);
    if (s->ending) { pthread_mutex_unlock(&g_lock); return; }
    s->ending = 1;
    s->stop = 1;
    shutdown(s->sock, SHUT_RDWR);
    pthread_cond_broadcast(&g_cond);
    wait_loops(s, 1, 0);
    if (g_cur == s) { g_cur = NULL; session_unref(s); }
    kv_put_ll("disconnect_reason", reason);
    kv_put("connected", "0");
    kv_put("connection_status_code", "");
    save_state();
    pthread_mutex_unlock(&g_lock);
    LOG("the backend ended the session, reason %d", reason);
    (*env)->CallVoidMethod(env, thiz, m_because, (jint) reason);
    java_failed(env, "callbackAfterDisconnectBecause");
}

JNIEXPORT void JNICALL FN(startKkApiLoop)(JNIEnv *env, jobject thiz) {
    session_t *s = claim(1);
    if (!s) return;
    long interval = api_interval_ms();
    while (!__atomic_load_n(&s->stop, __ATOMIC_SEQ_CST)) {
        int points = 0, reason = 0;
        if (do_checkin(env, thiz, s, &points, &reason) == 0 && !s->stop) {
            if (reason > 0) {
                end_by_backend(env, thiz, s, reason);
                break;
            }
            pthread_mutex_lock(&g_lock);
            char *used = xstrdup(kv_get(strcmp(kv_get("use_premium_service"), "1") == 0
                                        ? "data_used" : "app_data_used"));
            pthread_mutex_unlock(&g_lock);
            jstring jused = utf8_jstr(env, used);
            free(used);
            (*env)->CallVoidMethod(env, thiz, m_data_used, jused);
            (*env)->DeleteLocalRef(env, jused);
            java_failed(env, "callbackOnPremiumDataUsed");
            (*env)->CallVoidMethod(env, thiz, m_checkin_done, (jint) points);
            java_failed(env, "callbackOnCheckinDone");
        }
        struct timespec ts;
        clock_gettime(CLOCK_REALTIME, &ts);
        ts.tv_sec += interval / 1000;
        ts.tv_nsec += (interval % 1000) * 1000000L;
        if (ts.tv_nsec >= 1000000000L) { ts.tv_sec++; ts.tv_nsec -= 1000000000L; }
        pthread_mutex_lock(&g_lock);
        while (!s->stop && !g_wake)
            if (pthread_cond_timedwait(&g_cond, &g_lock, &ts) == ETIMEDOUT) break;
        pthread_mutex_unlock(&g_lock);
    }
    pthread_mutex_lock(&g_lock);
    leave(s, 1);
    pthread_mutex_unlock(&g_lock);
}

JNIEXPORT jboolean JNICALL FN(stopKk)(JNIEnv *env, jobject thiz) {
    pthread_mutex_lock(&g_lock);
    stop_current();
    kv_put("connected", "0");
    kv_put("connection_status_code", "");
    save_state();
    pthread_mutex_unlock(&g_lock);
    return JNI_TRUE;
}

/* ------------------------------------------------------------------ arrays */

JNIEXPORT jobjectArray JNICALL FN(getAnnouncementMessages)(JNIEnv *env, jobject thiz) {
    return str_array(env, "announcements_count", "announcement", "message");
}
JNIEXPORT jobjectArray JNICALL FN(getAnnouncementMessageClickAways)(JNIEnv *env, jobject thiz) {
    return str_array(env, "announcements_count", "announcement", "click_away");
}
JNIEXPORT jintArray JNICALL FN(getAnnouncementImportances)(JNIEnv *env, jobject thiz) {
    return int_array(env, "announcements_count", "announcement", "importance");
}
JNIEXPORT jintArray JNICALL FN(getAnnouncementFreeOrPremiums)(JNIEnv *env, jobject thiz) {
    return int_array(env, "announcements_count", "announcement", "free_or_premium");
}
JNIEXPORT jintArray JNICALL FN(getAnnouncementIntervals)(JNIEnv *env, jobject thiz) {
    return int_array(env, "announcements_count", "announcement", "interval");
}
JNIEXPORT jintArray JNICALL FN(getAnnouncementLasts)(JNIEnv *env, jobject thiz) {
    return int_array(env, "announcements_count", "announcement", "last");
}

static jobjectArray link_array(JNIEnv *env, int i, const char *field) {
    char count_key[64], base[64];
    snprintf(count_key, sizeof count_key, "announcement.%d.links_count", i);
    snprintf(base, sizeof base, "announcement.%d.link", i);
    return str_array(env, count_key, base, field);
}
JNIEXPORT jobjectArray JNICALL FN(getAnnouncementLinkDisplayTexts)(JNIEnv *env, jobject thiz, jint i) {
    return link_array(env, i, "text");
}
JNIEXPORT jobjectArray JNICALL FN(getAnnouncementLinkUrls)(JNIEnv *env, jobject thiz, jint i) {
    return link_array(env, i, "url");
}

JNIEXPORT jobjectArray JNICALL FN(getHelpLinkDisplayNames)(JNIEnv *env, jobject thiz) {
    return str_array(env, "help_links_count", "help_link", "name");
}
JNIEXPORT jobjectArray JNICALL FN(getHelpLinkUrls)(JNIEnv *env, jobject thiz) {
    return str_array(env, "help_links_count", "help_link", "url");
}
JNIEXPORT jobjectArray JNICALL FN(getHelpLinkUrl2s)(JNIEnv *env, jobject thiz) {
    return str_array(env, "help_links_count", "help_link", "url2");
}
JNIEXPORT jobjectArray JNICALL FN(getUpgradeLinkDisplayNames)(JNIEnv *env, jobject thiz) {
    return str_array(env, "upgrade_links_count", "upgrade_link", "name");
}
JNIEXPORT jobjectArray JNICALL FN(getUpgradeLinkUrls)(JNIEnv *env, jobject thiz) {
    return str_array(env, "upgrade_links_count", "upgrade_link", "url");
}
JNIEXPORT jobjectArray JNICALL FN(getUpgradeLinkUrl2s)(JNIEnv *env, jobject thiz) {
    return str_array(env, "upgrade_links_count", "upgrade_link", "url2");
}

JNIEXPORT jobjectArray JNICALL FN(getRegionDisplayNames)(JNIEnv *env, jobject thiz) {
    return str_array(env, "regions_count", "region", "name");
}
JNIEXPORT jintArray JNICALL FN(getRegionTypes)(JNIEnv *env, jobject thiz) {
    return int_array(env, "regions_count", "region", "type");
}
JNIEXPORT jintArray JNICALL FN(getRegionDefaultFrees)(JNIEnv *env, jobject thiz) {
    return int_array(env, "regions_count", "region", "default_free");
}
JNIEXPORT jintArray JNICALL FN(getRegionDefaultPaids)(JNIEnv *env, jobject thiz) {
    return int_array(env, "regions_count", "region", "default_paid");
}
JNIEXPORT jobjectArray JNICALL FN(getRegionCodes)(JNIEnv *env, jobject thiz) {
    return str_array(env, "regions_count", "region", "code");
}
JNIEXPORT jintArray JNICALL FN(getRegionProtocols)(JNIEnv *env, jobject thiz) {
    return int_array(env, "regions_count", "region", "protocol");
}

/* ------------------------------------------------------------------ services */

#define SVC "services_count", "service"

JNIEXPORT jint JNICALL FN(getServiceIndex)(JNIEnv *env, jobject thiz, jint id) {
    pthread_mutex_lock(&g_lock);
    int n = kv_count("services_count"), r = -1;
    for (int i = 0; i < n && r < 0; i++)
        if (strtoll(kv_geti("service", i, "id"), NULL, 10) == id) r = i;
    pthread_mutex_unlock(&g_lock);
    return r;
}
JNIEXPORT jlong JNICALL FN(getServiceId)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(SVC, i, "id");
}
JNIEXPORT jstring JNICALL FN(getServiceCode)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, SVC, i, "code");
}
JNIEXPORT jint JNICALL FN(getServiceOrderable)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(SVC, i, "orderable");
}
JNIEXPORT jint JNICALL FN(getServiceType)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(SVC, i, "type");
}
JNIEXPORT jstring JNICALL FN(getServiceName)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, SVC, i, "name");
}
JNIEXPORT jstring JNICALL FN(getServiceDesc)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, SVC, i, "desc");
}
JNIEXPORT jint JNICALL FN(getServiceLength)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(SVC, i, "length");
}
JNIEXPORT jstring JNICALL FN(getServiceLengthUnit)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, SVC, i, "length_unit");
}
JNIEXPORT jdouble JNICALL FN(getServiceListPrice)(JNIEnv *env, jobject thiz, jint i) {
    return item_double(SVC, i, "list_price");
}
JNIEXPORT jdouble JNICALL FN(getServicePromotionPrice)(JNIEnv *env, jobject thiz, jint i) {
    return item_double(SVC, i, "promotion_price");
}
JNIEXPORT jlong JNICALL FN(getServicePromotionStarts)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(SVC, i, "promotion_starts");
}
JNIEXPORT jlong JNICALL FN(getServicePromotionEnds)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(SVC, i, "promotion_ends");
}
JNIEXPORT jstring JNICALL FN(getServicePromotionMsg)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, SVC, i, "promotion_msg");
}
JNIEXPORT jint JNICALL FN(getServicePaymentProcessorRejects)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(SVC, i, "payment_processor_rejects");
}
JNIEXPORT jlong JNICALL FN(getServiceTermEndTs)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(SVC, i, "term_end_ts");
}

/* ------------------------------------------------------------------ payments, points, L2TP */

#define PAY "payment_tx_count", "payment_tx"
#define PTS "point_tx_count", "point_tx"
#define L2TP "l2tp_accts_count", "l2tp_acct"

static jint count_of(const char *k) {
    pthread_mutex_lock(&g_lock);
    int n = kv_count(k);
    pthread_mutex_unlock(&g_lock);
    return n;
}

JNIEXPORT jint JNICALL FN(getPaymentTransactionCount)(JNIEnv *env, jobject thiz) {
    return count_of("payment_tx_count");
}
JNIEXPORT jlong JNICALL FN(getPaymentTransactionTimestamp)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(PAY, i, "ts");
}
JNIEXPORT jdouble JNICALL FN(getPaymentTransactionPayment)(JNIEnv *env, jobject thiz, jint i) {
    return item_double(PAY, i, "payment");
}
JNIEXPORT jstring JNICALL FN(getPaymentTransactionPaymentCurrencyCode)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, PAY, i, "currency");
}
JNIEXPORT jint JNICALL FN(getPaymentTransactionPointsBought)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(PAY, i, "points_bought");
}
JNIEXPORT jint JNICALL FN(getPaymentTransactionServiceId)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(PAY, i, "service_id");
}

JNIEXPORT jint JNICALL FN(getPointTransactionCount)(JNIEnv *env, jobject thiz) {
    return count_of("point_tx_count");
}
JNIEXPORT jlong JNICALL FN(getPointTransactionTimestamp)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(PTS, i, "ts");
}
JNIEXPORT jint JNICALL FN(getPointTransactionPoints)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(PTS, i, "points");
}
JNIEXPORT jint JNICALL FN(getPointTransactionPointBalance)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(PTS, i, "balance");
}
JNIEXPORT jstring JNICALL FN(getPointTransactionNote)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, PTS, i, "note");
}

JNIEXPORT jint JNICALL FN(getL2tpAcctCount)(JNIEnv *env, jobject thiz) {
    return count_of("l2tp_accts_count");
}
JNIEXPORT jstring JNICALL FN(getL2tpAcctUsername)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, L2TP, i, "username");
}
JNIEXPORT jstring JNICALL FN(getL2tpAcctPassword)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, L2TP, i, "password");
}
JNIEXPORT jstring JNICALL FN(getL2tpAcctServername)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, L2TP, i, "server");
}
JNIEXPORT jstring JNICALL FN(getL2tpAcctPsk)(JNIEnv *env, jobject thiz, jint i) {
    return item_str(env, L2TP, i, "psk");
}
JNIEXPORT jlong JNICALL FN(getL2tpAcctExpirationDatetime)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(L2TP, i, "expiration_ts");
}
JNIEXPORT jlong JNICALL FN(getL2tpAcctDeleteDatetime)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(L2TP, i, "delete_ts");
}
JNIEXPORT jlong JNICALL FN(getL2tpAcctDataTs)(JNIEnv *env, jobject thiz, jint i) {
    return item_ll(L2TP, i, "data_ts");
}
JNIEXPORT jdouble JNICALL FN(getL2tpAcctUsedData)(JNIEnv *env, jobject thiz, jint i) {
    return item_double(L2TP, i, "used_mb");
}
JNIEXPORT jint JNICALL FN(getL2tpAcctNetworkspeed)(JNIEnv *env, jobject thiz, jint i) {
    return (jint) item_ll(L2TP, i, "network_speed");
}

/* ------------------------------------------------------------------ local rules */

JNIEXPORT jboolean JNICALL FN(isTranditionalChinese)(JNIEnv *env, jobject thiz, jstring language,
        jstring countryCode) {
    char *lang = jstr_utf8(env, language);
    char *country = jstr_utf8(env, countryCode);
    jboolean r = JNI_FALSE;
    if (strncmp(lang, "zh", 2) == 0) {
        if (strstr(lang, "Hant")) r = JNI_TRUE;
        else if (strstr(lang, "Hans")) r = JNI_FALSE;
        else {
            const char *c = *country ? country : (strlen(lang) >= 5 ? lang + 3 : "");
            r = strncmp(c, "TW", 2) == 0 || strncmp(c, "HK", 2) == 0 || strncmp(c, "MO", 2) == 0;
        }
    }
    free(lang);
    free(country);
    return r;
}

/* the backend issues account codes whose last digit is the Luhn check digit of the others */
JNIEXPORT jboolean JNICALL FN(isCodeWithCheckDigitsValid)(JNIEnv *env, jobject thiz, jstring code) {
    char *s = jstr_utf8(env, code);
    size_t n = strlen(s);
    int ok = n >= 2, sum = 0;
    for (size_t i = 0; ok && i < n; i++) {
        char c = s[n - 1 - i];
        if (c < '0' || c > '9') { ok = 0; break; }
        int d = c - '0';
        if (i % 2 == 1) { d *= 2; if (d > 9) d -= 9; }
        sum += d;
    }
    free(s);
    return ok && sum % 10 == 0;
}

/* XTEA in counter mode with a built-in key; text = hex(nonce 8 | ciphertext of text + FNV-1a) */
static const uint32_t KK_KEY[4] = { 0x6b6b2d61, 0x327a6a6e, 0x692d7374, 0x616e6469 };

static void xtea(uint32_t v[2]) {
    uint32_t v0 = v[0], v1 = v[1], sum = 0, delta = 0x9E3779B9;
    for (int i = 0; i < 32; i++) {
        v0 += (((v1 << 4) ^ (v1 >> 5)) + v1) ^ (sum + KK_KEY[sum & 3]);
        sum += delta;
        v1 += (((v0 << 4) ^ (v0 >> 5)) + v0) ^ (sum + KK_KEY[(sum >> 11) & 3]);
    }
    v[0] = v0;
    v[1] = v1;
}

static void ctr_xor(const unsigned char nonce[8], unsigned char *p, size_t n) {
    for (size_t off = 0; off < n; off += 8) {
        uint32_t v[2];
        memcpy(v, nonce, 8);
        v[1] ^= (uint32_t) (off / 8);
        xtea(v);
        unsigned char ks[8];
        memcpy(ks, v, 8);
        for (size_t i = 0; i < 8 && off + i < n; i++) p[off + i] ^= ks[i];
    }
}

static uint32_t fnv1a(const unsigned char *p, size_t n) {
    uint32_t h = 2166136261u;
    for (size_t i = 0; i < n; i++) { h ^= p[i]; h *= 16777619u; }
    return h;
}

JNIEXPORT jstring JNICALL FN(kkEncryptString)(JNIEnv *env, jobject thiz, jstring str) {
    char *plain = jstr_utf8(env, str);
    size_t n = strlen(plain);
    unsigned char *buf = malloc(8 + n + 4);
    char *hex = malloc(2 * (8 + n + 4) + 1);
    if (!buf || !hex) abort();
    int rnd = open("/dev/urandom", O_RDONLY | O_CLOEXEC);
    if (rnd < 0 || read(rnd, buf, 8) != 8) {
        uint64_t t = (uint64_t) now_secs() * 1000003u ^ (uint64_t) (uintptr_t) buf ^ (uint64_t) clock();
        memcpy(buf, &t, 8);
    }
    if (rnd >= 0) close(rnd);
    memcpy(buf + 8, plain, n);
    uint32_t h = fnv1a((unsigned char *) plain, n);
    for (int i = 0; i < 4; i++) buf[8 + n + i] = (unsigned char) (h >> (8 * i));
    ctr_xor(buf, buf + 8, n + 4);
    for (size_t i = 0; i < 8 + n + 4; i++) sprintf(hex + 2 * i, "%02X", buf[i]);
    jstring r = utf8_jstr(env, hex);
    free(plain);
    free(buf);
    free(hex);
    return r;
}

static int hexval(char c) {
    if (c >= '0' && c <= '9') return c - '0';
    if (c >= 'A' && c <= 'F') return c - 'A' + 10;
    if (c >= 'a' && c <= 'f') return c - 'a' + 10;
    return -1;
}

/* "" when the text is not one kkEncryptString made (damaged, truncated, not hex) */
JNIEXPORT jstring JNICALL FN(kkDecryptString)(JNIEnv *env, jobject thiz, jstring str) {
    char *hex = jstr_utf8(env, str);
    size_t hn = strlen(hex), n = hn / 2;
    unsigned char *buf = malloc(n + 1);
    if (!buf) abort();
    int ok = hn % 2 == 0 && n >= 12;
    for (size_t i = 0; ok && i < n; i++) {
        int hi = hexval(hex[2 * i]), lo = hexval(hex[2 * i + 1]);
        if (hi < 0 || lo < 0) ok = 0;
        else buf[i] = (unsigned char) (hi << 4 | lo);
    }
    jstring r;
    if (ok) {
        size_t len = n - 12;
        ctr_xor(buf, buf + 8, len + 4);
        uint32_t h = fnv1a(buf + 8, len), got = 0;
        for (int i = 0; i < 4; i++) got |= (uint32_t) buf[8 + len + i] << (8 * i);
        ok = h == got && memchr(buf + 8, 0, len) == NULL;
        buf[8 + len] = 0;
    }
    r = utf8_jstr(env, ok ? (char *) buf + 8 : "");
    free(hex);
    free(buf);
    return r;
}
