/*
 * Checks CameraModel's timestamp guards for recording: video and audio each track their own last
 * value, and each new value rises above that last value.
 */
package lljh.model;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.Test;

class CameraModelTest {

    @Test
    void videoTimestampsRiseByAtLeastTheMinimumStep() {
        CameraModel model = new CameraModel();
        assertEquals(1000, model.nextVideoTimestampMicros(1000));
        // With a step, the result is the larger of the input and the last value plus the step.
        // Here 1000 + 33333 = 34333 beats 20000, while 80000 beats 34333 + 33333 = 67666. Without
        // a step the minimum rise is 1, so a repeated 80000 becomes 80001.
        assertEquals(34333, model.nextVideoTimestampMicros(20000, 33333));
        assertEquals(80000, model.nextVideoTimestampMicros(80000, 33333));
        assertEquals(80001, model.nextVideoTimestampMicros(80000));
        model.resetVideoTimestampMicros();
        assertEquals(1, model.nextVideoTimestampMicros(0));
    }

    @Test
    void audioTimestampsRiseStrictlyAndApartFromVideo() {
        CameraModel model = new CameraModel();
        model.nextVideoTimestampMicros(900000);
        assertEquals(500, model.nextAudioTimestampMicros(500));
        assertEquals(501, model.nextAudioTimestampMicros(500));
        // Audio is unaffected by the video value 900000 and rises by 1 each time, so the lower
        // input 400 gives 502.
        assertEquals(502, model.nextAudioTimestampMicros(400));
        model.resetAudioTimestampMicros();
        assertEquals(10, model.nextAudioTimestampMicros(10));
    }
}
