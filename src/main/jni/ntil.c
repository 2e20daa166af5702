/*
 * ntil: the native side of com.garnotro.DVRoid.datahandler.Decoder.
 * Decodes MPEG-4, H.264 and H.265 frames with FFmpeg and hands back ARGB pixels.
 */

#include <jni.h>
#include <pthread.h>
#include <stdint.h>

#include <libavcodec/avcodec.h>
#include <libavutil/common.h>
#include <libavutil/log.h>
#include <libavutil/mem.h>
#include <libswscale/swscale.h>

/* type codes, the same as Decoder.CODEC_* */
#define CODEC_MPEG4 2
#define CODEC_H264  3
#define CODEC_H265  4

#define MAX_DECODERS 64
#define MAX_SIZE 8192 /* largest width or height accepted, so width*height*4 fits an int */

/*
 * One decoder. The handle given to Java is (generation << 8) | slot index, so a handle
 * that was closed stays invalid after its slot is reused.
 */
typedef struct {
	pthread_mutex_t lock; /* held for every use of the slot, so a close cannot race a decode */
	int used;
	int generation;
	int width;  /* output size asked for at initializeDecoder */
	int height;
	int stride; /* ints per row of rgb, width rounded up so swscale never writes past a row */
	AVCodecContext *ctx;
	AVPacket *pkt;
	AVFrame *frame;
	struct SwsContext *sws;
	uint32_t *rgb;
} DecoderSlot;

static DecoderSlot slots[MAX_DECODERS];

jint JNI_OnLoad(JavaVM *vm, void *reserved)
{
	int i;

	(void) vm;
	(void) reserved;
	for (i = 0; i < MAX_DECODERS; i++)
		pthread_mutex_init(&slots[i].lock, NULL);
	av_log_set_level(AV_LOG_ERROR);
	return JNI_VERSION_1_6;
}

/* frees everything the slot holds and marks it free; the caller holds its lock */
static void free_slot(DecoderSlot *s)
{
	avcodec_free_context(&s->ctx);
	av_packet_free(&s->pkt);
	av_frame_free(&s->frame);
	sws_freeContext(s->sws);
	s->sws = NULL;
	av_freep(&s->rgb);
	s->used = 0;
}

/* finds the slot of a handle and locks it, or returns NULL for a bad or closed handle */
static DecoderSlot *lock_handle(jlong handle)
{
	DecoderSlot *s;

	if (handle < 0 || (handle & 0xff) >= MAX_DECODERS)
		return NULL;
	s = &slots[handle & 0xff];
	pthread_mutex_lock(&s->lock);
	if (!s->used || s->generation != (handle >> 8)) {
		pthread_mutex_unlock(&s->lock);
		return NULL;
	}
	return s;
}

/*
 * Opens a decoder of the given type whose pictures come out at width x height.
 * ch is the channel the caller uses it for and is not needed here.
 * Returns the handle, or -1 for an unknown type, a bad size, no free slot or an open failure.
 */
JNIEXPORT jlong JNICALL Java_com_garnotro_DVRoid_datahandler_Decoder_initializeDecoder(
		JNIEnv *env, jclass clazz, jint type, jint ch, jint width, jint height)
{
	enum AVCodecID id;
	const AVCodec *codec;
	int i;

	(void) env;
	(void) clazz;
	(void) ch;
	switch (type) {
	case CODEC_MPEG4: id = AV_CODEC_ID_MPEG4; break;
	case CODEC_H264:  id = AV_CODEC_ID_H264; break;
	case CODEC_H265:  id = AV_CODEC_ID_HEVC; break;
	default: return -1;
	}
	if (width <= 0 || height <= 0 || width > MAX_SIZE || height > MAX_SIZE)
		return -1;
	codec = avcodec_find_decoder(id);
	if (codec == NULL)
		return -1;

	for (i = 0; i < MAX_DECODERS; i++) {
		DecoderSlot *s = &slots[i];

		pthread_mutex_lock(&s->lock);
		if (s->used) {
			pthread_mutex_unlock(&s->lock);
			continue;
		}
		s->width = width;
		s->height = height;
		s->stride = FFALIGN(width, 16);
		s->ctx = avcodec_alloc_context3(codec);
		s->pkt = av_packet_alloc();
		s->frame = av_frame_alloc();
		s->rgb = av_malloc((size_t) s->stride * height * sizeof(uint32_t));
		if (s->ctx != NULL) {
			/* one thread and low delay: every frame fed in comes out at once */
			s->ctx->thread_count = 1;
			s->ctx->flags |= AV_CODEC_FLAG_LOW_DELAY;
		}
		if (s->ctx == NULL || s->pkt == NULL || s->frame == NULL || s->rgb == NULL
				|| avcodec_open2(s->ctx, codec, NULL) < 0) {
			free_slot(s);
			pthread_mutex_unlock(&s->lock);
			return -1;
		}
		s->used = 1;
		s->generation = s->generation >= 0x7fffffff ? 1 : s->generation + 1;
		pthread_mutex_unlock(&s->lock);
		return ((jlong) s->generation << 8) | i;
	}
	return -1; // no free slot
}

/*
 * Decodes the first length bytes of encodedFrame. When a picture comes out, it is scaled to the
 * size given at initializeDecoder and written to returnedValues as width*height ARGB ints,
 * rows packed with no padding.
 * Returns 0 when a picture was written, -1 for bad arguments or handle, -2 for a decode error
 * and -3 when no picture came out yet.
 */
JNIEXPORT jint JNICALL Java_com_garnotro_DVRoid_datahandler_Decoder_decode(
		JNIEnv *env, jclass clazz, jlong handle, jbyteArray encodedFrame, jint length,
		jintArray returnedValues)
{
	DecoderSlot *s;
	int ret, got = 0, y;

	(void) clazz;
	if (encodedFrame == NULL || returnedValues == NULL || length <= 0
			|| length > (*env)->GetArrayLength(env, encodedFrame))
		return -1;
	s = lock_handle(handle);
	if (s == NULL)
		return -1;
	if ((*env)->GetArrayLength(env, returnedValues) < s->width * s->height) {
		pthread_mutex_unlock(&s->lock);
		return -1;
	}

	if (av_new_packet(s->pkt, length) < 0) {
		pthread_mutex_unlock(&s->lock);
		return -2;
	}
	(*env)->GetByteArrayRegion(env, encodedFrame, 0, length, (jbyte *) s->pkt->data);
	ret = avcodec_send_packet(s->ctx, s->pkt);
	av_packet_unref(s->pkt);
	if (ret < 0) {
		pthread_mutex_unlock(&s->lock);
		return -2;
	}

	// take every picture that is ready; the last one is the one handed back
	while (avcodec_receive_frame(s->ctx, s->frame) == 0) {
		uint8_t *dst[4] = { (uint8_t *) s->rgb, NULL, NULL, NULL };
		int dstStride[4] = { s->stride * (int) sizeof(uint32_t), 0, 0, 0 };

		s->sws = sws_getCachedContext(s->sws, s->frame->width, s->frame->height,
				s->frame->format, s->width, s->height, AV_PIX_FMT_RGB32,
				SWS_BILINEAR, NULL, NULL, NULL);
		if (s->sws != NULL && sws_scale(s->sws, (const uint8_t * const *) s->frame->data,
				s->frame->linesize, 0, s->frame->height, dst, dstStride) == s->height)
			got = 1;
		av_frame_unref(s->frame);
	}

	if (got) {
		// RGB32 is native-endian ARGB, so each pixel already reads as 0xAARRGGBB
		if (s->stride == s->width) {
			(*env)->SetIntArrayRegion(env, returnedValues, 0, s->width * s->height,
					(const jint *) s->rgb);
		} else {
			for (y = 0; y < s->height; y++)
				(*env)->SetIntArrayRegion(env, returnedValues, y * s->width, s->width,
						(const jint *) (s->rgb + (size_t) y * s->stride));
		}
	}
	pthread_mutex_unlock(&s->lock);
	return got ? 0 : -3;
}

/* Closes the decoder of the handle. A bad or already closed handle is ignored. */
JNIEXPORT void JNICALL Java_com_garnotro_DVRoid_datahandler_Decoder_closeDecoder(
		JNIEnv *env, jclass clazz, jlong handle)
{
	DecoderSlot *s;

	(void) env;
	(void) clazz;
	s = lock_handle(handle);
	if (s == NULL)
		return;
	free_slot(s);
	pthread_mutex_unlock(&s->lock);
}
