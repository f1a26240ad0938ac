/*
 * Stand-in for libbridge_keyboard_core.so, the native keyboard engine behind BridgeKeyboardCore,
 * which is not part of this project. It implements every native method that BridgeKeyboardCore
 * declares in a few plain lines over a small built-in vocabulary (the words of an English-Russian
 * table plus the user's learned words, less the hidden ones) and plain key grids, so that the Java
 * side runs end to end. The Maven build compiles it into target/libbridge_keyboard_core.so.
 *
 * Formats:
 *  - Packed results (suggestCorrectionPacked*, predictNextWordPacked, scorePrefixCandidates) join
 *    their items with '|', best first; scorePrefixCandidates gives each item as word:score and
 *    reads its candidates separated by spaces, commas or '|'.
 *  - Key lists: {"keys":[{"label":"q","left":0.0,"top":0.0,"right":32.0,"bottom":60.0,"row":0},..]}
 *    (layout "ru..." is ЙЦУКЕН, any other is QWERTY; page "symbols" has pages 0 and 1); the full
 *    scene adds colours and marks the keys of row cursorKeyGroup with "cursor":true.
 *  - writeSceneToBuffer writes per key 4 floats (left, top, right, bottom) and an int ARGB colour,
 *    20 bytes, in the machine's byte order (ByteOrder.nativeOrder()), taking the key geometry kept
 *    by the last hitTestKey (keys past it get empty rectangles).
 *  - The user dictionary is user_dict.txt inside the given folder (or the given file), UTF-8, a
 *    line a word: "+word" learned, "-word" hidden.
 * All state (dictionary, kept key geometry, fsm) lives here and is shared by every caller.
 */
#include <jni.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/stat.h>
#include <uchar.h>

#define FN(type, name) JNIEXPORT type JNICALL Java_ru_zalvatra_bridge_keyboard_BridgeKeyboardCore_##name
#define SEP '|'
#define REC 20

typedef struct { jchar *c; int n; } Str;       /* UTF-16 text */
typedef struct { Str *v; int n; } List;        /* words */
typedef struct { jchar *c; int n, cap; } Buf;  /* output being built */
typedef struct { jchar label; float l, t, r, b; int row; } Key;

static const char16_t *const table[][2] = {
    {u"hello", u"привет"}, {u"world", u"мир"}, {u"yes", u"да"}, {u"no", u"нет"},
    {u"thanks", u"спасибо"}, {u"please", u"пожалуйста"}, {u"good", u"хорошо"}, {u"bad", u"плохо"},
    {u"day", u"день"}, {u"night", u"ночь"}, {u"friend", u"друг"}, {u"home", u"дом"},
    {u"love", u"любовь"}, {u"cat", u"кот"}, {u"dog", u"собака"}, {u"water", u"вода"},
    {u"keyboard", u"клавиатура"}, {u"word", u"слово"}, {u"today", u"сегодня"}, {u"how", u"как"},
    {u"what", u"что"}, {u"you", u"ты"}, {u"and", u"и"}, {u"things", u"дела"},
};
#define PAIRS ((int) (sizeof table / sizeof table[0]))

static const char16_t *const EN[] = {u"qwertyuiop", u"asdfghjkl", u"zxcvbnm", 0};
static const char16_t *const RU[] = {u"йцукенгшщзхъ", u"фывапролджэ", u"ячсмитьбю", 0};
static const char16_t *const SYM[2][4] = {
    {u"1234567890", u"@#$%&-+()/", u"*\"':;!?,.", 0},
    {u"~`|^_=\\<>", u"{}[]€£¥§°", u"©®™•…¿¡", 0},
};

static const struct { const char *name, *bg, *key, *text, *accent; } themes[] = {
    {"GboardDark", "#202124", "#3C4043", "#E8EAED", "#8AB4F8"},
    {"Beige", "#EFE6D8", "#FBF6EE", "#3E3025", "#B5895A"},
    {"DarkOled", "#000000", "#121212", "#FFFFFF", "#BB86FC"},
    {"Light", "#ECEFF1", "#FFFFFF", "#202124", "#1A73E8"},
    {"Matrix", "#000000", "#0A3D1C", "#1ED760", "#8CE6A8"},
};
#define THEMES ((int) (sizeof themes / sizeof themes[0]))

static List learned, hidden;
static char dictPath[4096];
static Key kept[64];
static int keptN;
static int autoSpaceOn = 1, spacePending;
static Str composing;

/* ---- text helpers ---- */

static int ulen(const char16_t *s) { int n = 0; while (s[n]) n++; return n; }
static Str lit(const char16_t *s) { return (Str) {(jchar *) s, ulen(s)}; }

static Str dup(const jchar *c, int n) {
    Str s = {malloc((n + 1) * sizeof(jchar)), n};
    if (n) memcpy(s.c, c, n * sizeof(jchar));
    return s;
}

static Str get(JNIEnv *env, jstring js) {
    if (!js) return dup(NULL, 0);
    const jchar *c = (*env)->GetStringChars(env, js, NULL);
    Str s = dup(c, (*env)->GetStringLength(env, js));
    (*env)->ReleaseStringChars(env, js, c);
    return s;
}

static jchar low(jchar ch) {
    if ((ch >= 'A' && ch <= 'Z') || (ch >= 0x410 && ch <= 0x42F)) return ch + 32;
    return ch == 0x401 ? 0x451 : ch;
}
static int isletter(jchar ch) {
    ch = low(ch);
    return (ch >= 'a' && ch <= 'z') || (ch >= 0x430 && ch <= 0x45F);
}
static int ismark(jchar ch) { return ch && ch < 128 && strchr(",.!?:;", ch); }
static int isdig(jchar ch) { return ch >= '0' && ch <= '9'; }

/* Length of the case-insensitive common prefix. */
static int common(Str a, Str b) {
    int i = 0;
    while (i < a.n && i < b.n && low(a.c[i]) == low(b.c[i])) i++;
    return i;
}
static int same(Str a, Str b) { return a.n == b.n && common(a, b) == a.n; }

static void put(Buf *b, const jchar *c, int n) {
    if (b->n + n + 1 > b->cap) {
        b->cap = (b->n + n + 1) * 2;
        b->c = realloc(b->c, b->cap * sizeof(jchar));
    }
    if (n) memcpy(b->c + b->n, c, n * sizeof(jchar));
    b->n += n;
}
static void put1(Buf *b, jchar ch) { put(b, &ch, 1); }

static void putf(Buf *b, const char *fmt, ...) {
    char s[256];
    va_list ap;
    va_start(ap, fmt);
    vsnprintf(s, sizeof s, fmt, ap);
    va_end(ap);
    for (char *p = s; *p; p++) put1(b, (unsigned char) *p);
}

/* A JSON string: quoted, with quotes, backslashes and control characters escaped. */
static void putj(Buf *b, Str s) {
    put1(b, '"');
    for (int i = 0; i < s.n; i++) {
        jchar ch = s.c[i];
        if (ch == '"' || ch == '\\') { put1(b, '\\'); put1(b, ch); }
        else if (ch < 0x20) putf(b, "\\u%04x", ch);
        else put1(b, ch);
    }
    put1(b, '"');
}

static jstring done(JNIEnv *env, Buf *b) {
    jstring r = (*env)->NewString(env, b->c ? b->c : (jchar *) u"", b->n);
    free(b->c);
    return r;
}

/* ---- user dictionary and vocabulary ---- */

static int find(List *l, Str w) {
    for (int i = 0; i < l->n; i++) if (same(l->v[i], w)) return i;
    return -1;
}
static void add(List *l, Str w) {
    if (!w.n || find(l, w) >= 0) return;
    l->v = realloc(l->v, (l->n + 1) * sizeof(Str));
    l->v[l->n++] = dup(w.c, w.n);
}
static void drop(List *l, Str w) {
    int i = find(l, w);
    if (i < 0) return;
    free(l->v[i].c);
    memmove(l->v + i, l->v + i + 1, (--l->n - i) * sizeof(Str));
}
static void empty(List *l) {
    while (l->n) free(l->v[--l->n].c);
}

static void put8(FILE *f, jchar c) {
    if (c < 0x80) fputc(c, f);
    else if (c < 0x800) { fputc(0xC0 | c >> 6, f); fputc(0x80 | (c & 63), f); }
    else { fputc(0xE0 | c >> 12, f); fputc(0x80 | (c >> 6 & 63), f); fputc(0x80 | (c & 63), f); }
}

/* Writes both lists to the store; before initUserDict, changes stay in memory. */
static void save(void) {
    FILE *f = *dictPath ? fopen(dictPath, "w") : NULL;
    if (!f) return;
    List *lists[] = {&learned, &hidden};
    for (int k = 0; k < 2; k++)
        for (int i = 0; i < lists[k]->n; i++) {
            fputc(k ? '-' : '+', f);
            for (int j = 0; j < lists[k]->v[i].n; j++) put8(f, lists[k]->v[i].c[j]);
            fputc('\n', f);
        }
    fclose(f);
}

static void load(void) {
    FILE *f = fopen(dictPath, "r");
    if (!f) return;
    jchar line[256];
    int n = 0, ch;
    while ((ch = fgetc(f)) != EOF) {
        if (ch == '\n') {
            Str w = {line + 1, n - 1};
            if (n > 1 && (line[0] == '+' || line[0] == '-')) add(line[0] == '+' ? &learned : &hidden, w);
            n = 0;
            continue;
        }
        if (ch >= 0xE0) ch = (ch & 15) << 12 | (fgetc(f) & 63) << 6 | (fgetc(f) & 63);
        else if (ch >= 0xC0) ch = (ch & 31) << 6 | (fgetc(f) & 63);
        if (n < 256) line[n++] = ch;
    }
    fclose(f);
}

/* Learned words first, then the table's, less the hidden ones; the caller frees the array. */
static Str *vocab(int *n) {
    Str *v = malloc((learned.n + 2 * PAIRS) * sizeof(Str));
    *n = 0;
    for (int i = 0; i < learned.n; i++)
        if (find(&hidden, learned.v[i]) < 0) v[(*n)++] = learned.v[i];
    for (int i = 0; i < 2 * PAIRS; i++) {
        Str w = lit(table[i / 2][i % 2]);
        if (find(&hidden, w) < 0 && find(&learned, w) < 0) v[(*n)++] = w;
    }
    return v;
}

static int dist(Str a, Str b) {
    int d[65];
    if (a.n > 64 || b.n > 64) return 99;
    for (int j = 0; j <= b.n; j++) d[j] = j;
    for (int i = 1; i <= a.n; i++) {
        int diag = d[0];
        d[0] = i;
        for (int j = 1; j <= b.n; j++) {
            int best = diag + (low(a.c[i - 1]) != low(b.c[j - 1]));
            if (d[j] + 1 < best) best = d[j] + 1;
            if (d[j - 1] + 1 < best) best = d[j - 1] + 1;
            diag = d[j];
            d[j] = best;
        }
    }
    return d[b.n];
}

/* Appends up to k vocabulary words within maxd edits of w, nearest first; returns how many. */
static int nearest(Buf *b, Str w, int maxd, int k) {
    int n, found = 0;
    Str *v = vocab(&n);
    int *d = malloc((n + 1) * sizeof(int));
    for (int i = 0; i < n; i++) d[i] = dist(w, v[i]);
    for (int m = 0; m <= maxd && found < k; m++)
        for (int i = 0; i < n && found < k; i++)
            if (d[i] == m) {
                if (found++) put1(b, SEP);
                put(b, v[i].c, v[i].n);
            }
    free(d);
    free(v);
    return found;
}

static jstring correct(JNIEnv *env, jstring word, int k) {
    Str w = get(env, word);
    Buf b = {0};
    if (!nearest(&b, w, 2, k)) put(&b, w.c, w.n);
    free(w.c);
    return done(env, &b);
}

static jstring predict(JNIEnv *env, jstring text, int k) {
    Str t = get(env, text);
    int s = t.n, n, found = 0;
    while (s > 0 && isletter(t.c[s - 1])) s--;
    Str last = {t.c + s, t.n - s};
    Str *v = vocab(&n);
    Buf b = {0};
    for (int i = 0; i < n && found < k && last.n; i++)
        if (v[i].n > last.n && common(v[i], last) == last.n) {
            if (found++) put1(&b, SEP);
            put(&b, v[i].c, v[i].n);
        }
    free(v);
    free(t.c);
    return done(env, &b);
}

/* Word by word through the table, from column 0 (English) or 1 (Russian); -1 passes all. */
static jstring translate(JNIEnv *env, jstring text, int from) {
    Str t = get(env, text);
    Buf b = {0};
    for (int i = 0; i < t.n;) {
        if (!isletter(t.c[i])) { put1(&b, t.c[i++]); continue; }
        Str w = {t.c + i, 0};
        while (i < t.n && isletter(t.c[i])) { i++; w.n++; }
        for (int k = 0; from >= 0 && k < PAIRS; k++)
            if (same(w, lit(table[k][from]))) { w = lit(table[k][1 - from]); break; }
        put(&b, w.c, w.n);
    }
    free(t.c);
    return done(env, &b);
}

/* ---- keys ---- */

static int grid(const char16_t *const *rows, int w, int h, Key *k) {
    int nrows = 0, n = 0;
    while (rows[nrows]) nrows++;
    for (int r = 0; r < nrows; r++) {
        int len = ulen(rows[r]);
        for (int i = 0; i < len; i++)
            k[n++] = (Key) {rows[r][i], (float) w * i / len, (float) h * r / nrows,
                            (float) w * (i + 1) / len, (float) h * (r + 1) / nrows, r};
    }
    return n;
}

static const char16_t *const *layoutRows(JNIEnv *env, jstring layout) {
    Str s = get(env, layout);
    int ru = common(s, lit(u"ru")) == 2;
    free(s.c);
    return ru ? RU : EN;
}

static int under(const Key *k, int n, float x, float y) {
    for (int i = 0; i < n; i++)
        if (x >= k[i].l && x < k[i].r && y >= k[i].t && y < k[i].b) return i;
    return -1;
}

static void putKeys(Buf *b, const Key *k, int n, int cursorRow) {
    putf(b, "\"keys\":[");
    for (int i = 0; i < n; i++) {
        putf(b, i ? ",{\"label\":" : "{\"label\":");
        putj(b, (Str) {(jchar *) &k[i].label, 1});
        putf(b, ",\"left\":%.1f,\"top\":%.1f,\"right\":%.1f,\"bottom\":%.1f,\"row\":%d",
             k[i].l, k[i].t, k[i].r, k[i].b, k[i].row);
        if (cursorRow >= 0) putf(b, ",\"cursor\":%s", k[i].row == cursorRow ? "true" : "false");
        put1(b, '}');
    }
    putf(b, "]}");
}

static int theme(JNIEnv *env, jstring name, int dark) {
    const char *s = name ? (*env)->GetStringUTFChars(env, name, NULL) : NULL;
    int t = dark ? 0 : 3;
    for (int i = 0; s && i < THEMES; i++) if (!strcmp(s, themes[i].name)) t = i;
    if (s) (*env)->ReleaseStringUTFChars(env, name, s);
    return t;
}

/* ---- JNI ---- */

FN(jstring, getVersion)(JNIEnv *env, jclass c) { return (*env)->NewStringUTF(env, "1.0-stand-in"); }

FN(jstring, suggestCorrection)(JNIEnv *env, jclass c, jstring w) { return correct(env, w, 1); }
FN(jstring, suggestCorrectionPacked)(JNIEnv *env, jclass c, jstring w) { return correct(env, w, 3); }
FN(jstring, suggestCorrectionPackedWithCoords)(JNIEnv *env, jclass c, jstring w, jstring pts) {
    return correct(env, w, 3);
}
FN(jstring, predictNextWord)(JNIEnv *env, jclass c, jstring t) { return predict(env, t, 1); }
FN(jstring, predictNextWordPacked)(JNIEnv *env, jclass c, jstring t) { return predict(env, t, 3); }

FN(jstring, applySmartRuPunct)(JNIEnv *env, jclass c, jstring text) {
    Str t = get(env, text);
    Buf b = {0};
    for (int i = 0; i < t.n; i++) {
        if (!ismark(t.c[i])) { put1(&b, t.c[i]); continue; }
        while (b.n && b.c[b.n - 1] == ' ') b.n--;
        put1(&b, t.c[i]);
        int j = i + 1;
        while (j < t.n && t.c[j] == ' ') j++;
        /* one space after, unless the text ends, a mark follows, or it sits inside a number */
        int inNumber = j == i + 1 && i > 0 && isdig(t.c[i - 1]) && j < t.n && isdig(t.c[j]);
        if (j < t.n && !ismark(t.c[j]) && !inNumber) put1(&b, ' ');
        i = j - 1;
    }
    free(t.c);
    return done(env, &b);
}

FN(jstring, buildAiPayloadJson)(JNIEnv *env, jclass c, jstring prompt, jstring context,
                                jstring provider) {
    Str p = get(env, prompt), x = get(env, context), v = get(env, provider);
    Buf b = {0};
    putf(&b, "{\"provider\":");
    putj(&b, v);
    putf(&b, ",\"messages\":[{\"role\":\"system\",\"content\":");
    putj(&b, x);
    putf(&b, "},{\"role\":\"user\",\"content\":");
    putj(&b, p);
    putf(&b, "}]}");
    free(p.c), free(x.c), free(v.c);
    return done(env, &b);
}

FN(jstring, scorePrefixCandidates)(JNIEnv *env, jclass c, jstring prefix, jstring line) {
    Str p = get(env, prefix), l = get(env, line);
    Str *w = malloc((l.n / 2 + 1) * sizeof(Str));
    int *score = malloc((l.n / 2 + 1) * sizeof(int)), n = 0;
    for (int i = 0; i < l.n;) {
        int s = i;
        while (i < l.n && l.c[i] != ' ' && l.c[i] != ',' && l.c[i] != SEP) i++;
        if (i > s) {
            w[n] = (Str) {l.c + s, i - s};
            score[n] = common(w[n], p);
            for (int j = n++; j > 0 && score[j] > score[j - 1]; j--) {
                Str ts = w[j]; w[j] = w[j - 1]; w[j - 1] = ts;
                int tv = score[j]; score[j] = score[j - 1]; score[j - 1] = tv;
            }
        }
        i++;
    }
    Buf b = {0};
    for (int i = 0; i < n; i++) {
        if (i) put1(&b, SEP);
        put(&b, w[i].c, w[i].n);
        putf(&b, ":%d", score[i]);
    }
    free(w), free(score), free(p.c), free(l.c);
    return done(env, &b);
}

FN(jint, writeSceneToBuffer)(JNIEnv *env, jclass c, jobject buffer, jint offset, jint sceneSize,
                             jstring themeName, jint keyCount, jboolean dark, jboolean pressed0,
                             jboolean atlas) {
    char *p = (*env)->GetDirectBufferAddress(env, buffer);
    jlong need = (jlong) keyCount * REC;
    if (!p || offset < 0 || keyCount < 0 || need > sceneSize
        || offset + need > (*env)->GetDirectBufferCapacity(env, buffer)) return -1;
    int t = theme(env, themeName, dark);
    for (int i = 0; i < keyCount; i++) {
        Key k = i < keptN ? kept[i] : (Key) {0};
        float rect[4] = {k.l, k.t, k.r, k.b};
        int colour = 0xFF000000 | (int) strtol((i == 0 && pressed0 ? themes[t].accent : themes[t].key) + 1, NULL, 16);
        memcpy(p + offset + i * REC, rect, sizeof rect);
        memcpy(p + offset + i * REC + 16, &colour, 4);
    }
    return (jint) need;
}

FN(void, initUserDict)(JNIEnv *env, jclass c, jstring path) {
    const char *s = (*env)->GetStringUTFChars(env, path, NULL);
    struct stat st;
    int dir = stat(s, &st) == 0 && S_ISDIR(st.st_mode);
    snprintf(dictPath, sizeof dictPath, dir ? "%s/user_dict.txt" : "%s", s);
    (*env)->ReleaseStringUTFChars(env, path, s);
    empty(&learned);
    empty(&hidden);
    load();
}

FN(void, learnUserWord)(JNIEnv *env, jclass c, jstring word) {
    Str w = get(env, word);
    add(&learned, w);
    save();
    free(w.c);
}

FN(void, blacklistUserWord)(JNIEnv *env, jclass c, jstring word) {
    Str w = get(env, word);
    add(&hidden, w);
    drop(&learned, w);
    save();
    free(w.c);
}

FN(void, clearUserDict)(JNIEnv *env, jclass c) {
    empty(&learned);
    empty(&hidden);
    save();
}

FN(jstring, getUserDictStatsJson)(JNIEnv *env, jclass c) {
    Buf b = {0};
    putf(&b, "{\"learned\":%d,\"blacklisted\":%d}", learned.n, hidden.n);
    return done(env, &b);
}

FN(jstring, translateTextOffline)(JNIEnv *env, jclass c, jstring text, jboolean enToRu) {
    return translate(env, text, enToRu ? 0 : 1);
}

FN(jstring, translateTextToTarget)(JNIEnv *env, jclass c, jstring text, jstring target) {
    Str t = get(env, target);
    int from = same(t, lit(u"ru")) ? 0 : same(t, lit(u"en")) ? 1 : -1;
    free(t.c);
    return translate(env, text, from);
}

/* Reads every number of the JSON in order as x,y pairs, maps them onto the English grid, drops
 * repeated keys and returns the nearest vocabulary word to the keys passed. */
FN(jstring, decodeGlidePath)(JNIEnv *env, jclass c, jstring json, jint w, jint h,
                             jboolean smooth, jboolean fast) {
    Str s = get(env, json);
    Key keys[64];
    int nk = grid(EN, w, h, keys), half = 0;
    float xy[2];
    Buf path = {0}, b = {0};
    for (int i = 0; i < s.n;) {
        if (!isdig(s.c[i]) && !(s.c[i] == '-' && i + 1 < s.n && isdig(s.c[i + 1]))) { i++; continue; }
        char num[32];
        int m = 0;
        while (i < s.n && (isdig(s.c[i]) || s.c[i] == '.' || s.c[i] == '-') && m < 31) num[m++] = s.c[i++];
        num[m] = 0;
        xy[half++] = strtof(num, NULL);
        if (half < 2) continue;
        half = 0;
        int k = under(keys, nk, xy[0], xy[1]);
        if (k >= 0 && (!path.n || path.c[path.n - 1] != keys[k].label)) put1(&path, keys[k].label);
    }
    if (path.n) nearest(&b, (Str) {path.c, path.n}, 64, 1);
    free(path.c);
    free(s.c);
    return done(env, &b);
}

FN(jboolean, fsmConsumeRedundantSpace)(JNIEnv *env, jclass c, jstring commit) {
    Str t = get(env, commit);
    int redundant = spacePending && t.n && (t.c[0] == ' ' || ismark(t.c[0]));
    if (t.n) spacePending = 0;
    free(t.c);
    return redundant;
}

FN(jstring, fsmHandlePunctuation)(JNIEnv *env, jclass c, jstring mark, jstring before,
                                  jboolean autoSpace, jboolean smartPunct) {
    Str m = get(env, mark);
    Buf b = {0};
    put(&b, m.c, m.n);
    spacePending = autoSpace && autoSpaceOn;
    if (spacePending) put1(&b, ' ');
    free(m.c);
    return done(env, &b);
}

FN(void, fsmReset)(JNIEnv *env, jclass c) {
    autoSpaceOn = 1;
    spacePending = 0;
    composing.n = 0;
}

FN(void, fsmSetAutoSpace)(JNIEnv *env, jclass c, jboolean on) { autoSpaceOn = on; }

FN(void, fsmSyncComposing)(JNIEnv *env, jclass c, jstring word, jboolean committedFirst,
                           jboolean letterCaps) {
    free(composing.c);
    composing = get(env, word);
}

FN(jint, hitTestCachedKey)(JNIEnv *env, jclass c, jfloat x, jfloat y, jfloat thresh,
                           jstring previousKey) {
    Str p = get(env, previousKey);
    int stay = -1;
    for (int i = 0; i < keptN && p.n == 1 && stay < 0; i++)
        if (kept[i].label == p.c[0]) {
            float dx = x < kept[i].l ? kept[i].l - x : x > kept[i].r ? x - kept[i].r : 0;
            float dy = y < kept[i].t ? kept[i].t - y : y > kept[i].b ? y - kept[i].b : 0;
            if (dx * dx + dy * dy <= thresh * thresh) stay = i;
        }
    free(p.c);
    return stay >= 0 ? stay : under(kept, keptN, x, y);
}

FN(jstring, hitTestKey)(JNIEnv *env, jclass c, jfloat x, jfloat y, jint w, jint h, jstring layout,
                        jint cursorColPosPx, jboolean isCompact, jboolean useExt) {
    keptN = grid(layoutRows(env, layout), w, h, kept);
    int k = under(kept, keptN, x, y);
    return (*env)->NewString(env, k < 0 ? (jchar *) u"" : &kept[k].label, k < 0 ? 0 : 1);
}

FN(jstring, getVulkanLayoutJson)(JNIEnv *env, jclass c, jint w, jint h, jstring layout) {
    Key k[64];
    Buf b = {0};
    put1(&b, '{');
    putKeys(&b, k, grid(layoutRows(env, layout), w, h, k), -1);
    return done(env, &b);
}

FN(jstring, getVulkanPageLayoutJson)(JNIEnv *env, jclass c, jint w, jint h, jstring pageId,
                                     jint pageNum) {
    Str id = get(env, pageId);
    int known = same(id, lit(u"symbols")) && pageNum >= 0 && pageNum < 2;
    Key k[64];
    Buf b = {0};
    put1(&b, '{');
    putKeys(&b, k, known ? grid(SYM[pageNum], w, h, k) : 0, -1);
    free(id.c);
    return done(env, &b);
}

FN(jstring, getVulkanFullSceneJson)(JNIEnv *env, jclass c, jint w, jint h, jstring layout,
                                    jint cursorKeyGroup, jboolean dark, jboolean isCompact,
                                    jboolean useExt) {
    int t = theme(env, NULL, dark);
    Key k[64];
    Buf b = {0};
    putf(&b, "{\"dark\":%s,\"background\":\"%s\",\"key\":\"%s\",\"text\":\"%s\",\"cursorKeyGroup\":%d,",
         dark ? "true" : "false", themes[t].bg, themes[t].key, themes[t].text, cursorKeyGroup);
    putKeys(&b, k, grid(layoutRows(env, layout), w, h, k), cursorKeyGroup);
    return done(env, &b);
}

FN(jstring, getHapticPulseJson)(JNIEnv *env, jclass c, jstring type) {
    static const struct { const char *type; int ms, amplitude; } pulses[] = {
        {"key", 10, 80}, {"delete", 18, 140}, {"space", 14, 110}, {"long_press", 40, 200}, {0, 8, 60},
    };
    const char *s = type ? (*env)->GetStringUTFChars(env, type, NULL) : "";
    int i = 0;
    while (pulses[i].type && strcmp(pulses[i].type, s)) i++;
    if (type) (*env)->ReleaseStringUTFChars(env, type, s);
    Buf b = {0};
    putf(&b, "{\"durationMs\":%d,\"amplitude\":%d}", pulses[i].ms, pulses[i].amplitude);
    return done(env, &b);
}

FN(jstring, getThemesJson)(JNIEnv *env, jclass c) {
    Buf b = {0};
    for (int i = 0; i < THEMES; i++)
        putf(&b, "%c{\"name\":\"%s\",\"background\":\"%s\",\"key\":\"%s\",\"text\":\"%s\",\"accent\":\"%s\"}",
             i ? ',' : '[', themes[i].name, themes[i].bg, themes[i].key, themes[i].text, themes[i].accent);
    putf(&b, "]");
    return done(env, &b);
}
