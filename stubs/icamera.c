/*
 * Stand-in for the camera vendor's native library libicamera.so, the 27 native methods of
 * com.zennora.icamera.ICameraOperation.
 * - The camera link is a plain stand-in for the device: it films the JPEG files in the folder
 *   named by $ICAMERA_FRAMES, in name order, over and over, at about 25 frames a second; its
 *   command link takes settings by the rules below; its serial port echoes what it is sent;
 *   its speaker discards the samples.
 * - The recorder and the player do the real work: they write and read MJPEG AVI 1.0 files.
 * One lock guards all state, as the Java side calls from several threads.
 */
#include <jni.h>
#include <dirent.h>
#include <pthread.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <time.h>

#define J(type, name) JNIEXPORT type JNICALL Java_com_zennora_icamera_ICameraOperation_##name
#define MAX_FRAMES 256

typedef unsigned char u8;

static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static jbyteArray bytes(JNIEnv *env, const void *data, int length) {
	jbyteArray array = (*env)->NewByteArray(env, length);
	(*env)->SetByteArrayRegion(env, array, 0, length, data);
	return array;
}

static u8 *read_file(const char *path, long *length) {
	FILE *f = fopen(path, "rb");
	u8 *data;
	if (!f)
		return NULL;
	fseek(f, 0, SEEK_END);
	*length = ftell(f);
	rewind(f);
	data = malloc(*length + 1);
	if (fread(data, 1, *length, f) != (size_t)*length) {
		free(data);
		data = NULL;
	}
	fclose(f);
	return data;
}

static void put32(u8 *p, unsigned v) {
	p[0] = v;
	p[1] = v >> 8;
	p[2] = v >> 16;
	p[3] = v >> 24;
}

static unsigned get32(const u8 *p) {
	return p[0] | p[1] << 8 | p[2] << 16 | (unsigned)p[3] << 24;
}

/* ---- the camera's frames ---- */

static char *frames[MAX_FRAMES];
static int frame_count, next_frame, serving;
static struct timespec last_frame;

static int by_name(const void *a, const void *b) {
	return strcmp(*(char *const *)a, *(char *const *)b);
}

J(jint, iCameraServerStart)(JNIEnv *env, jobject self) {
	const char *dir = getenv("ICAMERA_FRAMES");
	DIR *d = dir ? opendir(dir) : NULL;
	struct dirent *e;
	pthread_mutex_lock(&lock);
	while (frame_count > 0)
		free(frames[--frame_count]);
	while (d && (e = readdir(d)) && frame_count < MAX_FRAMES) {
		size_t n = strlen(e->d_name);
		if (n > 4 && !strcmp(e->d_name + n - 4, ".jpg")) {
			frames[frame_count] = malloc(strlen(dir) + n + 2);
			sprintf(frames[frame_count++], "%s/%s", dir, e->d_name);
		}
	}
	if (d)
		closedir(d);
	qsort(frames, frame_count, sizeof(char *), by_name);
	next_frame = 0;
	serving = frame_count > 0;
	pthread_mutex_unlock(&lock);
	return serving;
}

J(void, iCameraServerStop)(JNIEnv *env, jobject self) {
	serving = 0;
}

/* The next frame once 40 ms have passed since the last one, else an empty array. */
J(jbyteArray, iCameraGetFrame)(JNIEnv *env, jobject self) {
	struct timespec now;
	long length = 0;
	u8 *data = NULL;
	jbyteArray array;
	clock_gettime(CLOCK_MONOTONIC, &now);
	pthread_mutex_lock(&lock);
	if (serving && (now.tv_sec - last_frame.tv_sec) * 1000
			+ (now.tv_nsec - last_frame.tv_nsec) / 1000000 >= 40) {
		last_frame = now;
		data = read_file(frames[next_frame], &length);
		next_frame = (next_frame + 1) % frame_count;
	}
	pthread_mutex_unlock(&lock);
	array = bytes(env, data, data ? length : 0);
	free(data);
	return array;
}

/* ---- the camera's command link: every command is refused while it is closed ---- */

static int link_open;
static const int modes[][3] = { { 640, 480, 25 }, { 1280, 720, 25 }, { 320, 240, 25 } };
#define MODE_COUNT (int)(sizeof(modes) / sizeof(modes[0]))

J(jint, iCameraInitSocket)(JNIEnv *env, jobject self) {
	return link_open = 1;
}

J(jint, iCameraCloseSocket)(JNIEnv *env, jobject self) {
	link_open = 0;
	return 1;
}

/* A count byte, then per mode width and height (2 bytes each, little endian) and fps (1 byte). */
J(jbyteArray, getResolution)(JNIEnv *env, jobject self) {
	u8 buf[1 + MODE_COUNT * 5] = { MODE_COUNT };
	for (int i = 0; i < MODE_COUNT; i++) {
		u8 *p = buf + 1 + i * 5;
		p[0] = modes[i][0];
		p[1] = modes[i][0] >> 8;
		p[2] = modes[i][1];
		p[3] = modes[i][1] >> 8;
		p[4] = modes[i][2];
	}
	return bytes(env, buf, link_open ? sizeof(buf) : 0);
}

J(jint, sendChangeResolution)(JNIEnv *env, jobject self, jint width, jint height, jint fps) {
	for (int i = 0; i < MODE_COUNT; i++)
		if (modes[i][0] == width && modes[i][1] == height)
			return link_open;
	return 0;
}

/* An SSID has 1 to 32 bytes. */
J(jint, sendChangeName)(JNIEnv *env, jobject self, jstring name) {
	int n = name ? (*env)->GetStringUTFLength(env, name) : 0;
	return link_open && n >= 1 && n <= 32;
}

/* A WPA passphrase has 8 to 63 characters. */
J(jint, sendChangePassword)(JNIEnv *env, jobject self, jstring password) {
	int n = password ? (*env)->GetStringLength(env, password) : 0;
	return link_open && n >= 8 && n <= 63;
}

J(jint, sendClearPassword)(JNIEnv *env, jobject self) {
	return link_open;
}

J(jint, sendReboot)(JNIEnv *env, jobject self) {
	return link_open;
}

/* ---- the camera's serial port: it echoes the payload, which is read back once ---- */

static u8 *uart_reply;
static int uart_length;

J(void, iCameraInsertCmdData)(JNIEnv *env, jobject self, jbyteArray data, jint length,
		jint data_length, jbyte cmd) {
	pthread_mutex_lock(&lock);
	uart_reply = realloc(uart_reply, length + 1);
	(*env)->GetByteArrayRegion(env, data, 0, length, (jbyte *)uart_reply);
	uart_length = length;
	pthread_mutex_unlock(&lock);
}

J(jbyteArray, iCameraGetCmdData)(JNIEnv *env, jobject self) {
	jbyteArray array;
	pthread_mutex_lock(&lock);
	array = bytes(env, uart_reply, uart_length);
	uart_length = 0;
	pthread_mutex_unlock(&lock);
	return array;
}

/* ---- the speaker ---- */

J(void, iCameraOpenVoice)(JNIEnv *env, jobject self) {
}

J(void, iCameraWriteData)(JNIEnv *env, jobject self, jbyteArray data) {
}

J(void, iCameraCloseVoice)(JNIEnv *env, jobject self) {
}

/* ---- the recorder: RIFF AVI with one MJPEG video stream and an idx1 index ---- */

#define HEADER_SIZE 224 /* RIFF, LIST hdrl (avih, LIST strl (strh, strf)), LIST movi */

static FILE *rec;
static int rec_width = 640, rec_height = 480, rec_fps = 15, rec_frames;
static unsigned rec_movi; /* bytes of frame chunks written */
static unsigned *rec_index; /* offset and size of each frame */
static u8 header[HEADER_SIZE];
static int header_pos;

static void fourcc(const char *s) {
	memcpy(header + header_pos, s, 4);
	header_pos += 4;
}

static void u32(unsigned v) {
	put32(header + header_pos, v);
	header_pos += 4;
}

static void u16(unsigned v) {
	header[header_pos++] = v;
	header[header_pos++] = v >> 8;
}

static void write_header(void) {
	header_pos = 0;
	fourcc("RIFF");
	u32(HEADER_SIZE - 8 + rec_movi + 8 + rec_frames * 16);
	fourcc("AVI ");
	fourcc("LIST");
	u32(192);
	fourcc("hdrl");
	fourcc("avih");
	u32(56);
	u32(1000000 / rec_fps);
	u32(0);
	u32(0);
	u32(0x10); /* AVIF_HASINDEX */
	u32(rec_frames);
	u32(0);
	u32(1);
	u32(0);
	u32(rec_width);
	u32(rec_height);
	header_pos += 16;
	fourcc("LIST");
	u32(116);
	fourcc("strl");
	fourcc("strh");
	u32(56);
	fourcc("vids");
	fourcc("MJPG");
	header_pos += 12; /* flags, priority, language, initial frames */
	u32(1); /* scale */
	u32(rec_fps); /* rate */
	u32(0);
	u32(rec_frames);
	u32(0);
	u32(0xFFFFFFFF);
	u32(0);
	u16(0);
	u16(0);
	u16(rec_width);
	u16(rec_height);
	fourcc("strf");
	u32(40);
	u32(40);
	u32(rec_width);
	u32(rec_height);
	u16(1);
	u16(24);
	fourcc("MJPG");
	u32(rec_width * rec_height * 3);
	header_pos += 16;
	fourcc("LIST");
	u32(4 + rec_movi);
	fourcc("movi");
	fseek(rec, 0, SEEK_SET);
	fwrite(header, 1, HEADER_SIZE, rec);
}

static void rec_finish(void) {
	u8 entry[16];
	if (!rec)
		return;
	fseek(rec, 0, SEEK_END);
	memcpy(entry, "idx1", 4);
	put32(entry + 4, rec_frames * 16);
	fwrite(entry, 1, 8, rec);
	for (int i = 0; i < rec_frames; i++) {
		memcpy(entry, "00dc", 4);
		put32(entry + 4, 0x10); /* AVIIF_KEYFRAME */
		put32(entry + 8, rec_index[i * 2]);
		put32(entry + 12, rec_index[i * 2 + 1]);
		fwrite(entry, 1, 16, rec);
	}
	write_header();
	fclose(rec);
	rec = NULL;
}

J(void, iCameraRecSetParams)(JNIEnv *env, jobject self, jint width, jint height, jint fps) {
	pthread_mutex_lock(&lock);
	rec_width = width;
	rec_height = height;
	rec_fps = fps > 0 ? fps : 15;
	pthread_mutex_unlock(&lock);
}

J(void, iCameraRecStart)(JNIEnv *env, jobject self, jstring file_name) {
	const char *path = (*env)->GetStringUTFChars(env, file_name, NULL);
	pthread_mutex_lock(&lock);
	rec_finish();
	rec = fopen(path, "wb");
	rec_frames = 0;
	rec_movi = 0;
	if (rec)
		write_header();
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, file_name, path);
}

J(void, iCameraRecInsertData)(JNIEnv *env, jobject self, jbyteArray data, jint length) {
	u8 head[8];
	jbyte *frame = (*env)->GetByteArrayElements(env, data, NULL);
	pthread_mutex_lock(&lock);
	if (rec) {
		rec_index = realloc(rec_index, (rec_frames + 1) * 2 * sizeof(unsigned));
		rec_index[rec_frames * 2] = 4 + rec_movi; /* from the "movi" tag */
		rec_index[rec_frames * 2 + 1] = length;
		rec_frames++;
		memcpy(head, "00dc", 4);
		put32(head + 4, length);
		fwrite(head, 1, 8, rec);
		fwrite(frame, 1, length, rec);
		if (length & 1)
			fputc(0, rec);
		rec_movi += 8 + length + (length & 1);
	}
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseByteArrayElements(env, data, frame, JNI_ABORT);
}

J(void, iCameraRecStop)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	rec_finish();
	pthread_mutex_unlock(&lock);
}

/* ---- the player: reads the video ("##dc", "##db") and audio ("##wb") chunks of an AVI ---- */

static u8 *file;
static long *video, *audio; /* offsets of the chunks */
static int video_count, audio_count;
static double file_fps;

static void add_chunk(long **list, int *count, long pos) {
	*list = realloc(*list, (*count + 1) * sizeof(long));
	(*list)[(*count)++] = pos;
}

static void walk(long pos, long end) {
	while (pos + 8 <= end) {
		u8 *c = file + pos;
		long size = get32(c + 4);
		if (pos + 8 + size > end)
			break;
		if (!memcmp(c, "LIST", 4))
			walk(pos + 12, pos + 8 + size);
		else if (!memcmp(c, "strh", 4) && size >= 28 && !memcmp(c + 8, "vids", 4) && get32(c + 28))
			file_fps = (double)get32(c + 32) / get32(c + 28);
		else if (c[2] == 'd' && (c[3] == 'c' || c[3] == 'b'))
			add_chunk(&video, &video_count, pos);
		else if (c[2] == 'w' && c[3] == 'b')
			add_chunk(&audio, &audio_count, pos);
		pos += 8 + size + (size & 1);
	}
}

static void close_file(void) {
	free(file);
	file = NULL;
	video_count = audio_count = 0;
	file_fps = 0;
}

/* The data of chunk i of the list (the last one past the end), or an empty array; under the lock. */
static jbyteArray chunk(JNIEnv *env, long *list, int count, long i) {
	u8 *c;
	if (count == 0)
		return bytes(env, NULL, 0);
	c = file + list[i < 0 ? 0 : i < count ? i : count - 1];
	return bytes(env, c + 8, get32(c + 4));
}

static double total_time(void) {
	return file_fps > 0 ? video_count / file_fps : 0;
}

J(void, iCameraOpenFile)(JNIEnv *env, jobject self, jstring file_name) {
	const char *path = (*env)->GetStringUTFChars(env, file_name, NULL);
	long length = 0;
	pthread_mutex_lock(&lock);
	close_file();
	file = read_file(path, &length);
	if (file && length >= 12 && !memcmp(file, "RIFF", 4) && !memcmp(file + 8, "AVI ", 4))
		walk(12, length);
	pthread_mutex_unlock(&lock);
	(*env)->ReleaseStringUTFChars(env, file_name, path);
}

J(void, iCameraCloseFile)(JNIEnv *env, jobject self) {
	pthread_mutex_lock(&lock);
	close_file();
	pthread_mutex_unlock(&lock);
}

J(jint, iCameraGetTotalFrame)(JNIEnv *env, jobject self) {
	return video_count;
}

J(jdouble, iCameraGetTotalTime)(JNIEnv *env, jobject self) {
	return total_time();
}

J(jbyteArray, iCameraGetOneFrame)(JNIEnv *env, jobject self, jint index) {
	jbyteArray array;
	pthread_mutex_lock(&lock);
	array = chunk(env, video, video_count, index);
	pthread_mutex_unlock(&lock);
	return array;
}

J(jbyteArray, iCameraGetOneSecond)(JNIEnv *env, jobject self, jdouble seconds) {
	jbyteArray array;
	pthread_mutex_lock(&lock);
	array = chunk(env, video, video_count, (long)(seconds * file_fps));
	pthread_mutex_unlock(&lock);
	return array;
}

/* The audio chunk that plays at that share of the video's length. */
J(jbyteArray, iCameraGetVoice)(JNIEnv *env, jobject self, jdouble seconds) {
	jbyteArray array;
	pthread_mutex_lock(&lock);
	array = chunk(env, audio, audio_count,
			total_time() > 0 ? (long)(seconds / total_time() * audio_count) : 0);
	pthread_mutex_unlock(&lock);
	return array;
}
