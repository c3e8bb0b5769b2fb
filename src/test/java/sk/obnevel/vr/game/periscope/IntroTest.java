/*
 * Robolectric test of the game's ending: a level 10 win through LevelsTest.play, then the
 * finished-screen tap that starts Intro, then Intro played to its end. Intro's renderer is driven
 * by hand, one onDrawFrame per step with no GL surface. Meanwhile CountingGLES20 counts draw calls
 * and the SoundPool shadow records cues. The test checks each frame's draw count, the frames and
 * volumes of the cues, the frame Intro finishes on, and that the waiting MainMenu is back.
 */
package sk.obnevel.vr.game.periscope;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.media.SoundPool;
import android.opengl.GLES20;

import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowGLES20;
import org.robolectric.shadows.ShadowSoundPool;
import org.robolectric.util.ReflectionHelpers;

import sk.obnevel.vr.game.periscope.scenarios.Scenario;
import sk.obnevel.vr.game.periscope.scene.Torpedo;

/** The ending: level 10 won by play, the tap starts Intro, which plays to its end. */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w780dp-h360dp-land-xhdpi", shadows = IntroTest.CountingGLES20.class)
public class IntroTest {
    /** Counts drawn quads (Square.draw: one glDrawElements each). */
    @Implements(GLES20.class)
    public static class CountingGLES20 extends ShadowGLES20 {
        /**
         * Static and never reset, so it keeps counting across frames; per-frame counts are
         * differences taken around each draw.
         */
        static int drawn;

        @Implementation
        protected static void glDrawElements(int mode, int count, int type, int offset) {
            drawn++;
        }
    }

    @Test
    public void level10WonByPlayStartsIntroWhichPlaysItsPanelsSubtitlesAndCuesThenTheMenuIsBack() throws Exception {
        // The menu is opened first, so it is still underneath the game and Intro at the end.
        MainMenu menu = Robolectric.buildActivity(MainMenu.class).setup().get();
        Torpedo.launch_mode_triple = Torpedo.launch_mode_tandem = 0;
        GameActivity ga = Play.start(10);
        assertEquals(Scenario.SCENARIO_SUCCEEDED, LevelsTest.play(ga, LevelsTest.ENEMY, 60000));
        assertTrue(Play.until(ga, 15000, () -> ga.isGameFinishedScr));
        Play.tap(ga, 0.8f, 0.4f);
        Intent next = shadowOf(ga).getNextStartedActivity();
        assertEquals(Intro.class.getName(), next.getComponent().getClassName());
        assertTrue(ga.isFinishing());
        // The game is torn down before Intro is built, so only Intro runs from here on.
        Play.controller.pause().stop().destroy();

        ActivityController<Intro> c = Robolectric.buildActivity(Intro.class, next).setup();
        Intro intro = c.get();
        // OpenGLRenderer is an inner class, so it is built on this Intro and set up with null GL
        // arguments at Play's screen size.
        Intro.OpenGLRenderer r = intro.new OpenGLRenderer();
        r.onSurfaceCreated(null, null);
        r.onSurfaceChanged(null, Play.W, Play.H);
        assertTrue("music", ReflectionHelpers.<MediaPlayer>getField(intro, "mediaPlayer").isPlaying());
        // The shadow's private played list is live: cues played during a frame appear as new
        // entries at its end.
        List<ShadowSoundPool.Playback> cues = ReflectionHelpers.getField(
                shadowOf(ReflectionHelpers.<SoundPool>getField(intro, "soundPool")), "playedSounds");
        List<String> timeline = new ArrayList<>();
        int frame = 0;
        for (; frame < 2700 && !intro.isFinishing(); frame++) {
            int drawn = CountingGLES20.drawn, played = cues.size();
            r.onDrawFrame(null);
            // Subtitle windows are frames 141 to 599, 801 to 999 and 2001 to 2199.
            boolean subtitle = frame > 140 && frame < 600 || frame > 800 && frame < 1000 || frame > 2000 && frame < 2200;
            assertEquals("frame " + frame + ": five panels and a subtitle in its window", subtitle ? 6 : 5, CountingGLES20.drawn - drawn);
            // Records the frame and left volume of the first new cue, such as 950:0.8.
            if (cues.size() > played) timeline.add(frame + ":" + cues.get(played).leftVolume);
        }
        assertEquals("button press, bzzz, fade in", List.of("950:0.8", "1450:0.5", "2250:0.3"), timeline);
        // Frame 2600 is the last one drawn: Intro starts finishing during it, the loop's increment
        // makes frame 2601, and the finishing check then stops the loop.
        assertEquals("finishes after its last frame", 2601, frame);
        c.pause().stop().destroy();
        assertTrue(MainMenu._inActivityStack);
        assertFalse("the menu is there again", menu.isFinishing());
    }
}
