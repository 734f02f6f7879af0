/*
 * Stand-in for the native library vietid_authen and the VietID sign-in service behind it,
 * neither of which can be had here. It implements the seven natives of
 * com.solvevia.vietidsdk.VietIdAuthentication so that the SDK's jobs run: every answer is
 * computed from the arguments and from what this process remembers (the tokens issued, the
 * accounts saved for each device and client, the last quick-login code of each device).
 * The login page lives on localhost; users, tokens and codes are derived by hashing.
 */
#include <jni.h>
#include <stdio.h>
#include <string.h>

#define TEXT 512
#define MAX_TOKENS 64
#define MAX_ACCOUNTS 64
#define MAX_DEVICES 16
#define REDIRECT_URI "https://api.vietid.net"
#define EMAIL "user%lu@vietid.test"
#define PHONE "09%08lu"
#define TOKEN_JSON "{\"access_token\":\"%s\",\"token_type\":\"Bearer\"}"

struct token { char value[17]; unsigned long user; int revoked; };
struct account { char device[TEXT]; unsigned long user; };
struct device { char device[TEXT]; char code[17]; };

static struct token tokens[MAX_TOKENS];
static struct account accounts[MAX_ACCOUNTS];
static struct device devices[MAX_DEVICES];
static int token_count, account_count, device_count;
static unsigned long code_serial;

static void text(JNIEnv *env, jstring s, char *out, size_t size) {
    const char *chars;
    out[0] = 0;
    if (s == NULL) return;
    chars = (*env)->GetStringUTFChars(env, s, NULL);
    snprintf(out, size, "%s", chars);
    (*env)->ReleaseStringUTFChars(env, s, chars);
}

static unsigned long long fnv(const char *s) {
    unsigned long long h = 1469598103934665603ULL;
    for (; *s; s++) h = (h ^ (unsigned char) *s) * 1099511628211ULL;
    return h;
}

static void hex(const char *s, char out[17]) {
    snprintf(out, 17, "%016llx", fnv(s));
}

static void url_encode(const char *s, char *out, size_t size) {
    size_t n = 0;
    for (; *s && n + 4 < size; s++) {
        unsigned char c = (unsigned char) *s;
        if ((c >= 'a' && c <= 'z') || (c >= 'A' && c <= 'Z') || (c >= '0' && c <= '9') || strchr("-_.~", c))
            out[n++] = c;
        else
            n += snprintf(out + n, size - n, "%%%02X", c);
    }
    out[n] = 0;
}

static void user_json(unsigned long user, char *out, size_t size) {
    snprintf(out, size, "{\"id\":%lu,\"name\":\"User %lu\",\"email\":\"" EMAIL "\",\"phone\":\"" PHONE "\"}",
             user, user, user, user);
}

static void issue(const char *value, unsigned long user) {
    int i;
    for (i = 0; i < token_count && strcmp(tokens[i].value, value); i++);
    if (i == MAX_TOKENS) i = 0;
    if (i == token_count) token_count++;
    snprintf(tokens[i].value, sizeof tokens[i].value, "%s", value);
    tokens[i].user = user;
    tokens[i].revoked = 0;
}

static struct token *valid_token(const char *value) {
    int i;
    for (i = 0; i < token_count; i++)
        if (!tokens[i].revoked && !strcmp(tokens[i].value, value)) return &tokens[i];
    return NULL;
}

static struct device *device_of(const char *key) {
    int i;
    for (i = 0; i < device_count; i++)
        if (!strcmp(devices[i].device, key)) return &devices[i];
    if (device_count == MAX_DEVICES) return &devices[0];
    snprintf(devices[device_count].device, TEXT, "%s", key);
    return &devices[device_count++];
}

static void device_key(JNIEnv *env, jstring device, jstring client, char *out) {
    char d[TEXT], c[TEXT];
    text(env, device, d, TEXT);
    text(env, client, c, TEXT);
    snprintf(out, TEXT, "%s|%s", d, c);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_login(JNIEnv *env, jclass cls,
        jstring clientId, jboolean disablePhone, jstring appName, jboolean debug, jstring language,
        jstring deviceInfo, jstring sdkVersion, jstring clientSecret, jstring packageName, jstring key) {
    char values[6][TEXT], encoded[6][3 * TEXT], info[TEXT], url[8 * 3 * TEXT];
    jstring sources[6] = { clientId, appName, language, sdkVersion, packageName, key };
    int i;
    for (i = 0; i < 6; i++) {
        text(env, sources[i], values[i], TEXT);
        url_encode(values[i], encoded[i], sizeof encoded[i]);
    }
    text(env, deviceInfo, info, TEXT); /* the SDK sends it URL-encoded already */
    snprintf(url, sizeof url,
             "http://localhost/%soauth/login?client_id=%s&app_name=%s&lang=%s&device_info=%s&sdk_version=%s"
             "&package=%s&key=%s&disable_phone=%d",
             debug ? "v2/" : "", encoded[0], encoded[1], encoded[2], info, encoded[3], encoded[4], encoded[5],
             disablePhone ? 1 : 0);
    return (*env)->NewStringUTF(env, url);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_getToken(JNIEnv *env, jclass cls,
        jstring clientId, jstring clientSecret, jstring redirectUri, jstring code, jboolean debug) {
    char client[TEXT], secret[TEXT], c[TEXT], seed[2 * TEXT + 1], value[17], out[TEXT];
    text(env, clientId, client, TEXT);
    text(env, clientSecret, secret, TEXT);
    text(env, code, c, TEXT);
    if (!*client || !*secret || !*c)
        return (*env)->NewStringUTF(env, "{\"error\":\"invalid_request\",\"error_description\":\"client or code missing\"}");
    snprintf(seed, sizeof seed, "%s|%s", client, c);
    hex(seed, value);
    issue(value, (unsigned long) (fnv(c) % 100000000UL));
    snprintf(out, sizeof out, TOKEN_JSON, value);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_logout(JNIEnv *env, jclass cls,
        jboolean debug) {
    int i;
    for (i = 0; i < token_count; i++) tokens[i].revoked = 1;
    return (*env)->NewStringUTF(env, "{\"signal\":1,\"message\":\"Logged out\"}");
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_getUserInfo(JNIEnv *env, jclass cls,
        jstring accessToken, jboolean debug) {
    char value[TEXT], user[TEXT], out[2 * TEXT];
    struct token *t;
    text(env, accessToken, value, TEXT);
    t = valid_token(value);
    if (t == NULL)
        return (*env)->NewStringUTF(env, "{\"signal\":0,\"error_code\":401,\"message\":\"Access token is invalid\"}");
    user_json(t->user, user, sizeof user);
    snprintf(out, sizeof out, "{\"signal\":1,\"error_code\":0,\"message\":\"OK\",\"vietid\":%s}", user);
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_saveDeviceLogin(JNIEnv *env,
        jclass cls, jstring deviceId, jstring accessToken, jstring clientId, jstring appType, jstring requestTime,
        jstring sdkVersion, jstring appVersion, jstring sig) {
    char key[TEXT], value[TEXT], signature[TEXT];
    struct token *t;
    int i;
    device_key(env, deviceId, clientId, key);
    text(env, accessToken, value, TEXT);
    text(env, sig, signature, TEXT);
    t = valid_token(value);
    if (t == NULL || !*signature)
        return (*env)->NewStringUTF(env, "{\"signal\":0,\"message\":\"Invalid token or signature\"}");
    for (i = 0; i < account_count; i++)
        if (accounts[i].user == t->user && !strcmp(accounts[i].device, key)) break;
    if (i == account_count && account_count < MAX_ACCOUNTS) {
        snprintf(accounts[i].device, TEXT, "%s", key);
        accounts[account_count++].user = t->user;
    }
    return (*env)->NewStringUTF(env, "{\"signal\":1,\"message\":\"Saved\"}");
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_getDeviceLogin(JNIEnv *env,
        jclass cls, jstring deviceId, jstring clientId, jstring key) {
    char dkey[TEXT], k[TEXT], seed[2 * TEXT], user[TEXT], out[MAX_ACCOUNTS * TEXT];
    struct device *d;
    size_t n;
    int i, first = 1;
    device_key(env, deviceId, clientId, dkey);
    text(env, key, k, TEXT);
    if (!*k) return (*env)->NewStringUTF(env, "{\"signal\":0,\"message\":\"Invalid key\"}");
    d = device_of(dkey);
    snprintf(seed, sizeof seed, "%s|%lu", dkey, ++code_serial);
    hex(seed, d->code);
    n = snprintf(out, sizeof out, "{\"code\":\"%s\",\"data\":[", d->code);
    for (i = 0; i < account_count; i++) {
        if (strcmp(accounts[i].device, dkey)) continue;
        user_json(accounts[i].user, user, sizeof user);
        n += snprintf(out + n, sizeof out - n, "%s%s", first ? "" : ",", user);
        first = 0;
    }
    snprintf(out + n, sizeof out - n, "]}");
    return (*env)->NewStringUTF(env, out);
}

JNIEXPORT jstring JNICALL Java_com_solvevia_vietidsdk_VietIdAuthentication_quickLogin(JNIEnv *env, jclass cls,
        jstring deviceId, jstring clientId, jstring clientSecret, jstring user, jstring authCode, jstring time) {
    char dkey[TEXT], client[TEXT], name[TEXT], code[TEXT], email[TEXT], phone[TEXT], seed[3 * TEXT];
    char value[17], token[TEXT], encoded[3 * TEXT], out[4 * TEXT];
    struct device *d;
    int i;
    device_key(env, deviceId, clientId, dkey);
    text(env, clientId, client, TEXT);
    text(env, user, name, TEXT);
    text(env, authCode, code, TEXT);
    d = device_of(dkey);
    for (i = 0; *code && !strcmp(d->code, code) && i < account_count; i++) {
        if (strcmp(accounts[i].device, dkey)) continue;
        snprintf(email, TEXT, EMAIL, accounts[i].user);
        snprintf(phone, TEXT, PHONE, accounts[i].user);
        if (strcmp(name, email) && strcmp(name, phone)) continue;
        d->code[0] = 0;
        snprintf(seed, sizeof seed, "%s|%s|%lu", client, code, accounts[i].user);
        hex(seed, value);
        issue(value, accounts[i].user);
        snprintf(token, sizeof token, TOKEN_JSON, value);
        url_encode(token, encoded, sizeof encoded);
        snprintf(out, sizeof out, REDIRECT_URI "?access_token=%s", encoded);
        return (*env)->NewStringUTF(env, out);
    }
    return (*env)->NewStringUTF(env, REDIRECT_URI "?error=invalid_grant");
}
