/*
 * Stand-in for camera hardware: a library preloaded into the program's process (LD_PRELOAD)
 * that makes /dev/video0 and /dev/video1 behave as V4L2 capture devices to OpenCV's V4L2
 * backend. It is not a camera driver; it lets the program's own capture code run unchanged on
 * machines with no camera. Opens of any other path and ioctls on any other descriptor pass
 * straight through to libc.
 *
 * Camera 0 offers 1920x1080, 1280x720 and 640x480, camera 1 offers 1280x720 and 640x480, both
 * BGR24 at 30 fps. Frames are colour bars that slide one step a frame (another hue per camera),
 * with a white marker in the top-left corner and a grey ramp along the bottom, so that flips,
 * zoom and switching can be told apart.
 *
 * STUBCAM_PRESENT names a file listing the camera numbers that are plugged in (for example
 * "0 1", or nothing for none); it is read on every open and every dequeue. With the variable
 * unset or the file missing, both cameras are present.
 */
#define _GNU_SOURCE
#include <dlfcn.h>
#include <errno.h>
#include <fcntl.h>
#include <linux/videodev2.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdio.h>
#include <stdlib.h>
#include <string.h>
#include <sys/mman.h>
#include <sys/time.h>
#include <time.h>
#include <unistd.h>

#define MAX_FDS 4096
#define MAX_BUFFERS 8
#define CAMERA_COUNT 2
#define FPS 30

struct size {
    int width;
    int height;
};

static const struct size camera_sizes[CAMERA_COUNT][4] = {
    {{1920, 1080}, {1280, 720}, {640, 480}, {0, 0}},
    {{1280, 720}, {640, 480}, {0, 0}, {0, 0}},
};

struct camera {
    int number;
    int width;
    int height;
    int buffer_count;
    size_t buffer_size;
    int queue[MAX_BUFFERS];   /* queued buffer indices, oldest first */
    int queued;
    int streaming;
    unsigned int sequence;
    struct timespec next_frame;
    unsigned char *frame;
    int users;                /* threads inside a dequeue */
    int closed;               /* closed while a dequeue was under way: freed by the last user */
};

static struct camera *cameras[MAX_FDS];
static pthread_mutex_t lock = PTHREAD_MUTEX_INITIALIZER;

static int (*real_open)(const char *, int, ...);
static int (*real_ioctl)(int, unsigned long, ...);
static int (*real_close)(int);

static void load_real(void) {
    if (!real_open) {
        real_open = dlsym(RTLD_NEXT, "open");
        real_ioctl = dlsym(RTLD_NEXT, "ioctl");
        real_close = dlsym(RTLD_NEXT, "close");
    }
}

/* Whether camera `number` is plugged in, per the presence file. */
static int camera_present(int number) {
    const char *path = getenv("STUBCAM_PRESENT");
    if (!path) {
        return 1;
    }
    int fd = real_open(path, O_RDONLY | O_CLOEXEC);
    if (fd < 0) {
        return errno == ENOENT;
    }
    char text[256];
    ssize_t n = read(fd, text, sizeof(text) - 1);
    real_close(fd);
    if (n <= 0) {
        return 0;
    }
    text[n] = '\0';
    for (char *p = text; *p; p++) {
        if (*p >= '0' && *p <= '9' && strtol(p, NULL, 10) == number
                && (p == text || p[-1] < '0' || p[-1] > '9')) {
            return 1;
        }
    }
    return 0;
}

static struct camera *camera_for(int fd) {
    return (fd >= 0 && fd < MAX_FDS) ? cameras[fd] : NULL;
}

/* The camera's size nearest to the one asked for. */
static struct size nearest_size(int number, int width, int height) {
    struct size best = camera_sizes[number][0];
    long best_distance = -1;
    for (int i = 0; camera_sizes[number][i].width; i++) {
        struct size s = camera_sizes[number][i];
        long distance = labs((long) s.width * s.height - (long) width * height)
                + labs((long) s.width - width) + labs((long) s.height - height);
        if (best_distance < 0 || distance < best_distance) {
            best = s;
            best_distance = distance;
        }
    }
    return best;
}

static void fill_format(struct camera *cam, struct v4l2_format *format, int width, int height) {
    format->type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
    format->fmt.pix.width = width;
    format->fmt.pix.height = height;
    format->fmt.pix.pixelformat = V4L2_PIX_FMT_BGR24;
    format->fmt.pix.field = V4L2_FIELD_NONE;
    format->fmt.pix.bytesperline = width * 3;
    format->fmt.pix.sizeimage = width * height * 3;
    format->fmt.pix.colorspace = V4L2_COLORSPACE_SRGB;
    (void) cam;
}

static void fill_buffer(struct camera *cam, struct v4l2_buffer *buf, int index) {
    buf->index = index;
    buf->type = V4L2_BUF_TYPE_VIDEO_CAPTURE;
    buf->memory = V4L2_MEMORY_MMAP;
    buf->m.offset = index * cam->buffer_size;
    buf->length = cam->width * cam->height * 3;
    buf->bytesused = buf->length;
    buf->field = V4L2_FIELD_NONE;
    buf->flags = V4L2_BUF_FLAG_MAPPED;
    for (int i = 0; i < cam->queued; i++) {
        if (cam->queue[i] == index) {
            buf->flags |= V4L2_BUF_FLAG_QUEUED;
        }
    }
}

/* Draws frame `sequence` of the camera into cam->frame (BGR). */
static void draw_frame(struct camera *cam, unsigned int sequence) {
    static const unsigned char bars[8][3] = {   /* RGB */
        {255, 255, 255}, {255, 255, 0}, {0, 255, 255}, {0, 255, 0},
        {255, 0, 255}, {255, 0, 0}, {0, 0, 255}, {0, 0, 0},
    };
    int w = cam->width;
    int h = cam->height;
    int bar_width = w / 8;
    int shift = (sequence * (w / 120 + 1)) % w;
    int ramp_top = h - h / 6;
    int marker = h / 8;
    for (int y = 0; y < h; y++) {
        unsigned char *row = cam->frame + (size_t) y * w * 3;
        for (int x = 0; x < w; x++) {
            unsigned char r, g, b;
            if (y >= ramp_top) {
                r = g = b = (unsigned char) (x * 255 / (w - 1));
            } else if (x < marker && y < marker) {
                r = g = b = 255;
            } else {
                const unsigned char *c = bars[((x + shift) % w) / bar_width % 8];
                /* camera 1 shows the bars with its colour channels turned */
                r = cam->number ? c[2] : c[0];
                g = cam->number ? c[0] : c[1];
                b = cam->number ? c[1] : c[2];
            }
            row[x * 3] = b;
            row[x * 3 + 1] = g;
            row[x * 3 + 2] = r;
        }
    }
}

/* Waits for the next frame time at FPS frames a second. */
static void pace(struct camera *cam) {
    struct timespec now;
    clock_gettime(CLOCK_MONOTONIC, &now);
    long long now_ns = now.tv_sec * 1000000000LL + now.tv_nsec;
    long long next_ns = cam->next_frame.tv_sec * 1000000000LL + cam->next_frame.tv_nsec;
    if (next_ns > now_ns) {
        struct timespec wait = {(next_ns - now_ns) / 1000000000LL, (next_ns - now_ns) % 1000000000LL};
        nanosleep(&wait, NULL);
    } else if (now_ns - next_ns > 1000000000LL / FPS) {
        next_ns = now_ns;
    }
    next_ns += 1000000000LL / FPS;
    cam->next_frame.tv_sec = next_ns / 1000000000LL;
    cam->next_frame.tv_nsec = next_ns % 1000000000LL;
}

static void release_camera(struct camera *cam) {
    free(cam->frame);
    free(cam);
}

/* Ends a dequeue's use of the camera; called with the lock held. */
static int leave(struct camera *cam, int error) {
    cam->users--;
    if (cam->closed && cam->users == 0) {
        release_camera(cam);
    }
    pthread_mutex_unlock(&lock);
    if (error) {
        errno = error;
        return -1;
    }
    return 0;
}

static int dequeue(int fd, struct camera *cam, struct v4l2_buffer *buf) {
    if (!camera_present(cam->number)) {
        errno = ENODEV;
        return -1;
    }
    pthread_mutex_lock(&lock);
    cam->users++;
    if (!cam->streaming || cam->queued == 0) {
        return leave(cam, cam->streaming ? EAGAIN : EINVAL);
    }
    pthread_mutex_unlock(&lock);

    pace(cam);

    pthread_mutex_lock(&lock);
    if (cam->closed || !cam->streaming || cam->queued == 0) {
        return leave(cam, EINVAL);
    }
    int index = cam->queue[0];
    memmove(cam->queue, cam->queue + 1, (cam->queued - 1) * sizeof(int));
    cam->queued--;
    unsigned int sequence = cam->sequence++;
    draw_frame(cam, sequence);
    pwrite(fd, cam->frame, (size_t) cam->width * cam->height * 3, (off_t) index * cam->buffer_size);
    fill_buffer(cam, buf, index);
    buf->flags |= V4L2_BUF_FLAG_DONE;
    buf->sequence = sequence;
    gettimeofday(&buf->timestamp, NULL);
    return leave(cam, 0);
}

static int request_buffers(int fd, struct camera *cam, struct v4l2_requestbuffers *req) {
    if (req->memory != V4L2_MEMORY_MMAP) {
        errno = EINVAL;
        return -1;
    }
    if (cam->streaming) {
        errno = EBUSY;
        return -1;
    }
    int count = req->count > MAX_BUFFERS ? MAX_BUFFERS : (int) req->count;
    long page = sysconf(_SC_PAGESIZE);
    size_t frame_size = (size_t) cam->width * cam->height * 3;
    cam->buffer_size = (frame_size + page - 1) / page * page;
    cam->buffer_count = count;
    cam->queued = 0;
    if (ftruncate(fd, (off_t) count * cam->buffer_size) != 0) {
        return -1;
    }
    free(cam->frame);
    cam->frame = count ? malloc(frame_size) : NULL;
    req->count = count;
    return 0;
}

static int camera_ioctl(int fd, struct camera *cam, unsigned long request, void *arg) {
    switch (request) {
    case VIDIOC_QUERYCAP: {
        struct v4l2_capability *cap = arg;
        memset(cap, 0, sizeof(*cap));
        strcpy((char *) cap->driver, "stubcam");
        snprintf((char *) cap->card, sizeof(cap->card), "Stub Camera %d", cam->number);
        snprintf((char *) cap->bus_info, sizeof(cap->bus_info), "platform:stubcam-%d", cam->number);
        cap->version = 0x060100;
        cap->device_caps = V4L2_CAP_VIDEO_CAPTURE | V4L2_CAP_STREAMING;
        cap->capabilities = cap->device_caps | V4L2_CAP_DEVICE_CAPS;
        return 0;
    }
    case VIDIOC_G_INPUT:
        *(int *) arg = 0;
        return 0;
    case VIDIOC_S_INPUT:
        if (*(int *) arg == 0) {
            return 0;
        }
        break;
    case VIDIOC_ENUMINPUT: {
        struct v4l2_input *input = arg;
        if (input->index != 0) {
            break;
        }
        memset(input, 0, sizeof(*input));
        strcpy((char *) input->name, "Camera");
        input->type = V4L2_INPUT_TYPE_CAMERA;
        return 0;
    }
    case VIDIOC_G_FMT: {
        struct v4l2_format *format = arg;
        if (format->type != V4L2_BUF_TYPE_VIDEO_CAPTURE) {
            break;
        }
        fill_format(cam, format, cam->width, cam->height);
        return 0;
    }
    case VIDIOC_S_FMT:
    case VIDIOC_TRY_FMT: {
        struct v4l2_format *format = arg;
        if (format->type != V4L2_BUF_TYPE_VIDEO_CAPTURE) {
            break;
        }
        struct size s = nearest_size(cam->number, format->fmt.pix.width, format->fmt.pix.height);
        if (request == VIDIOC_S_FMT) {
            if (cam->streaming || cam->buffer_count) {
                errno = EBUSY;
                return -1;
            }
            cam->width = s.width;
            cam->height = s.height;
        }
        fill_format(cam, format, s.width, s.height);
        return 0;
    }
    case VIDIOC_G_PARM:
    case VIDIOC_S_PARM: {
        struct v4l2_streamparm *parm = arg;
        if (parm->type != V4L2_BUF_TYPE_VIDEO_CAPTURE) {
            break;
        }
        memset(&parm->parm, 0, sizeof(parm->parm));
        parm->parm.capture.capability = V4L2_CAP_TIMEPERFRAME;
        parm->parm.capture.timeperframe.numerator = 1;
        parm->parm.capture.timeperframe.denominator = FPS;
        return 0;
    }
    case VIDIOC_REQBUFS:
        return request_buffers(fd, cam, arg);
    case VIDIOC_QUERYBUF: {
        struct v4l2_buffer *buf = arg;
        if (buf->index >= (unsigned) cam->buffer_count) {
            break;
        }
        fill_buffer(cam, buf, buf->index);
        return 0;
    }
    case VIDIOC_QBUF: {
        struct v4l2_buffer *buf = arg;
        if (buf->index >= (unsigned) cam->buffer_count) {
            break;
        }
        pthread_mutex_lock(&lock);
        int already = 0;
        for (int i = 0; i < cam->queued; i++) {
            already |= cam->queue[i] == (int) buf->index;
        }
        if (!already) {
            cam->queue[cam->queued++] = buf->index;
        }
        pthread_mutex_unlock(&lock);
        fill_buffer(cam, buf, buf->index);
        return 0;
    }
    case VIDIOC_DQBUF:
        return dequeue(fd, cam, arg);
    case VIDIOC_STREAMON:
        cam->streaming = 1;
        clock_gettime(CLOCK_MONOTONIC, &cam->next_frame);
        return 0;
    case VIDIOC_STREAMOFF:
        pthread_mutex_lock(&lock);
        cam->streaming = 0;
        cam->queued = 0;
        pthread_mutex_unlock(&lock);
        return 0;
    }
    errno = EINVAL;
    return -1;
}

int open(const char *path, int flags, ...) {
    load_real();
    mode_t mode = 0;
    if (flags & (O_CREAT | O_TMPFILE)) {
        va_list args;
        va_start(args, flags);
        mode = va_arg(args, mode_t);
        va_end(args);
    }
    int number;
    char rest;
    if (sscanf(path, "/dev/video%d%c", &number, &rest) == 1 && number >= 0 && number < CAMERA_COUNT) {
        if (!camera_present(number)) {
            errno = ENOENT;
            return -1;
        }
        int fd = memfd_create("stubcam", MFD_CLOEXEC);
        if (fd < 0 || fd >= MAX_FDS) {
            if (fd >= 0) {
                real_close(fd);
            }
            errno = EMFILE;
            return -1;
        }
        struct camera *cam = calloc(1, sizeof(*cam));
        cam->number = number;
        cam->width = camera_sizes[number][0].width;
        cam->height = camera_sizes[number][0].height;
        pthread_mutex_lock(&lock);
        cameras[fd] = cam;
        pthread_mutex_unlock(&lock);
        return fd;
    }
    return real_open(path, flags, mode);
}

int ioctl(int fd, unsigned long request, ...) {
    load_real();
    va_list args;
    va_start(args, request);
    void *arg = va_arg(args, void *);
    va_end(args);
    struct camera *cam = camera_for(fd);
    if (cam) {
        return camera_ioctl(fd, cam, request, arg);
    }
    return real_ioctl(fd, request, arg);
}

int close(int fd) {
    load_real();
    struct camera *cam = camera_for(fd);
    if (cam) {
        pthread_mutex_lock(&lock);
        cameras[fd] = NULL;
        if (cam->users) {
            cam->closed = 1;
        } else {
            release_camera(cam);
        }
        pthread_mutex_unlock(&lock);
    }
    return real_close(fd);
}
