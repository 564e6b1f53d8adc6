/* The natives of jni.AudioCropper and jni.AudioMixer over FFmpeg: every sound is decoded and
 * resampled to 44.1 kHz stereo 16-bit PCM (4 bytes a sample frame); times cross JNI in seconds. */
#include <jni.h>
#include <math.h>
#include <pthread.h>
#include <stdint.h>
#include <stdlib.h>
#include <string.h>
#include <libavformat/avformat.h>
#include <libavcodec/avcodec.h>
#include <libavutil/audio_fifo.h>
#include <libavutil/channel_layout.h>
#include <libavutil/opt.h>
#include <libswresample/swresample.h>

#define OUT_RATE 44100
#define MIX_FRAME_SAMPLES 1024
#define FADE_SEC 1.0

/* ------------------------------------------------------------------ one decoded sound file */

typedef struct {
    AVFormatContext *fmt;
    AVCodecContext *dec;
    SwrContext *swr;
    AVPacket *pkt;
    AVFrame *frame;
    int stream;
    int eof;
    double duration;   /* s */
    double pos;        /* time of the next sample handed out, s */
    double skipUntil;  /* samples before this time are dropped after a seek, s */
    int16_t *buf;      /* decoded stereo samples not yet handed out */
    int bufLen, bufPos, bufCap;
} Source;

static int src_init_swr(Source *s) {
    AVChannelLayout out = AV_CHANNEL_LAYOUT_STEREO;
    AVChannelLayout in;
    if (s->dec->ch_layout.order == AV_CHANNEL_ORDER_UNSPEC)
        av_channel_layout_default(&in, s->dec->ch_layout.nb_channels);
    else if (av_channel_layout_copy(&in, &s->dec->ch_layout) < 0)
        return -1;
    swr_free(&s->swr);
    int ret = swr_alloc_set_opts2(&s->swr, &out, AV_SAMPLE_FMT_S16, OUT_RATE,
                                  &in, s->dec->sample_fmt, s->dec->sample_rate, 0, NULL);
    av_channel_layout_uninit(&in);
    if (ret < 0 || swr_init(s->swr) < 0) return -1;
    return 0;
}

static void src_close(Source *s) {
    swr_free(&s->swr);
    avcodec_free_context(&s->dec);
    avformat_close_input(&s->fmt);
    av_packet_free(&s->pkt);
    av_frame_free(&s->frame);
    free(s->buf);
    memset(s, 0, sizeof(*s));
}

static int src_open(Source *s, const char *path) {
    memset(s, 0, sizeof(*s));
    if (avformat_open_input(&s->fmt, path, NULL, NULL) < 0) return -1;
    if (avformat_find_stream_info(s->fmt, NULL) < 0) goto fail;
    const AVCodec *codec = NULL;
    s->stream = av_find_best_stream(s->fmt, AVMEDIA_TYPE_AUDIO, -1, -1, &codec, 0);
    if (s->stream < 0 || !codec) goto fail;
    s->dec = avcodec_alloc_context3(codec);
    if (!s->dec) goto fail;
    if (avcodec_parameters_to_context(s->dec, s->fmt->streams[s->stream]->codecpar) < 0) goto fail;
    if (avcodec_open2(s->dec, codec, NULL) < 0) goto fail;
    if (src_init_swr(s) < 0) goto fail;
    s->pkt = av_packet_alloc();
    s->frame = av_frame_alloc();
    if (!s->pkt || !s->frame) goto fail;
    AVStream *st = s->fmt->streams[s->stream];
    if (st->duration != AV_NOPTS_VALUE)
        s->duration = st->duration * av_q2d(st->time_base);
    else if (s->fmt->duration != AV_NOPTS_VALUE)
        s->duration = s->fmt->duration / (double) AV_TIME_BASE;
    return 0;
fail:
    src_close(s);
    return -1;
}

static void src_seek(Source *s, double sec) {
    if (sec < 0) sec = 0;
    av_seek_frame(s->fmt, -1, (int64_t) (sec * AV_TIME_BASE), AVSEEK_FLAG_BACKWARD);
    avcodec_flush_buffers(s->dec);
    src_init_swr(s);
    s->eof = 0;
    s->bufLen = s->bufPos = 0;
    s->pos = sec;
    s->skipUntil = sec;
}

/* Decodes the next frame into buf. Returns the number of sample frames added, 0 when a packet gave
 * none yet, -1 at the end of the file. */
static int src_decode(Source *s) {
    int ret = avcodec_receive_frame(s->dec, s->frame);
    while (ret == AVERROR(EAGAIN)) {
        if (s->eof) return -1;
        int r = av_read_frame(s->fmt, s->pkt);
        if (r < 0) {
            s->eof = 1;
            avcodec_send_packet(s->dec, NULL);
        } else {
            if (s->pkt->stream_index == s->stream) avcodec_send_packet(s->dec, s->pkt);
            av_packet_unref(s->pkt);
        }
        ret = avcodec_receive_frame(s->dec, s->frame);
    }
    if (ret < 0) return -1;

    AVStream *st = s->fmt->streams[s->stream];
    double frameTime = s->frame->pts != AV_NOPTS_VALUE ? s->frame->pts * av_q2d(st->time_base) : s->pos;
    int cap = swr_get_out_samples(s->swr, s->frame->nb_samples);
    if (s->bufPos > 0) {
        memmove(s->buf, s->buf + 2 * s->bufPos, (size_t) (s->bufLen - s->bufPos) * 4);
        s->bufLen -= s->bufPos;
        s->bufPos = 0;
    }
    if (s->bufLen + cap > s->bufCap) {
        s->bufCap = s->bufLen + cap + 4096;
        s->buf = realloc(s->buf, (size_t) s->bufCap * 4);
    }
    uint8_t *out = (uint8_t *) (s->buf + 2 * s->bufLen);
    int n = swr_convert(s->swr, &out, cap, (const uint8_t **) s->frame->extended_data, s->frame->nb_samples);
    av_frame_unref(s->frame);
    if (n <= 0) return 0;
    int skip = 0;
    if (frameTime < s->skipUntil) {
        skip = (int) ((s->skipUntil - frameTime) * OUT_RATE);
        if (skip > n) skip = n;
    }
    if (skip > 0) memmove(out, out + (size_t) skip * 4, (size_t) (n - skip) * 4);
    s->bufLen += n - skip;
    return n - skip;
}

/* Hands out up to max sample frames; fewer only at the end of the file. */
static int src_read(Source *s, int16_t *dst, int max) {
    int got = 0;
    while (got < max) {
        if (s->bufPos >= s->bufLen && src_decode(s) < 0) break;
        int n = s->bufLen - s->bufPos;
        if (n > max - got) n = max - got;
        memcpy(dst + 2 * got, s->buf + 2 * s->bufPos, (size_t) n * 4);
        s->bufPos += n;
        got += n;
    }
    s->pos += got / (double) OUT_RATE;
    return got;
}

/* ------------------------------------------------------------------ AudioCropper */

typedef struct {
    Source src;
    int open;
} Cropper;

#define CROPPER(p) ((Cropper *) (intptr_t) (p))

JNIEXPORT jlong JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeInit(JNIEnv *env, jobject thiz) {
    av_log_set_level(AV_LOG_ERROR);
    return (jlong) (intptr_t) calloc(1, sizeof(Cropper));
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeDestroy(JNIEnv *env, jobject thiz, jlong p) {
    Cropper *c = CROPPER(p);
    if (!c) return;
    if (c->open) src_close(&c->src);
    free(c);
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeSetDataSource(JNIEnv *env, jobject thiz, jlong p, jstring path) {
    Cropper *c = CROPPER(p);
    if (!c || !path) return -1;
    if (c->open) src_close(&c->src);
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = src_open(&c->src, cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    c->open = ret == 0;
    return ret;
}

JNIEXPORT jdouble JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeGetDuration(JNIEnv *env, jobject thiz, jlong p) {
    Cropper *c = CROPPER(p);
    return c && c->open ? c->src.duration : 0.0;
}

/* Peak amplitude of count equal slices of [start, end] s; end <= start means the whole file. */
JNIEXPORT jshortArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeGetPCMArray(JNIEnv *env, jobject thiz, jlong p, jdouble start, jdouble end, jint count) {
    Cropper *c = CROPPER(p);
    if (!c || !c->open || count <= 0) return NULL;
    if (end <= start) end = c->src.duration;
    long total = (long) ((end - start) * OUT_RATE);
    if (total <= 0) return NULL;
    jshort *peaks = calloc((size_t) count, sizeof(jshort));
    int16_t chunk[2 * 4096];
    long index = 0;
    src_seek(&c->src, start);
    while (index < total) {
        int want = total - index < 4096 ? (int) (total - index) : 4096;
        int n = src_read(&c->src, chunk, want);
        if (n <= 0) break;
        for (int i = 0; i < n; i++, index++) {
            int slot = (int) (index * count / total);
            int a = abs(chunk[2 * i]), b = abs(chunk[2 * i + 1]);
            int v = a > b ? a : b;
            if (v > 32767) v = 32767;
            if (v > peaks[slot]) peaks[slot] = (jshort) v;
        }
    }
    jshortArray result = (*env)->NewShortArray(env, count);
    if (result) (*env)->SetShortArrayRegion(env, result, 0, count, peaks);
    free(peaks);
    return result;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativePreparePlay(JNIEnv *env, jobject thiz, jlong p, jdouble sec) {
    Cropper *c = CROPPER(p);
    if (c && c->open) src_seek(&c->src, sec);
}

static jbyteArray read_chunk(JNIEnv *env, Source *s) {
    int16_t chunk[2 * MIX_FRAME_SAMPLES];
    int n = src_read(s, chunk, MIX_FRAME_SAMPLES);
    if (n <= 0) return NULL;
    jbyteArray result = (*env)->NewByteArray(env, n * 4);
    if (result) (*env)->SetByteArrayRegion(env, result, 0, n * 4, (const jbyte *) chunk);
    return result;
}

JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeReadFrame(JNIEnv *env, jobject thiz, jlong p) {
    Cropper *c = CROPPER(p);
    return c && c->open ? read_chunk(env, &c->src) : NULL;
}

JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeReadFrameByTime(JNIEnv *env, jobject thiz, jlong p, jdouble sec) {
    Cropper *c = CROPPER(p);
    if (!c || !c->open) return NULL;
    if (fabs(sec - c->src.pos) > 0.5 / 44.1) src_seek(&c->src, sec);
    return read_chunk(env, &c->src);
}

/* Writes [sec, sec + duration] of the source to path, encoded with the default audio codec of the
 * container that path's extension names (.m4a: AAC, .wav: PCM). 0 on success, -1 on failure. */
static int save_crop(Source *s, const char *path, double sec, double duration) {
    AVFormatContext *oc = NULL;
    AVCodecContext *enc = NULL;
    SwrContext *swr = NULL;
    AVAudioFifo *fifo = NULL;
    AVFrame *frame = NULL;
    AVPacket *pkt = av_packet_alloc();
    int ok = -1, opened = 0;
    AVChannelLayout stereo = AV_CHANNEL_LAYOUT_STEREO;

    if (avformat_alloc_output_context2(&oc, NULL, NULL, path) < 0 || !oc || !pkt) goto done;
    const AVCodec *codec = avcodec_find_encoder(oc->oformat->audio_codec);
    if (!codec) goto done;
    AVStream *st = avformat_new_stream(oc, NULL);
    enc = avcodec_alloc_context3(codec);
    if (!st || !enc) goto done;
    enc->sample_rate = OUT_RATE;
    enc->sample_fmt = codec->sample_fmts ? codec->sample_fmts[0] : AV_SAMPLE_FMT_S16;
    av_channel_layout_copy(&enc->ch_layout, &stereo);
    enc->bit_rate = 128000;
    enc->time_base = (AVRational) {1, OUT_RATE};
    if (oc->oformat->flags & AVFMT_GLOBALHEADER) enc->flags |= AV_CODEC_FLAG_GLOBAL_HEADER;
    if (avcodec_open2(enc, codec, NULL) < 0) goto done;
    if (avcodec_parameters_from_context(st->codecpar, enc) < 0) goto done;
    st->time_base = enc->time_base;
    if (swr_alloc_set_opts2(&swr, &stereo, enc->sample_fmt, OUT_RATE, &stereo, AV_SAMPLE_FMT_S16, OUT_RATE, 0, NULL) < 0
        || swr_init(swr) < 0) goto done;
    if (!(oc->oformat->flags & AVFMT_NOFILE) && avio_open(&oc->pb, path, AVIO_FLAG_WRITE) < 0) goto done;
    opened = 1;
    if (avformat_write_header(oc, NULL) < 0) goto done;

    int frameSize = enc->frame_size > 0 ? enc->frame_size : 1024;
    if (frameSize > 4096) goto done;
    fifo = av_audio_fifo_alloc(AV_SAMPLE_FMT_S16, 2, frameSize * 4);
    frame = av_frame_alloc();
    long total = (long) (duration * OUT_RATE), done = 0;
    int64_t pts = 0;
    int16_t chunk[2 * 4096];
    src_seek(s, sec);
    int finished = 0;
    while (!finished) {
        if (done < total) {
            int want = total - done < 4096 ? (int) (total - done) : 4096;
            int n = src_read(s, chunk, want);
            if (n <= 0) total = done;
            else {
                void *data[1] = {chunk};
                av_audio_fifo_write(fifo, data, n);
                done += n;
            }
        }
        int last = done >= total;
        while (av_audio_fifo_size(fifo) >= frameSize || (last && av_audio_fifo_size(fifo) > 0)) {
            int n = av_audio_fifo_size(fifo) < frameSize ? av_audio_fifo_size(fifo) : frameSize;
            int16_t in[2 * 4096];
            void *data[1] = {in};
            av_audio_fifo_read(fifo, data, n);
            av_frame_unref(frame);
            frame->nb_samples = enc->frame_size > 0 ? frameSize : n;
            frame->format = enc->sample_fmt;
            frame->sample_rate = OUT_RATE;
            av_channel_layout_copy(&frame->ch_layout, &stereo);
            if (av_frame_get_buffer(frame, 0) < 0) goto done;
            av_samples_set_silence(frame->extended_data, 0, frame->nb_samples, 2, enc->sample_fmt);
            const uint8_t *src[1] = {(const uint8_t *) in};
            swr_convert(swr, frame->extended_data, n, src, n);
            frame->pts = pts;
            pts += frame->nb_samples;
            if (avcodec_send_frame(enc, frame) < 0) goto done;
            while (avcodec_receive_packet(enc, pkt) == 0) {
                av_packet_rescale_ts(pkt, enc->time_base, st->time_base);
                pkt->stream_index = st->index;
                av_interleaved_write_frame(oc, pkt);
            }
        }
        finished = last;
    }
    avcodec_send_frame(enc, NULL);
    while (avcodec_receive_packet(enc, pkt) == 0) {
        av_packet_rescale_ts(pkt, enc->time_base, st->time_base);
        pkt->stream_index = st->index;
        av_interleaved_write_frame(oc, pkt);
    }
    if (av_write_trailer(oc) == 0) ok = 0;
done:
    av_frame_free(&frame);
    if (fifo) av_audio_fifo_free(fifo);
    swr_free(&swr);
    avcodec_free_context(&enc);
    if (oc && opened && !(oc->oformat->flags & AVFMT_NOFILE)) avio_closep(&oc->pb);
    avformat_free_context(oc);
    av_packet_free(&pkt);
    return ok;
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioCropper_nativeSaveCrop(JNIEnv *env, jobject thiz, jlong p, jstring path, jdouble sec, jdouble duration) {
    Cropper *c = CROPPER(p);
    if (!c || !c->open || !path || duration <= 0) return -1;
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = save_crop(&c->src, cpath, sec, duration);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    return ret;
}

/* ------------------------------------------------------------------ AudioMixer */

typedef struct Sound {
    int id;
    Source src;
    double begin;      /* offset in the file, s */
    double beginTime;  /* start on the timeline, s */
    double duration;   /* length on the timeline, s */
    float volume, speed;
    int fadeIn, fadeOut;
    double expect;     /* timeline time the source is positioned for; < 0: seek first */
    struct Sound *next;
} Sound;

typedef struct {
    Sound *sounds;
    pthread_mutex_t lock;
} Mixer;

#define MIXER(p) ((Mixer *) (intptr_t) (p))

static Sound *find_sound(Mixer *m, int id) {
    for (Sound *s = m->sounds; s; s = s->next)
        if (s->id == id) return s;
    return NULL;
}

static void delete_sound(Mixer *m, int id) {
    for (Sound **link = &m->sounds; *link; link = &(*link)->next) {
        if ((*link)->id == id) {
            Sound *s = *link;
            *link = s->next;
            src_close(&s->src);
            free(s);
            return;
        }
    }
}

static void set_time(Sound *s, double begin, double beginTime, double duration) {
    s->begin = begin;
    s->beginTime = beginTime;
    s->duration = duration;
    s->expect = -1;
}

static void set_param(Sound *s, float volume, float speed, jboolean fadeIn, jboolean fadeOut) {
    s->volume = volume;
    s->speed = speed;
    s->fadeIn = fadeIn;
    s->fadeOut = fadeOut;
}

static int add_sound(JNIEnv *env, Mixer *m, int id, jstring path, double begin, double beginTime, double duration,
                     float volume, float speed, jboolean fadeIn, jboolean fadeOut) {
    if (!path) return -1;
    Sound *s = calloc(1, sizeof(Sound));
    const char *cpath = (*env)->GetStringUTFChars(env, path, NULL);
    int ret = src_open(&s->src, cpath);
    (*env)->ReleaseStringUTFChars(env, path, cpath);
    if (ret < 0) {
        free(s);
        return -1;
    }
    s->id = id;
    set_time(s, begin, beginTime, duration);
    set_param(s, volume, speed, fadeIn, fadeOut);
    delete_sound(m, id);
    s->next = m->sounds;
    m->sounds = s;
    return 0;
}

JNIEXPORT jlong JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeInit(JNIEnv *env, jobject thiz) {
    Mixer *m = calloc(1, sizeof(Mixer));
    pthread_mutex_init(&m->lock, NULL);
    return (jlong) (intptr_t) m;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeDestroy(JNIEnv *env, jobject thiz, jlong p) {
    Mixer *m = MIXER(p);
    if (!m) return;
    while (m->sounds) delete_sound(m, m->sounds->id);
    pthread_mutex_destroy(&m->lock);
    free(m);
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeAddSound(JNIEnv *env, jobject thiz, jlong p, jint id, jstring path,
        jdouble begin, jdouble beginTime, jdouble duration, jfloat volume, jfloat speed, jboolean fadeIn, jboolean fadeOut) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    int ret = add_sound(env, m, id, path, begin, beginTime, duration, volume, speed, fadeIn, fadeOut);
    pthread_mutex_unlock(&m->lock);
    return ret;
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeReplaceSound(JNIEnv *env, jobject thiz, jlong p, jint originId, jint newId,
        jstring path, jdouble begin, jdouble beginTime, jdouble duration, jfloat volume, jfloat speed, jboolean fadeIn, jboolean fadeOut) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    delete_sound(m, originId);
    int ret = add_sound(env, m, newId, path, begin, beginTime, duration, volume, speed, fadeIn, fadeOut);
    pthread_mutex_unlock(&m->lock);
    return ret;
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeSetSoundParam(JNIEnv *env, jobject thiz, jlong p, jint id,
        jfloat volume, jfloat speed, jboolean fadeIn, jboolean fadeOut) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    Sound *s = find_sound(m, id);
    if (s) set_param(s, volume, speed, fadeIn, fadeOut);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeSetSoundTime(JNIEnv *env, jobject thiz, jlong p, jint id,
        jdouble begin, jdouble beginTime, jdouble duration) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    Sound *s = find_sound(m, id);
    if (s) set_time(s, begin, beginTime, duration);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeDeleteSound(JNIEnv *env, jobject thiz, jlong p, jint id) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    delete_sound(m, id);
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeUpdateSound(JNIEnv *env, jobject thiz, jlong p, jint id,
        jdouble begin, jdouble beginTime, jdouble duration, jfloat volume, jfloat speed, jboolean fadeIn, jboolean fadeOut) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    Sound *s = find_sound(m, id);
    if (s) {
        /* a volume or fade change keeps the source where it is */
        if (s->begin != begin || s->beginTime != beginTime || s->duration != duration) set_time(s, begin, beginTime, duration);
        set_param(s, volume, speed, fadeIn, fadeOut);
    }
    pthread_mutex_unlock(&m->lock);
}

JNIEXPORT void JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativePreparePlay(JNIEnv *env, jobject thiz, jlong p, jdouble sec) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    for (Sound *s = m->sounds; s; s = s->next) s->expect = -1;
    pthread_mutex_unlock(&m->lock);
}

/* The mix of MIX_FRAME_SAMPLES sample frames starting at timeline time sec: each sound plays its
 * file from begin while the timeline is in [beginTime, beginTime + duration), scaled by volume. */
JNIEXPORT jbyteArray JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeReadFrame(JNIEnv *env, jobject thiz, jlong p, jdouble sec) {
    Mixer *m = MIXER(p);
    int32_t acc[2 * MIX_FRAME_SAMPLES];
    int16_t in[2 * MIX_FRAME_SAMPLES];
    int16_t out[2 * MIX_FRAME_SAMPLES];
    memset(acc, 0, sizeof(acc));
    double frameEnd = sec + MIX_FRAME_SAMPLES / (double) OUT_RATE;

    pthread_mutex_lock(&m->lock);
    for (Sound *s = m->sounds; s; s = s->next) {
        double end = s->beginTime + s->duration;
        if (frameEnd <= s->beginTime || sec >= end) continue;
        double from = sec > s->beginTime ? sec : s->beginTime;
        int first = (int) lround((from - sec) * OUT_RATE);
        int last = end < frameEnd ? (int) lround((end - sec) * OUT_RATE) : MIX_FRAME_SAMPLES;
        if (last > MIX_FRAME_SAMPLES) last = MIX_FRAME_SAMPLES;
        if (last <= first) continue;
        if (s->expect < 0 || fabs(from - s->expect) > 0.5 / OUT_RATE * 2) {
            src_seek(&s->src, s->begin + (from - s->beginTime));
        }
        int n = src_read(&s->src, in, last - first);
        s->expect = from + (last - first) / (double) OUT_RATE;
        for (int i = 0; i < n; i++) {
            double t = from + i / (double) OUT_RATE - s->beginTime;
            double gain = s->volume;
            if (s->fadeIn && t < FADE_SEC) gain *= t / FADE_SEC;
            if (s->fadeOut && s->duration - t < FADE_SEC) gain *= (s->duration - t) / FADE_SEC;
            int k = first + i;
            acc[2 * k] += (int32_t) lrint(in[2 * i] * gain);
            acc[2 * k + 1] += (int32_t) lrint(in[2 * i + 1] * gain);
        }
    }
    pthread_mutex_unlock(&m->lock);

    for (int i = 0; i < 2 * MIX_FRAME_SAMPLES; i++)
        out[i] = (int16_t) (acc[i] > 32767 ? 32767 : acc[i] < -32768 ? -32768 : acc[i]);
    jbyteArray result = (*env)->NewByteArray(env, (jsize) sizeof(out));
    if (result) (*env)->SetByteArrayRegion(env, result, 0, (jsize) sizeof(out), (const jbyte *) out);
    return result;
}

JNIEXPORT jint JNICALL Java_com_prilaren_indie_jni_AudioMixer_nativeGetAudioCount(JNIEnv *env, jobject thiz, jlong p) {
    Mixer *m = MIXER(p);
    pthread_mutex_lock(&m->lock);
    int n = 0;
    for (Sound *s = m->sounds; s; s = s->next) n++;
    pthread_mutex_unlock(&m->lock);
    return n;
}
