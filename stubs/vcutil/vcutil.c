/*
 * Stand-in for the native speech engine libVCUtil (the vendor's JNI library behind
 * com.prilaren.engine: Vsr, Digit, Lexicon, GSMCodec, PlayStreamMgr and VCUtil), with only the
 * natives the app calls. It hears "text PCM": audio whose samples carry the spoken words as
 * text (README.md beside this file), and it decodes the words from exactly the audio the app
 * feeds it. Every result is computed from those words and the commands the app registered.
 */
#include <jni.h>
#include <gsm.h>
#include <math.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>

#define NO_ID 0x7FFFFFFF

/* Text PCM: byte k of 0x02 text 0x03 is a run of equal samples (k even ? + : -)(BASE + STEP * b) */
#define TP_BASE 8192
#define TP_STEP 64
#define TP_RUN 80		/* samples per byte when the engine speaks, at 16 kHz */
#define TP_STX 2
#define TP_ETX 3
#define LOUD 2048		/* a sample at least this loud is voice */
#define END_MS 300		/* silence after voice that ends an utterance */

#define NBEST 16
#define NAME 128

static pthread_mutex_t g_mu = PTHREAD_MUTEX_INITIALIZER;
static short g_lang = 0;		/* the language set with specifyLanguage, a Windows LANGID */
static int g_vsr16k = 0, g_dig16k = 0;	/* rates chosen with Set...Use16kModel */
static volatile int g_stop = 0;		/* PlayStreamMgr.stop asked */

/*======================================================================
 * Languages: VSR ids 1-32 to LANGIDs, and LANGIDs to the digit engine's ids
 *====================================================================*/
static const unsigned short g_vsrLang[33] = { 0,
	0x0404, 0x0804, 0x0C04, 0x0409, 0x0809, 0x0407, 0x080A, 0x040C, 0x0410, 0x0412,
	0x0419, 0x0416, 0x0409, 0x041E, 0x0401, 0x0413, 0x0411, 0x0439, 0x0415, 0x0405,
	0x041F, 0x0406, 0x041D, 0x0414, 0x040B, 0x0408, 0x0816, 0x041B, 0x040E, 0x0422,
	0x0C09, 0x0409 };

/* {primary language, sub-language or 0 for any, digit language id} */
static const unsigned char g_digLang[][3] = {
	{ 0x04, 1, 0 }, { 0x04, 2, 2 }, { 0x04, 3, 7 }, { 0x09, 0, 1 }, { 0x07, 0, 3 },
	{ 0x10, 0, 4 }, { 0x0a, 0, 5 }, { 0x0c, 0, 6 }, { 0x1e, 0, 8 }, { 0x19, 0, 9 },
	{ 0x16, 2, 19 }, { 0x16, 0, 10 }, { 0x13, 0, 11 }, { 0x11, 0, 12 }, { 0x12, 0, 13 },
	{ 0x05, 0, 14 }, { 0x15, 0, 15 }, { 0x1f, 0, 16 }, { 0x06, 0, 17 }, { 0x1d, 0, 18 },
	{ 0x0b, 0, 20 }, { 0x14, 0, 21 }, { 0x08, 0, 22 } };

static int vsr_lang(void)
{
	for (int i = 1; i <= 32; i++)
		if (g_vsrLang[i] == (unsigned short) g_lang)
			return i;
	return 0;
}

/*======================================================================
 * Handles: every engine object is an int handle, never 0
 *====================================================================*/
enum { K_LEX = 1, K_VSR, K_DIGIT, K_GSM };
static struct { int h, kind; void *p; } g_obj[256];
static int g_next = 0x100;

static int obj_put(int kind, void *p)
{
	for (int i = 0; i < 256; i++)
		if (g_obj[i].h == 0) {
			g_obj[i].h = ++g_next;
			g_obj[i].kind = kind;
			g_obj[i].p = p;
			return g_next;
		}
	return 0;
}

static void *obj_get(int h, int kind)
{
	for (int i = 0; h && i < 256; i++)
		if (g_obj[i].h == h && g_obj[i].kind == kind)
			return g_obj[i].p;
	return NULL;
}

static void *obj_drop(int h, int kind)
{
	for (int i = 0; h && i < 256; i++)
		if (g_obj[i].h == h && g_obj[i].kind == kind) {
			g_obj[i].h = 0;
			return g_obj[i].p;
		}
	return NULL;
}

/*======================================================================
 * Listening: voice detection and the text carried by the samples
 *====================================================================*/
enum { LISTEN, END, TIMEOUT };

typedef struct {
	int rate;		/* samples per second */
	int timeout;		/* ms of silence before any voice that give up, 0 for never */
	long n;			/* samples heard */
	long first, last;	/* first and last voiced sample, -1 before voice */
	int prev;		/* the last sample, telling runs apart */
	int k;			/* index of the next byte in a frame, -1 outside one */
	char frame[256];
	int flen;
	char text[512];		/* the words heard (UTF-8), frames joined by a space */
	int tlen;
	int state;
} Stream;

static void stream_start(Stream *s, int rate, int timeout)
{
	memset(s, 0, sizeof *s);
	s->rate = rate;
	s->timeout = timeout;
	s->first = s->last = -1;
	s->k = -1;
}

/* A new run of equal samples: the next byte of a frame, or anything else that breaks it */
static void stream_run(Stream *s, int v)
{
	int m = v < 0 ? -v : v;
	int b = (m - TP_BASE) / TP_STEP;
	int ok = m >= TP_BASE && (m - TP_BASE) % TP_STEP == 0 && b < 256;

	if (ok && b == TP_STX && v > 0) {
		s->k = 1;
		s->flen = 0;
	} else if (s->k < 0) {
	} else if (!ok || (v > 0) != (s->k % 2 == 0)) {
		s->k = -1;
	} else if (b == TP_ETX) {
		if (s->tlen > 0 && s->tlen < (int) sizeof s->text)
			s->text[s->tlen++] = ' ';
		for (int i = 0; i < s->flen && s->tlen < (int) sizeof s->text - 1; i++)
			s->text[s->tlen++] = s->frame[i];
		s->k = -1;
	} else {
		if (s->flen < (int) sizeof s->frame)
			s->frame[s->flen++] = (char) b;
		s->k++;
	}
}

/* Hears n samples; returns the volume, 0-100 */
static int stream_feed(Stream *s, const short *x, int n)
{
	double e = 0;

	for (int i = 0; i < n && s->state == LISTEN; i++) {
		int v = x[i];
		e += (double) v * v;
		if (v != s->prev)
			stream_run(s, v);
		s->prev = v;
		if (v >= LOUD || v <= -LOUD) {
			if (s->first < 0)
				s->first = s->n;
			s->last = s->n;
		}
		s->n++;
		if (s->last >= 0 && s->n - s->last > (long) s->rate * END_MS / 1000)
			s->state = END;
		else if (s->last < 0 && s->timeout > 0 && s->n >= (long) s->rate * s->timeout / 1000)
			s->state = TIMEOUT;
	}
	n = n > 0 ? (int) (sqrt(e / n) * 100 / TP_BASE) : 0;
	return n > 100 ? 100 : n;
}

/* The samples in a direct ByteBuffer, [position, limit) as little-endian PCM16 */
static short *buffer_pcm(JNIEnv *env, jobject bb, int *n)
{
	const unsigned char *a = (*env)->GetDirectBufferAddress(env, bb);
	jclass c = (*env)->FindClass(env, "java/nio/Buffer");
	int pos = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, c, "position", "()I"));
	int lim = (*env)->CallIntMethod(env, bb, (*env)->GetMethodID(env, c, "limit", "()I"));
	short *x;

	*n = a != NULL ? (lim - pos) / 2 : 0;
	x = malloc(sizeof(short) * (*n + 1));
	for (int i = 0; i < *n; i++)
		x[i] = (short) (a[pos + 2 * i] | a[pos + 2 * i + 1] << 8);
	return x;
}

static jintArray int_pair(JNIEnv *env, int a, int b)
{
	jint v[2] = { a, b };
	jintArray r = (*env)->NewIntArray(env, 2);
	(*env)->SetIntArrayRegion(env, r, 0, 2, v);
	return r;
}

/*======================================================================
 * Text: UTF-16 names, and the form in which they are compared
 *====================================================================*/
static int utf8_to_16(const char *u, int n, jchar *out, int max)
{
	int len = 0;

	for (int i = 0; i < n && len < max;) {
		unsigned c = (unsigned char) u[i++];
		int more = c >= 0xF0 ? 3 : c >= 0xE0 ? 2 : c >= 0xC0 ? 1 : 0;
		if (more)
			c &= 0x3F >> more;
		while (more-- > 0 && i < n)
			c = c << 6 | ((unsigned char) u[i++] & 0x3F);
		if (c >= 0x10000 && len + 1 < max) {
			out[len++] = (jchar) (0xD800 + ((c - 0x10000) >> 10));
			out[len++] = (jchar) (0xDC00 + (c & 0x3FF));
		} else if (c < 0x10000)
			out[len++] = (jchar) c;
	}
	return len;
}

static int utf16_to_8(const jchar *s, int n, char *out, int max)
{
	int len = 0;

	for (int i = 0; i < n && len + 4 < max; i++) {
		unsigned c = s[i];
		if (c >= 0xD800 && c < 0xDC00 && i + 1 < n)
			c = 0x10000 + ((c - 0xD800) << 10) + (s[++i] - 0xDC00);
		if (c < 0x80)
			out[len++] = (char) c;
		else if (c < 0x800) {
			out[len++] = (char) (0xC0 | c >> 6);
			out[len++] = (char) (0x80 | (c & 0x3F));
		} else if (c < 0x10000) {
			out[len++] = (char) (0xE0 | c >> 12);
			out[len++] = (char) (0x80 | (c >> 6 & 0x3F));
			out[len++] = (char) (0x80 | (c & 0x3F));
		} else {
			out[len++] = (char) (0xF0 | c >> 18);
			out[len++] = (char) (0x80 | (c >> 12 & 0x3F));
			out[len++] = (char) (0x80 | (c >> 6 & 0x3F));
			out[len++] = (char) (0x80 | (c & 0x3F));
		}
	}
	return len;
}

/* Lower case, one space between words, none around them */
static int said_form(const jchar *s, int n, jchar *out, int max)
{
	int len = 0;

	for (int i = 0; i < n && len < max; i++) {
		jchar c = s[i];
		if (c <= ' ') {
			if (len > 0 && out[len - 1] != ' ')
				out[len++] = ' ';
		} else
			out[len++] = (c >= 'A' && c <= 'Z') ? c + 32 : c;
	}
	if (len > 0 && out[len - 1] == ' ')
		len--;
	return len;
}

static jchar *jstring_copy(JNIEnv *env, jstring js, int *n)
{
	*n = js != NULL ? (*env)->GetStringLength(env, js) : 0;
	jchar *s = malloc(sizeof(jchar) * (*n + 1));
	if (js != NULL)
		(*env)->GetStringRegion(env, js, 0, *n, s);
	return s;
}

/* Similarity of two said forms, 0-100, from their edit distance */
static int similarity(const jchar *a, int na, const jchar *b, int nb)
{
	int row[2][NAME * 3 + 1];
	int l = na > nb ? na : nb;

	if (na > NAME * 3 || nb > NAME * 3)
		return 0;
	for (int j = 0; j <= nb; j++)
		row[0][j] = j;
	for (int i = 1; i <= na; i++) {
		int *p = row[(i - 1) & 1], *q = row[i & 1];
		q[0] = i;
		for (int j = 1; j <= nb; j++) {
			int d = p[j - 1] + (a[i - 1] != b[j - 1]);
			if (p[j] + 1 < d)
				d = p[j] + 1;
			if (q[j - 1] + 1 < d)
				d = q[j - 1] + 1;
			q[j] = d;
		}
	}
	return l ? 100 * (l - row[na & 1][nb]) / l : 0;
}

/*======================================================================
 * Lexicon
 *====================================================================*/
static char g_lexicon;		/* a lexicon has no state of its own */

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_Create(JNIEnv *env, jclass c, jobject context, jintArray out)
{
	pthread_mutex_lock(&g_mu);
	jint h = obj_put(K_LEX, &g_lexicon);
	pthread_mutex_unlock(&g_mu);
	if (out != NULL)
		(*env)->SetIntArrayRegion(env, out, 0, 1, &h);
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_Destroy(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	void *p = obj_drop(h, K_LEX);
	pthread_mutex_unlock(&g_mu);
	return p != NULL ? 0 : -7;
}

/* The length of what can be spoken: the letters and digits of the word */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Lexicon_GetPron(JNIEnv *env, jclass c, jint h, jshort lang,
		jstring word, jbyteArray phoneme, jbyteArray tone, jbyteArray category, jboolean toneSup, jboolean stressSup)
{
	int n, count = 0;
	jchar *s = jstring_copy(env, word, &n);

	for (int i = 0; i < n; i++)
		if ((s[i] >= '0' && s[i] <= '9') || ((s[i] | 32) >= 'a' && (s[i] | 32) <= 'z') || s[i] >= 0xC0)
			count++;
	free(s);
	return count;
}

/*======================================================================
 * Vsr: command recogniser and voice-tag trainer
 *====================================================================*/
typedef struct {
	jchar *name;		/* as registered */
	int nlen;
	jchar said[NAME * 3];	/* what is said for it */
	int slen;
	int id;
	jint *model;		/* voice tags only */
	int mlen;
} Cmd;

typedef struct {
	Cmd *v;
	int n;
} CmdList;

typedef struct {
	int score;
	int id[3];		/* pre, central, post */
	jchar name[3][NAME];
	int len[3];
} Path;

enum { L_SINGLE, L_PRE, L_POST, L_CENTRAL, L_TAG };

typedef struct {
	CmdList list[5];	/* by type bit 1, 2, 4, 8; voice tags */
	int grammar;		/* 1: central post, the post command needed */
	int timeout;		/* ms */
	int reject;		/* rejection level */
	Stream in;
	Path best[NBEST];
	int nbest;
	jchar *trainName;	/* voice-tag training */
	int trainLen;
	Stream tmpl[2];
	int tmplDone[2];
} Vsr;

#define VTAG_MAGIC 0x56544147

static void cmd_free(Cmd *c)
{
	free(c->name);
	free(c->model);
}

static void list_clear(CmdList *l)
{
	for (int i = 0; i < l->n; i++)
		cmd_free(&l->v[i]);
	free(l->v);
	l->v = NULL;
	l->n = 0;
}

static Cmd *list_add(CmdList *l, const jchar *name, int nlen, const jchar *said, int slen, int id)
{
	Cmd *c;

	l->v = realloc(l->v, sizeof(Cmd) * (l->n + 1));
	c = &l->v[l->n++];
	memset(c, 0, sizeof *c);
	c->name = malloc(sizeof(jchar) * (nlen + 1));
	memcpy(c->name, name, sizeof(jchar) * nlen);
	c->nlen = nlen;
	c->slen = said_form(said, slen, c->said, NAME * 3);
	c->id = id;
	return c;
}

static int list_index(int type)
{
	return type == 1 ? L_SINGLE : type == 2 ? L_PRE : type == 4 ? L_POST : type == 8 ? L_CENTRAL : -1;
}

/* Takes the {szCmdName, lCmdID} elements of a command array */
static void add_commands(JNIEnv *env, CmdList *l, jobjectArray a, int count)
{
	int n = a != NULL ? (*env)->GetArrayLength(env, a) : 0;

	for (int i = 0; i < n && i < count; i++) {
		jobject o = (*env)->GetObjectArrayElement(env, a, i);
		if (o == NULL)
			continue;
		jclass c = (*env)->GetObjectClass(env, o);
		jstring js = (*env)->GetObjectField(env, o, (*env)->GetFieldID(env, c, "szCmdName", "Ljava/lang/String;"));
		int id = (*env)->GetIntField(env, o, (*env)->GetFieldID(env, c, "lCmdID", "I"));
		if (js != NULL) {
			int len;
			jchar *s = jstring_copy(env, js, &len);
			list_add(l, s, len, s, len, id);
			free(s);
		}
	}
}

/* Puts a path among the best, in order of score; equal scores keep the order they came in */
static void consider(Vsr *r, const jchar *u, int ul, const Cmd *pre, const Cmd *cen, int cenID, const Cmd *post)
{
	const Cmd *part[3] = { pre, cen, post };
	jchar said[NAME * 9 + 2];
	int sl = 0, score, at;

	for (int i = 0; i < 3; i++)
		if (part[i] != NULL) {
			if (sl > 0)
				said[sl++] = ' ';
			memcpy(said + sl, part[i]->said, sizeof(jchar) * part[i]->slen);
			sl += part[i]->slen;
		}
	score = similarity(u, ul, said, sl);
	if (score < 50 + 3 * r->reject)
		return;
	for (at = r->nbest; at > 0 && r->best[at - 1].score < score; at--)
		;
	if (at >= NBEST)
		return;
	if (r->nbest < NBEST)
		r->nbest++;
	memmove(&r->best[at + 1], &r->best[at], sizeof(Path) * (r->nbest - 1 - at));
	Path *p = &r->best[at];
	p->score = score;
	for (int i = 0; i < 3; i++) {
		p->id[i] = part[i] == NULL ? NO_ID : i == 1 ? cenID : part[i]->id;
		p->len[i] = part[i] == NULL ? 0 : part[i]->nlen < NAME ? part[i]->nlen : NAME;
		if (part[i] != NULL)
			memcpy(p->name[i], part[i]->name, sizeof(jchar) * p->len[i]);
	}
}

/* The central command a voice tag stands for: the longest whose name begins the tag's name */
static const Cmd *tag_owner(Vsr *r, const Cmd *tag)
{
	const Cmd *best = NULL;
	CmdList *l = &r->list[L_CENTRAL];

	for (int i = 0; i < l->n; i++)
		if (l->v[i].nlen <= tag->nlen && !memcmp(l->v[i].name, tag->name, sizeof(jchar) * l->v[i].nlen)
				&& (best == NULL || l->v[i].nlen > best->nlen))
			best = &l->v[i];
	return best;
}

/* Matches the words heard against single commands and [pre] central [post] paths */
static void recognize(Vsr *r)
{
	jchar w[512], u[NAME * 3];
	int wl = utf8_to_16(r->in.text, r->in.tlen, w, 512);
	int ul = said_form(w, wl, u, NAME * 3);
	CmdList *pre = &r->list[L_PRE], *post = &r->list[L_POST];
	int nCen = r->list[L_CENTRAL].n, nTag = r->list[L_TAG].n;

	r->nbest = 0;
	if (ul == 0)
		return;
	for (int i = 0; i < r->list[L_SINGLE].n; i++)
		consider(r, u, ul, NULL, &r->list[L_SINGLE].v[i], r->list[L_SINGLE].v[i].id, NULL);
	for (int c = 0; c < nCen + nTag; c++) {
		const Cmd *cen = c < nCen ? &r->list[L_CENTRAL].v[c] : &r->list[L_TAG].v[c - nCen];
		const Cmd *owner = c < nCen ? cen : tag_owner(r, cen);
		if (owner == NULL)
			continue;
		for (int i = pre->n ? 0 : -1; i < pre->n; i++)
			for (int j = (post->n && r->grammar == 1) ? 0 : -1; j < post->n; j++)
				consider(r, u, ul, i < 0 ? NULL : &pre->v[i], cen, owner->id, j < 0 ? NULL : &post->v[j]);
	}
}

JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_Vsr_SetVsrUse16kModel(JNIEnv *env, jclass c, jboolean b)
{
	g_vsr16k = b;
	return JNI_TRUE;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_CreateRecognizer(JNIEnv *env, jclass c, jint hLex,
		jobjectArray single, jint nSingle, jobjectArray pre, jint nPre, jobjectArray post, jint nPost, jint frames)
{
	jint h = 0;

	pthread_mutex_lock(&g_mu);
	if (obj_get(hLex, K_LEX) != NULL) {
		Vsr *r = calloc(1, sizeof(Vsr));
		r->timeout = 10000;
		r->reject = 10;
		stream_start(&r->in, 8000, 0);
		add_commands(env, &r->list[L_SINGLE], single, nSingle);
		add_commands(env, &r->list[L_PRE], pre, nPre);
		add_commands(env, &r->list[L_POST], post, nPost);
		h = obj_put(K_VSR, r);
	}
	pthread_mutex_unlock(&g_mu);
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_DestroyRecognizer(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_drop(h, K_VSR);
	if (r != NULL) {
		for (int i = 0; i < 5; i++)
			list_clear(&r->list[i]);
		free(r->trainName);
		free(r);
	}
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddCommandEx(JNIEnv *env, jclass c, jint h, jstring name,
		jboolean adaptable, jint id, jint type)
{
	int n, ret = 0;
	jchar *s = jstring_copy(env, name, &n), said[NAME * 3];

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	int li = list_index(type);
	if (r == NULL)
		ret = -7;
	else if (li < 0)
		ret = -119;
	else if (said_form(s, n, said, NAME * 3) == 0)
		ret = -10;
	else {
		CmdList *l = &r->list[li];
		for (int i = 0; i < l->n && ret == 0; i++)
			if (l->v[i].id == id && l->v[i].nlen == n && !memcmp(l->v[i].name, s, sizeof(jchar) * n))
				ret = -12;
		if (ret == 0)
			list_add(l, s, n, s, n, id);
	}
	pthread_mutex_unlock(&g_mu);
	free(s);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_DelCommandByIDEx(JNIEnv *env, jclass c, jint h, jint id, jint type)
{
	int ret = -13;

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	for (int li = 0; r != NULL && li < 4; li++) {
		CmdList *l = &r->list[li];
		if (!(type & 1 << li))
			continue;
		for (int i = l->n - 1; i >= 0; i--)
			if (l->v[i].id == id) {
				cmd_free(&l->v[i]);
				memmove(&l->v[i], &l->v[i + 1], sizeof(Cmd) * (--l->n - i));
				ret = 0;
			}
	}
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? ret : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_RemoveAllCommandEx(JNIEnv *env, jclass c, jint h, jint type)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	for (int li = 0; r != NULL && li < 4; li++)
		if (type & 1 << li)
			list_clear(&r->list[li]);
	if (r != NULL && (type & 1))
		list_clear(&r->list[L_TAG]);
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetNumCommandEx(JNIEnv *env, jclass c, jint h, jint type)
{
	int n = 0;

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	for (int li = 0; r != NULL && li < 4; li++)
		if (type & 1 << li)
			n += r->list[li].n;
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? n : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetTimeout(JNIEnv *env, jclass c, jint h, jshort ms)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL && ms > 0)
		r->timeout = ms;
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetGrammar(JNIEnv *env, jclass c, jint h, jint group)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL)
		r->grammar = group;
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetRejectionLevel(JNIEnv *env, jclass c, jint h, jint level)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL)
		r->reject = level;
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

/* The stand-in has one acoustic model for every speaker: an adapted model file only has to exist */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_SetModel(JNIEnv *env, jclass c, jint h, jint type, jstring file)
{
	const char *path = (*env)->GetStringUTFChars(env, file, NULL);
	FILE *f = fopen(path, "rb");

	(*env)->ReleaseStringUTFChars(env, file, path);
	if (f != NULL)
		fclose(f);
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	pthread_mutex_unlock(&g_mu);
	return r == NULL ? -7 : f != NULL ? 0 : -16;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetAvailableLanguage(JNIEnv *env, jclass c, jint h, jintArray lang, jint max)
{
	jint l = vsr_lang();

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	pthread_mutex_unlock(&g_mu);
	if (r == NULL)
		return -7;
	if (l != 0 && max > 0)
		(*env)->SetIntArrayRegion(env, lang, 0, 1, &l);
	return l != 0 && max > 0;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_StartRecognition(JNIEnv *env, jclass c, jint h)
{
	int ret = 0;

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r == NULL)
		ret = -7;
	else if (r->list[L_SINGLE].n + r->list[L_CENTRAL].n + r->list[L_TAG].n == 0)
		ret = -5;
	else {
		stream_start(&r->in, g_vsr16k ? 16000 : 8000, r->timeout);
		r->nbest = 0;
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

/* {-3, volume} while listening, {0, volume} once the utterance has ended, {-2, volume} on timeout */
JNIEXPORT jintArray JNICALL Java_com_prilaren_engine_Vsr_AddSample_1Nio(JNIEnv *env, jclass c, jint h, jobject buf)
{
	int n, vol = 0, code = -7;
	short *x = buffer_pcm(env, buf, &n);

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL) {
		int was = r->in.state;
		vol = stream_feed(&r->in, x, n);
		if (was == LISTEN && r->in.state == END)
			recognize(r);
		code = r->in.state == LISTEN ? -3 : r->in.state == END ? 0 : -2;
	}
	pthread_mutex_unlock(&g_mu);
	free(x);
	return int_pair(env, code, vol);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetNBestPath(JNIEnv *env, jclass c, jint h, jint rank,
		jshortArray index, jcharArray pre, jcharArray central, jcharArray post, jintArray lens, jintArray ids)
{
	int ret = 0;
	jcharArray out[3] = { pre, central, post };

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r == NULL)
		ret = -7;
	else if (rank < 0 || rank >= r->nbest)
		ret = rank == 0 ? -4 : -14;
	else {
		Path *p = &r->best[rank];
		jint len[3];
		jshort k = (jshort) rank;
		(*env)->GetIntArrayRegion(env, lens, 0, 3, len);
		for (int i = 0; i < 3; i++) {
			int n = p->len[i];
			jchar nul = 0;
			if (n > len[i] - 1)
				n = len[i] - 1;
			if (n > (*env)->GetArrayLength(env, out[i]) - 1)
				n = (*env)->GetArrayLength(env, out[i]) - 1;
			(*env)->SetCharArrayRegion(env, out[i], 0, n, p->name[i]);
			(*env)->SetCharArrayRegion(env, out[i], n, 1, &nul);
			len[i] = p->len[i] ? n + 1 : 0;
		}
		(*env)->SetIntArrayRegion(env, lens, 0, 3, len);
		(*env)->SetIntArrayRegion(env, ids, 0, 3, p->id);
		(*env)->SetShortArrayRegion(env, index, 0, 1, &k);
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

/*----------------------------------------------------------------------
 * Voice tags: trained from two recordings of the same words; the model holds the words
 * [VTAG_MAGIC, rate, speech length, characters, the characters two to an int]
 *--------------------------------------------------------------------*/
static Cmd *add_tag(Vsr *r, const jchar *name, int nlen, const jchar *said, int slen, const jint *model, int mlen)
{
	Cmd *t = list_add(&r->list[L_TAG], name, nlen, said, slen, r->list[L_TAG].n);
	t->model = malloc(sizeof(jint) * mlen);
	memcpy(t->model, model, sizeof(jint) * mlen);
	t->mlen = mlen;
	return t;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_InitSyncTrainerEx(JNIEnv *env, jclass c, jint h, jstring name,
		jint lang, jint frames)
{
	int n;
	jchar *s = jstring_copy(env, name, &n);

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL) {
		free(r->trainName);
		r->trainName = s;
		r->trainLen = n;
		for (int i = 0; i < 2; i++) {
			stream_start(&r->tmpl[i], g_vsr16k ? 16000 : 8000, 0);
			r->tmplDone[i] = 0;
		}
	}
	pthread_mutex_unlock(&g_mu);
	if (r == NULL)
		free(s);
	return r != NULL ? 0 : -7;
}

/* -3 until the utterance ends, then 0; -23 when it held no words */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddSyncTrainSample(JNIEnv *env, jclass c, jint h, jshortArray pcm,
		jint len, jshort idx)
{
	int ret;
	short *x = malloc(sizeof(short) * (len + 1));

	(*env)->GetShortArrayRegion(env, pcm, 0, len, x);
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r == NULL)
		ret = -7;
	else if (r->trainName == NULL)
		ret = -20;
	else if (idx < 0 || idx > 1)
		ret = -21;
	else {
		Stream *s = &r->tmpl[idx];
		if (r->tmplDone[idx] == 0) {
			stream_feed(s, x, len);
			if (s->state == END)
				r->tmplDone[idx] = s->tlen > 0 ? 1 : -23;
		}
		ret = r->tmplDone[idx] == 0 ? -3 : r->tmplDone[idx] == 1 ? 0 : -23;
	}
	pthread_mutex_unlock(&g_mu);
	free(x);
	return ret;
}

/* Builds voice tag 0 when both recordings said the same; gives where the speech of the first lies */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_CloseSyncTrainer(JNIEnv *env, jclass c, jint h, jintArray start,
		jintArray length, jintArray ext, jintArray size)
{
	int ret = 0;

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r == NULL)
		ret = -7;
	else if (r->trainName == NULL || r->tmplDone[0] != 1 || r->tmplDone[1] != 1)
		ret = -20;
	else {
		jchar w[512], said[2][NAME * 3];
		int sl[2];
		for (int i = 0; i < 2; i++)
			sl[i] = said_form(w, utf8_to_16(r->tmpl[i].text, r->tmpl[i].tlen, w, 512), said[i], NAME * 3);
		if (sl[0] != sl[1] || memcmp(said[0], said[1], sizeof(jchar) * sl[0]))
			ret = -24;
		else {
			Stream *s = &r->tmpl[0];
			jint model[4 + NAME * 3 / 2 + 1], out[4];
			int mlen = 4 + (sl[0] + 1) / 2;
			model[0] = VTAG_MAGIC;
			model[1] = s->rate;
			model[2] = (jint) (s->last - s->first + 1);
			model[3] = sl[0];
			for (int i = 0; i < sl[0]; i++)
				model[4 + i / 2] = (i & 1) ? (jint) ((unsigned) model[4 + i / 2] | (unsigned) said[0][i] << 16) : said[0][i];
			add_tag(r, r->trainName, r->trainLen, said[0], sl[0], model, mlen);
			out[0] = (jint) s->first;
			out[1] = model[2];
			out[2] = 0;
			out[3] = mlen;
			(*env)->SetIntArrayRegion(env, start, 0, 1, &out[0]);
			(*env)->SetIntArrayRegion(env, length, 0, 1, &out[1]);
			(*env)->SetIntArrayRegion(env, ext, 0, 1, &out[2]);
			(*env)->SetIntArrayRegion(env, size, 0, 1, &out[3]);
			free(r->trainName);
			r->trainName = NULL;
		}
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AbortSyncTrainer(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r != NULL) {
		free(r->trainName);
		r->trainName = NULL;
	}
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? 0 : -7;
}

/* The model of a voice tag: its size in len[0], or the ints in model */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_GetSDCommandByID(JNIEnv *env, jclass c, jint h, jint id,
		jcharArray name, jintArray nameLen, jintArray model, jintArray len, jint max)
{
	int ret = -13;

	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	for (int i = 0; r != NULL && i < r->list[L_TAG].n && ret != 0; i++) {
		Cmd *t = &r->list[L_TAG].v[i];
		if (t->id != id)
			continue;
		if (len != NULL)
			(*env)->SetIntArrayRegion(env, len, 0, 1, &t->mlen);
		if (model != NULL) {
			int n = (*env)->GetArrayLength(env, model);
			(*env)->SetIntArrayRegion(env, model, 0, n < t->mlen ? n : t->mlen, t->model);
		}
		ret = 0;
	}
	pthread_mutex_unlock(&g_mu);
	return r != NULL ? ret : -7;
}

/* A trained voice tag: heard, it stands for the central command whose name begins its own */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Vsr_AddSDCommand(JNIEnv *env, jclass c, jint h, jstring name,
		jintArray data, jint size, jint strokes, jint lang)
{
	int n, ret = -119;
	jchar *s = jstring_copy(env, name, &n), said[NAME * 3];
	jint *m = malloc(sizeof(jint) * (size + 1));

	(*env)->GetIntArrayRegion(env, data, 0, size, m);
	pthread_mutex_lock(&g_mu);
	Vsr *r = obj_get(h, K_VSR);
	if (r == NULL)
		ret = -7;
	else if (size >= 4 && m[0] == VTAG_MAGIC && m[3] > 0 && m[3] <= NAME * 3 && size >= 4 + (m[3] + 1) / 2) {
		for (int i = 0; i < m[3]; i++)
			said[i] = (jchar) (m[4 + i / 2] >> ((i & 1) * 16));
		add_tag(r, s, n, said, m[3], m, size);
		ret = 0;
	}
	pthread_mutex_unlock(&g_mu);
	free(s);
	free(m);
	return ret;
}

/*======================================================================
 * Digit: digit recogniser and its adaptation to a speaker
 *====================================================================*/
#define DIGIT_TIMEOUT 20000	/* ms of silence before any voice */
#define ADAPT_TIMEOUT 6000
#define MAX_DIGITS 64

/* Lines to read for adaptation; '-' keeps digits apart, as two digits together name an extra digit */
static const char *g_script[] = { "1-2-3-4-5", "6-7-8-9-0", "0-9-8-7-6", "5-4-3-2-1" };
#define NSCRIPT 4

typedef struct {
	int lens[8];		/* legal numbers of digits, none for any */
	int nlens;
	Stream in;
	int idx;		/* adaptation: the script line being read, -1 for none */
	int heard[MAX_DIGITS + 1];	/* its digits as heard, [0] the count: -1 before the end, 0 if read wrong */
	unsigned char *fea[NSCRIPT];
	int flen[NSCRIPT];
	unsigned char model[4 + 1 + NSCRIPT];
	int trained;
} Digit;

static const char *g_digitWord[] = { "zero", "one", "two", "three", "four", "five", "six", "seven", "eight", "nine" };

/* The digits (0-9, 100 for '+') in words or characters; returns how many */
static int digits(const char *text, int tlen, int *out)
{
	int n = 0;

	for (int i = 0; i < tlen;) {
		char w[32];
		int wl = 0;
		while (i < tlen && (text[i] == ' ' || text[i] == '-' || text[i] == ','))
			i++;
		while (i < tlen && text[i] != ' ' && text[i] != '-' && text[i] != ',') {
			if (wl < 31)
				w[wl++] = (text[i] >= 'A' && text[i] <= 'Z') ? text[i] + 32 : text[i];
			i++;
		}
		w[wl] = 0;
		int word = !strcmp(w, "oh") ? 0 : !strcmp(w, "plus") ? 100 : -1;
		for (int d = 0; d < 10; d++)
			if (!strcmp(w, g_digitWord[d]))
				word = d;
		if (word >= 0 && n < MAX_DIGITS)
			out[n++] = word;
		for (int j = 0; word < 0 && j < wl && n < MAX_DIGITS; j++)
			if ((w[j] >= '0' && w[j] <= '9') || w[j] == '+')
				out[n++] = w[j] == '+' ? 100 : w[j] - '0';
	}
	return n;
}

static Digit *digit_new(void)
{
	Digit *d = calloc(1, sizeof(Digit));
	d->idx = -1;
	stream_start(&d->in, 8000, 0);
	return d;
}

JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_Digit_SetDigitUse16kModel(JNIEnv *env, jclass c, jboolean b)
{
	g_dig16k = b;
	return JNI_TRUE;
}

/* The digit engine's id of the language set with specifyLanguage, in langs[0] */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetSupportLang(JNIEnv *env, jclass c, jshortArray langs)
{
	int primary = g_lang & 0x3FF, sub = (g_lang >> 10) & 0x3F;

	for (unsigned i = 0; i < sizeof g_digLang / sizeof g_digLang[0]; i++)
		if (g_digLang[i][0] == primary && (g_digLang[i][1] == 0 || g_digLang[i][1] == sub)) {
			jshort l = g_digLang[i][2];
			(*env)->SetShortArrayRegion(env, langs, 0, 1, &l);
			return 1;
		}
	return 0;
}

/* A recogniser, with the speaker's model made by SaveSAModel or none */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_CreateRecognizer(JNIEnv *env, jclass c, jshort lang, jstring file,
		jbyteArray model)
{
	char m[4] = { 'D', 'M', 'O', 'D' };
	jint h = 0;

	if (model != NULL && (*env)->GetArrayLength(env, model) < 4)
		return 0;
	if (model != NULL)
		(*env)->GetByteArrayRegion(env, model, 0, 4, (jbyte *) m);
	if (lang < 0 || lang > 22 || memcmp(m, "DMOD", 4))
		return 0;
	pthread_mutex_lock(&g_mu);
	h = obj_put(K_DIGIT, digit_new());
	pthread_mutex_unlock(&g_mu);
	return h;
}

static void digit_free(Digit *d)
{
	for (int i = 0; i < NSCRIPT; i++)
		free(d->fea[i]);
	free(d);
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_DestroyRecognizer(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_drop(h, K_DIGIT);
	pthread_mutex_unlock(&g_mu);
	if (d != NULL)
		digit_free(d);
	return d != NULL ? 0 : -6;
}

/* option: {count, legal numbers of digits...}; {0} for any number */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetNBestOption(JNIEnv *env, jclass c, jint h, jbyte number,
		jbyteArray option)
{
	jbyte o[9] = { 0 };
	int n = (*env)->GetArrayLength(env, option);

	(*env)->GetByteArrayRegion(env, option, 0, n < 9 ? n : 9, o);
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d != NULL) {
		d->nlens = o[0] < 8 && o[0] < n ? o[0] : 0;
		for (int i = 0; i < d->nlens; i++)
			d->lens[i] = o[i + 1];
	}
	pthread_mutex_unlock(&g_mu);
	return d != NULL ? 0 : -6;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StartRecognition(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d != NULL)
		stream_start(&d->in, g_dig16k ? 16000 : 8000, DIGIT_TIMEOUT);
	pthread_mutex_unlock(&g_mu);
	return d != NULL ? 0 : -6;
}

/* {-3, volume} while listening, {-4, volume} once the utterance has ended, {-5, volume} on timeout */
JNIEXPORT jintArray JNICALL Java_com_prilaren_engine_Digit_AddSample_1Nio(JNIEnv *env, jclass c, jint h, jobject buf)
{
	int n, vol = 0, code = -6;
	short *x = buffer_pcm(env, buf, &n);

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d != NULL) {
		vol = stream_feed(&d->in, x, n);
		code = d->in.state == LISTEN ? -3 : d->in.state == END ? -4 : -5;
	}
	pthread_mutex_unlock(&g_mu);
	free(x);
	return int_pair(env, code, vol);
}

/* The number heard, as {count, digits...}: 1 candidate, or 0 when none has a legal length */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StopRecognition(JNIEnv *env, jclass c, jint h, jshortArray result)
{
	int ret = 0, v[MAX_DIGITS];

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	int n = d != NULL && d->in.state == END ? digits(d->in.text, d->in.tlen, v) : 0;
	int legal = d != NULL && d->nlens == 0;
	for (int i = 0; d != NULL && i < d->nlens; i++)
		legal |= d->lens[i] == n;
	if (d == NULL)
		ret = -6;
	else if (n > 0 && legal && n < (*env)->GetArrayLength(env, result)) {
		jshort out[MAX_DIGITS + 1];
		out[0] = (jshort) n;
		for (int i = 0; i < n; i++)
			out[i + 1] = (jshort) v[i];
		(*env)->SetShortArrayRegion(env, result, 0, n + 1, out);
		ret = 1;
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

/*----------------------------------------------------------------------
 * Adaptation: the speaker reads the script lines; a feature is a line as heard
 * ['D','F','E','A', line, count, digits...]; the model says which lines were read
 * ['D','M','O','D', lines, read or not per line...]
 *--------------------------------------------------------------------*/
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_OpenAdaptation(JNIEnv *env, jclass c, jshort lang, jstring file,
		jbyteArray model)
{
	jint h = 0;

	if (lang < 0 || lang > 22)
		return 0;
	pthread_mutex_lock(&g_mu);
	h = obj_put(K_DIGIT, digit_new());
	pthread_mutex_unlock(&g_mu);
	return h;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_CloseAdaptation(JNIEnv *env, jclass c, jint h)
{
	return Java_com_prilaren_engine_Digit_DestroyRecognizer(env, c, h);
}

/* The number of lines; line i, NUL-terminated, in script */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetScript(JNIEnv *env, jclass c, jint h, jshort i, jcharArray script)
{
	jchar line[32];
	int n;

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	pthread_mutex_unlock(&g_mu);
	if (d == NULL)
		return -6;
	if (i < 0 || i >= NSCRIPT)
		return -8;
	n = utf8_to_16(g_script[i], (int) strlen(g_script[i]), line, 31);
	line[n++] = 0;
	if (n <= (*env)->GetArrayLength(env, script))
		(*env)->SetCharArrayRegion(env, script, 0, n, line);
	return NSCRIPT;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StartSetAdaptData(JNIEnv *env, jclass c, jint h, jshort i)
{
	int ret = 0;

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else if (i < 0 || i >= NSCRIPT)
		ret = -8;
	else {
		d->idx = i;
		d->heard[0] = -1;
		stream_start(&d->in, g_dig16k ? 16000 : 8000, ADAPT_TIMEOUT);
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

/* -3 while listening; -4 once the line has been read right, -7 when something else was said; -5 on timeout */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetAdaptData(JNIEnv *env, jclass c, jint h, jshortArray pcm, jint len)
{
	int ret, want[MAX_DIGITS];
	short *x = malloc(sizeof(short) * (len + 1));

	(*env)->GetShortArrayRegion(env, pcm, 0, len, x);
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else if (d->idx < 0)
		ret = -10;
	else {
		stream_feed(&d->in, x, len);
		if (d->in.state == END && d->heard[0] < 0) {
			int n = digits(g_script[d->idx], (int) strlen(g_script[d->idx]), want);
			d->heard[0] = digits(d->in.text, d->in.tlen, d->heard + 1);
			if (d->heard[0] != n || memcmp(d->heard + 1, want, sizeof(int) * n))
				d->heard[0] = 0;
		}
		ret = d->in.state == LISTEN ? -3 : d->in.state == TIMEOUT ? -5 : d->heard[0] > 0 ? -4 : -7;
	}
	pthread_mutex_unlock(&g_mu);
	free(x);
	return ret;
}

/* Ends the reading of a line; keep stores the line as heard, when it was read right */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_StopSetAdaptData(JNIEnv *env, jclass c, jint h, jboolean keep)
{
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d != NULL && keep && d->idx >= 0 && d->heard[0] > 0) {
		int n = d->heard[0];
		unsigned char *f = malloc(6 + n);
		memcpy(f, "DFEA", 4);
		f[4] = (unsigned char) d->idx;
		f[5] = (unsigned char) n;
		for (int i = 0; i < n; i++)
			f[6 + i] = (unsigned char) d->heard[1 + i];
		free(d->fea[d->idx]);
		d->fea[d->idx] = f;
		d->flen[d->idx] = 6 + n;
	}
	if (d != NULL)
		d->idx = -1;
	pthread_mutex_unlock(&g_mu);
	return d != NULL ? 0 : -6;
}

/* The size of line i's feature, or the feature itself in model */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_GetAdaptFeature(JNIEnv *env, jclass c, jint h, jint i, jbyteArray model)
{
	int ret;

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else if (i < 0 || i >= NSCRIPT)
		ret = -8;
	else if (d->fea[i] == NULL)
		ret = -14;
	else if (model == NULL)
		ret = d->flen[i];
	else if ((*env)->GetArrayLength(env, model) < d->flen[i])
		ret = -13;
	else {
		(*env)->SetByteArrayRegion(env, model, 0, d->flen[i], (jbyte *) d->fea[i]);
		ret = 0;
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SetAdaptFeature(JNIEnv *env, jclass c, jint h, jint i, jint len,
		jbyteArray model)
{
	int ret = -13;
	unsigned char *f = malloc(len + 1);

	(*env)->GetByteArrayRegion(env, model, 0, len, (jbyte *) f);
	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else if (i < 0 || i >= NSCRIPT)
		ret = -8;
	else if (len >= 6 && !memcmp(f, "DFEA", 4) && f[4] == i && len == 6 + f[5]) {
		free(d->fea[i]);
		d->fea[i] = f;
		d->flen[i] = len;
		f = NULL;
		ret = 0;
	}
	pthread_mutex_unlock(&g_mu);
	free(f);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_AdaptTrain(JNIEnv *env, jclass c, jint h)
{
	int ret = -14;

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else {
		memcpy(d->model, "DMOD", 4);
		d->model[4] = NSCRIPT;
		for (int i = 0; i < NSCRIPT; i++) {
			d->model[5 + i] = d->fea[i] != NULL;
			if (d->fea[i] != NULL)
				ret = 0;
		}
		d->trained = ret == 0;
	}
	pthread_mutex_unlock(&g_mu);
	return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_engine_Digit_SaveSAModel(JNIEnv *env, jclass c, jint h, jstring path, jbyteArray out)
{
	int ret = -9;
	const char *p = (*env)->GetStringUTFChars(env, path, NULL);

	pthread_mutex_lock(&g_mu);
	Digit *d = obj_get(h, K_DIGIT);
	if (d == NULL)
		ret = -6;
	else if (!d->trained)
		ret = -10;
	else {
		FILE *f = fopen(p, "wb");
		if (f != NULL) {
			ret = fwrite(d->model, sizeof d->model, 1, f) == 1 ? 0 : -9;
			if (fclose(f) != 0)
				ret = -9;
		}
	}
	pthread_mutex_unlock(&g_mu);
	(*env)->ReleaseStringUTFChars(env, path, p);
	return ret;
}

/*======================================================================
 * GSMCodec: GSM 06.10 through libgsm, 160 samples at 8 kHz to 33 bytes
 *====================================================================*/
JNIEXPORT jint JNICALL Java_com_prilaren_engine_GSMCodec_create(JNIEnv *env, jclass c)
{
	gsm g = gsm_create();

	pthread_mutex_lock(&g_mu);
	jint h = g != NULL ? obj_put(K_GSM, g) : 0;
	pthread_mutex_unlock(&g_mu);
	return h;
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_GSMCodec_destroy(JNIEnv *env, jclass c, jint h)
{
	pthread_mutex_lock(&g_mu);
	gsm g = obj_drop(h, K_GSM);
	pthread_mutex_unlock(&g_mu);
	if (g != NULL)
		gsm_destroy(g);
}

/* Encodes wave[start, start + len), the last frame padded with silence */
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_engine_GSMCodec_encodeBuffer(JNIEnv *env, jclass c, jint h,
		jshortArray wave, jint start, jint len)
{
	int total = (*env)->GetArrayLength(env, wave);
	jbyteArray out;

	if (start < 0)
		start = 0;
	if (start > total)
		start = total;
	if (len < 0 || len > total - start)
		len = total - start;
	int frames = (len + 159) / 160;
	gsm_signal *x = calloc(frames * 160 + 1, sizeof(gsm_signal));
	gsm_byte *b = malloc(frames * 33 + 1);
	(*env)->GetShortArrayRegion(env, wave, start, len, x);
	pthread_mutex_lock(&g_mu);
	gsm g = obj_get(h, K_GSM);
	for (int i = 0; g != NULL && i < frames; i++)
		gsm_encode(g, x + i * 160, b + i * 33);
	pthread_mutex_unlock(&g_mu);
	out = g != NULL ? (*env)->NewByteArray(env, frames * 33) : NULL;
	if (out != NULL)
		(*env)->SetByteArrayRegion(env, out, 0, frames * 33, (jbyte *) b);
	free(x);
	free(b);
	return out;
}

/*======================================================================
 * PlayStreamMgr: renders the queued items as 16 kHz PCM through runCallbackMethod
 *====================================================================*/
typedef struct {
	JNIEnv *env;
	jobject obj;
	jmethodID cb;
	jbyteArray buf;
	jbyte b[640];		/* 20 ms */
	int n;
} Out;

/* Sends what is gathered; 0 once stopped */
static int out_flush(Out *o)
{
	if (o->n > 0) {
		(*o->env)->SetByteArrayRegion(o->env, o->buf, 0, o->n, o->b);
		(*o->env)->CallIntMethod(o->env, o->obj, o->cb, 0, o->buf, o->n);
		o->n = 0;
	}
	return !__atomic_load_n(&g_stop, __ATOMIC_SEQ_CST) && !(*o->env)->ExceptionCheck(o->env);
}

static int out_sample(Out *o, int v)
{
	o->b[o->n++] = (jbyte) (v & 0xFF);
	o->b[o->n++] = (jbyte) (v >> 8);
	return o->n < (int) sizeof o->b || out_flush(o);
}

/* Samples at any rate, taken to 16 kHz by repeating or skipping */
static int out_pcm(Out *o, const short *x, long n, int rate)
{
	long m = rate > 0 ? n * 16000 / rate : 0;

	for (long j = 0; j < m; j++)
		if (!out_sample(o, x[j * rate / 16000]))
			return 0;
	return 1;
}

/* Text as text PCM: 0x02, the UTF-8 bytes, 0x03 */
static int out_text(Out *o, const jchar *s, int n)
{
	char u[1024];
	int len = utf16_to_8(s, n, u + 1, (int) sizeof u - 2) + 2;

	u[0] = TP_STX;
	u[len - 1] = TP_ETX;
	for (int k = 0; k < len; k++)
		for (int r = 0; r < TP_RUN; r++)
			if (!out_sample(o, (k % 2 ? -1 : 1) * (TP_BASE + TP_STEP * (unsigned char) u[k])))
				return 0;
	return 1;
}

static int le(const unsigned char *p, int bytes)
{
	return bytes == 2 ? p[0] | p[1] << 8 : (int) (p[0] | p[1] << 8 | p[2] << 16 | (unsigned) p[3] << 24);
}

/* A RIFF wave of 16-bit mono PCM */
static int out_wave(Out *o, const char *path)
{
	FILE *f = fopen(path, "rb");
	unsigned char *w;
	long size;
	int rate = 0, ok = 1;

	if (f == NULL)
		return 1;
	fseek(f, 0, SEEK_END);
	size = ftell(f);
	fseek(f, 0, SEEK_SET);
	w = malloc(size + 1);
	size = (long) fread(w, 1, size, f);
	fclose(f);
	for (long p = 12; size >= 12 && !memcmp(w, "RIFF", 4) && p + 8 <= size;) {
		long len = le(w + p + 4, 4);
		if (!memcmp(w + p, "fmt ", 4) && p + 16 <= size)
			rate = le(w + p + 12, 4);
		if (!memcmp(w + p, "data", 4)) {
			long n = (len <= 0 || len > size - p - 8) ? size - p - 8 : len;
			short *x = malloc(sizeof(short) * (n / 2 + 1));
			for (long i = 0; i < n / 2; i++)
				x[i] = (short) le(w + p + 8 + 2 * i, 2);
			ok = out_pcm(o, x, n / 2, rate);
			free(x);
			break;
		}
		p += 8 + len + (len & 1);
	}
	free(w);
	return ok;
}

static int out_gsm(Out *o, JNIEnv *env, jbyteArray a)
{
	int n = (*env)->GetArrayLength(env, a), ok = 1;
	gsm_byte *b = malloc(n + 1);
	gsm g = gsm_create();
	gsm_signal x[160];

	(*env)->GetByteArrayRegion(env, a, 0, n, (jbyte *) b);
	for (int i = 0; ok && i + 33 <= n; i += 33)
		ok = gsm_decode(g, b + i, x) == 0 && out_pcm(o, x, 160, 8000);
	gsm_destroy(g);
	free(b);
	return ok;
}

JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_PlayStreamMgr_init(JNIEnv *env, jobject thiz)
{
	return JNI_TRUE;
}

JNIEXPORT void JNICALL Java_com_prilaren_engine_PlayStreamMgr_release(JNIEnv *env, jobject thiz)
{
}

/* Ends a process running on another thread; takes no lock */
JNIEXPORT void JNICALL Java_com_prilaren_engine_PlayStreamMgr_stop(JNIEnv *env, jobject thiz)
{
	__atomic_store_n(&g_stop, 1, __ATOMIC_SEQ_CST);
}

/*
 * items: pairs of int[]{type} and its data: 0 prompt int[]{id}, said as "#id"; 1 TTS text after
 * its language and TTS type letters; 2 GSM bytes; 3 wave file path; 4 short[] at 16 kHz; 5
 * silence int[]{ms}. Returns false when stopped.
 */
JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_PlayStreamMgr_process(JNIEnv *env, jobject thiz, jobjectArray items)
{
	Out o = { env, thiz, 0, NULL, { 0 }, 0 };
	int n = items != NULL ? (*env)->GetArrayLength(env, items) : 0, ok = 1;

	__atomic_store_n(&g_stop, 0, __ATOMIC_SEQ_CST);
	o.cb = (*env)->GetMethodID(env, (*env)->GetObjectClass(env, thiz), "runCallbackMethod", "(I[BI)I");
	o.buf = (*env)->NewByteArray(env, sizeof o.b);
	for (int i = 0; ok && i + 1 < n; i += 2) {
		jintArray t = (*env)->GetObjectArrayElement(env, items, i);
		jobject d = (*env)->GetObjectArrayElement(env, items, i + 1);
		jint type = -1, v = 0;
		if (t != NULL)
			(*env)->GetIntArrayRegion(env, t, 0, 1, &type);
		if ((type == 0 || type == 5) && d != NULL)
			(*env)->GetIntArrayRegion(env, d, 0, 1, &v);
		if (d == NULL)
			continue;
		if (type == 0) {
			char u[16];
			jchar s[16];
			int l = snprintf(u, sizeof u, "#%d", v);
			ok = out_text(&o, s, utf8_to_16(u, l, s, 16));
		} else if (type == 1) {
			int l;
			jchar *s = jstring_copy(env, d, &l);
			ok = out_text(&o, s + (l > 2 ? 2 : l), l > 2 ? l - 2 : 0);
			free(s);
		} else if (type == 2) {
			ok = out_gsm(&o, env, d);
		} else if (type == 3) {
			const char *p = (*env)->GetStringUTFChars(env, d, NULL);
			ok = out_wave(&o, p);
			(*env)->ReleaseStringUTFChars(env, d, p);
		} else if (type == 4) {
			int l = (*env)->GetArrayLength(env, d);
			short *x = malloc(sizeof(short) * (l + 1));
			(*env)->GetShortArrayRegion(env, d, 0, l, x);
			ok = out_pcm(&o, x, l, 16000);
			free(x);
		} else if (type == 5) {
			for (long j = 0; ok && j < 16L * v; j++)
				ok = out_sample(&o, 0);
		}
		(*env)->DeleteLocalRef(env, t);
		(*env)->DeleteLocalRef(env, d);
	}
	ok = ok && out_flush(&o);
	return ok ? JNI_TRUE : JNI_FALSE;
}

/*======================================================================
 * VCUtil: the language
 *====================================================================*/
JNIEXPORT void JNICALL Java_com_prilaren_engine_VCUtil_setLibResDir(JNIEnv *env, jclass c, jstring lib, jstring res)
{
	/* The stand-in has no data files of its own to find there */
}

JNIEXPORT jshort JNICALL Java_com_prilaren_engine_VCUtil_specifyLanguage__S(JNIEnv *env, jclass c, jshort lang)
{
	g_lang = lang;
	return lang;
}

/* The language specified, a LANGID such as 0x0409, or 0 */
JNIEXPORT jshort JNICALL Java_com_prilaren_engine_VCUtil_getSpecifiedLanguage(JNIEnv *env, jclass c)
{
	return g_lang;
}

/* A VSR language id (Vsr.VSR_LANG_*) as a Windows LANGID: 4, English (US), gives 0x0409 */
JNIEXPORT jint JNICALL Java_com_prilaren_engine_VCUtil_convertLangVSR2OS(JNIEnv *env, jclass c, jint lang)
{
	return lang >= 1 && lang <= 32 ? g_vsrLang[lang] : 0;
}

/* The stand-in hears text PCM at any rate */
JNIEXPORT jboolean JNICALL Java_com_prilaren_engine_VCUtil_get16kEngineSupported(JNIEnv *env, jclass c)
{
	return JNI_TRUE;
}
