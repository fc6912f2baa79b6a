//
//  NatDevice.c
//  Native frame conversion for api.natsuite.natdevice.internal.PixelBufferAttachment
//

#include <jni.h>
#include <stdint.h>

static inline uint8_t clamp (float value) {
    return value < 0.f ? 0 : value > 255.f ? 255 : (uint8_t)(value + 0.5f);
}

/**
 * Converts one YUV 4:2:0 frame into RGBA (turned clockwise by `orientation` quarter turns, then
 * each row reversed when `mirror` is set) and into tightly packed planar I420 (not turned).
 */
JNIEXPORT void JNICALL Java_api_natsuite_natdevice_internal_PixelBufferAttachment_copyFrame (
    JNIEnv* env,
    jobject self,
    jobject yBuffer,
    jint yStride,
    jobject uBuffer,
    jint uStride,
    jobject vBuffer,
    jint vStride,
    jint uvPixelStride,
    jobject outRGBABuffer,
    jobject outYUVBuffer,
    jint width,
    jint height,
    jint orientation,
    jboolean mirror
) {
    const uint8_t* yPlane = (*env)->GetDirectBufferAddress(env, yBuffer);
    const uint8_t* uPlane = (*env)->GetDirectBufferAddress(env, uBuffer);
    const uint8_t* vPlane = (*env)->GetDirectBufferAddress(env, vBuffer);
    uint8_t* rgba = (*env)->GetDirectBufferAddress(env, outRGBABuffer);
    uint8_t* yuv = (*env)->GetDirectBufferAddress(env, outYUVBuffer);
    // Odd orientations swap the output width and height
    const int outWidth = orientation % 2 == 1 ? height : width;
    const int halfWidth = width / 2, halfHeight = height / 2;
    uint8_t* outU = yuv + width * height;
    uint8_t* outV = outU + halfWidth * halfHeight;
    for (int y = 0; y < height; ++y)
        for (int x = 0; x < width; ++x) {
            // Full-range BT.601 colour
            const float Y = yPlane[y * yStride + x];
            const float U = uPlane[(y / 2) * uStride + (x / 2) * uvPixelStride] - 128.f;
            const float V = vPlane[(y / 2) * vStride + (x / 2) * uvPixelStride] - 128.f;
            // Position in the image turned clockwise
            int dx = x, dy = y;
            switch (orientation) {
                case 1: dx = height - 1 - y; dy = x; break;
                case 2: dx = width - 1 - x; dy = height - 1 - y; break;
                case 3: dx = y; dy = width - 1 - x; break;
            }
            if (mirror)
                dx = outWidth - 1 - dx;
            uint8_t* pixel = rgba + 4 * (dy * outWidth + dx);
            pixel[0] = clamp(Y + 1.402f * V);
            pixel[1] = clamp(Y - 0.344136f * U - 0.714136f * V);
            pixel[2] = clamp(Y + 1.772f * U);
            pixel[3] = 255;
            yuv[y * width + x] = (uint8_t)Y;
        }
    // Chroma planes, packed
    for (int y = 0; y < halfHeight; ++y)
        for (int x = 0; x < halfWidth; ++x) {
            outU[y * halfWidth + x] = uPlane[y * uStride + x * uvPixelStride];
            outV[y * halfWidth + x] = vPlane[y * vStride + x * uvPixelStride];
        }
}
