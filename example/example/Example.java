// The game engine's part: lists the devices and drives them as the engine's scripts do, printing
// what each job gives. Android is Robolectric; the camera is the stand-in in stubs/camera, the
// microphone Robolectric's. Run with: mvn -B -q -Pexample test
package example;

import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.media.AudioDeviceInfo;
import android.media.AudioManager;
import android.os.Looper;

import api.natsuite.natdevice.AudioDevice;
import api.natsuite.natdevice.CameraDevice;
import api.natsuite.natdevice.CameraDeviceTest;

import camera.CameraDeviceStandIn;
import camera.CameraImageStandIn;
import camera.CaptureSessionStandIn;

import java.util.Arrays;
import java.util.concurrent.atomic.AtomicInteger;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.AudioDeviceInfoBuilder;
import org.robolectric.shadows.ShadowAudioRecord;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = { CaptureSessionStandIn.class, CameraDeviceStandIn.class, CameraImageStandIn.class })
public class Example {

    /** The engine's main loop: runs what is posted to the main thread until `count` is reached. */
    private static void loopUntil (AtomicInteger value, int count) throws InterruptedException {
        // At most 500 rounds of a looper pass and a 10 ms sleep, about five seconds; if the count
        // is never reached the method simply returns.
        for (int i = 0; i < 500 && value.get() < count; ++i) {
            idle();
            Thread.sleep(10);
        }
    }

    private static void idle () {
        // Runs every task already posted to the main looper, where preview frames and photos reach
        // their handlers.
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void run () throws Exception {
        // The device's cameras: a back one and a front one
        CameraDeviceTest.addCamera("0", false, true);
        // Both cameras offer YUV output, which devices() requires, and they are listed in the
        // order added, so devices()[0] below is the back camera "0".
        CameraDeviceTest.addCamera("1", true, true);
        for (CameraDevice camera : CameraDevice.devices())
            System.out.printf("camera %s: front %b, flash %b, torch %b, exposure point %b lock %b, focus point %b lock %b, white balance lock %b, FOV %.1f x %.1f, exposure bias %.2f to %.2f, max zoom %.1f%n",
                camera.uniqueID(), camera.frontFacing(), camera.flashSupported(), camera.torchSupported(),
                camera.exposurePointSupported(), camera.exposureLockSupported(), camera.focusPointSupported(), camera.focusLockSupported(),
                camera.whiteBalanceLockSupported(), camera.horizontalFOV(), camera.verticalFOV(), camera.minExposureBias(), camera.maxExposureBias(), camera.maxZoomRatio());

        // Preview from the back camera, which sees red (Y 81, U 90, V 240)
        CameraImageStandIn.setFrame((x, y) -> new int[] { 81, 90, 240 });
        CameraDevice camera = CameraDevice.devices()[0];
        // No offered size is 1280x720, so the preview gets 1280x960, as CameraDeviceTest expects
        // for this request.
        camera.setPreviewResolution(1280, 720);
        camera.setFrameRate(30);
        // Portrait turns the back camera's frames a quarter, so the handler sees 960x1280 rather
        // than 1280x960.
        camera.setOrientation(CameraDevice.ORIENTATION_PORTRAIT);
        System.out.println("preview " + camera.previewResolution() + " at " + camera.frameRate() + " fps, photo " + camera.photoResolution());
        AtomicInteger frames = new AtomicInteger(), photos = new AtomicInteger();
        // The first pixel is read inside the handler because the buffer is reused; for this red
        // frame it prints 238 14 14 255, as CameraPreviewTest expects, with & 0xFF giving 0 to
        // 255.
        camera.startRunning((buffer, width, height, timestamp) -> {
            System.out.printf("frame %d: %dx%d, first pixel RGBA %d %d %d %d%n", frames.incrementAndGet(), width, height,
                buffer.get(0) & 0xFF, buffer.get(1) & 0xFF, buffer.get(2) & 0xFF, buffer.get(3) & 0xFF);
        });
        idle();
        System.out.println("running " + camera.running());
        for (int i = 1; i <= 3; ++i) {
            // Each nextFrame posts one preview frame; loopUntil pumps the looper until the handler
            // has counted frame i.
            CaptureSessionStandIn.nextFrame();
            loopUntil(frames, i);
        }
        camera.capturePhoto((buffer, width, height, timestamp) -> {
            System.out.printf("photo: %dx%d%n", width, height);
            photos.incrementAndGet();
        });
        // The preview goes on while focus locks, until the photo is taken
        while (photos.get() < 1 && frames.get() < 100) {
            // Focus locks only in a frame after the one carrying the trigger, so frames must keep
            // coming before the photo is taken; 100 frames cap the loop.
            CaptureSessionStandIn.nextFrame();
            loopUntil(frames, frames.get() + 1);
        }
        // Zoom 2 crops the 4000x3000 active array to its central 2000x1500.
        camera.setZoomRatio(2f);
        camera.setTorchEnabled(true);
        camera.setFlashMode(CameraDevice.FLASH_AUTO);
        System.out.println("zoom " + camera.zoomRatio() + ", torch " + camera.torchEnabled() + ", flash mode " + camera.flashMode() + " (auto)");
        camera.stopRunning();
        idle();
        System.out.println("running " + camera.running());

        // The device's microphone, hearing a 440 Hz tone at half scale
        AudioManager manager = (AudioManager)RuntimeEnvironment.getApplication().getSystemService(Context.AUDIO_SERVICE);
        // One built-in microphone, so devices()[0] below is it; per AudioDeviceTest it is named
        // after Build.MODEL and has no echo cancellation.
        shadowOf(manager).setInputDevices(Arrays.asList(AudioDeviceInfoBuilder.newBuilder().setType(AudioDeviceInfo.TYPE_BUILTIN_MIC).build()));
        AtomicInteger played = new AtomicInteger();
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInShortArray (short[] buffer, int offset, int size, boolean isBlocking) {
                // 0x3FFF is half of the 16-bit peak 0x7FFF, and played numbers samples across
                // reads so the sine never jumps; divided by 0x7FFF, as AudioDeviceTest shows, the
                // peak prints as 0.500.
                for (int i = 0; i < size; ++i)
                    buffer[offset + i] = (short)(0x3FFF * Math.sin(2 * Math.PI * 440 * played.getAndIncrement() / 44100));
                return size;
            }
        });
        AudioDevice microphone = AudioDevice.devices()[0];
        System.out.println("microphone " + microphone.uniqueID() + ": " + microphone.name() + ", echo cancellation " + microphone.echoCancellation());
        microphone.setSampleRate(44100);
        microphone.setChannelCount(1);
        AtomicInteger samples = new AtomicInteger();
        float[] peak = { 0 };
        // The handler runs off the main thread, which only sleeps while samples grows; the
        // one-element array lets the lambda keep the peak.
        microphone.startRunning((sampleBuffer, timestamp) -> {
            for (float sample : sampleBuffer)
                peak[0] = Math.max(peak[0], Math.abs(sample));
            samples.addAndGet(sampleBuffer.length);
        });
        while (samples.get() < 44100) Thread.sleep(10);
        System.out.println("running " + microphone.running());
        microphone.stopRunning();
        // The count can pass 44100, as a whole buffer is added before the wait loop sees it.
        System.out.printf("recorded %d samples, peak %.3f, running %b%n", samples.get(), peak[0], microphone.running());
    }
}
