package es.raltevo;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;

/** Runs each job through the activity that the launcher intent starts, as the layout wires it. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Intent start;
    private ActivityController<Translator> controller;
    private Translator activity;

    @Before
    public void launch() {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.raltevo");
        controller = Robolectric.buildActivity(Translator.class, start).setup();
        activity = controller.get();
    }

    private int visibility(int id) {
        return activity.findViewById(id).getVisibility();
    }

    @Test
    public void launchShowsTheScreenInTheJediFont() {
        assertEquals(Translator.class.getName(), start.getComponent().getClassName());
        for (int id : new int[] {R.id.Titulo, R.id.caja, R.id.texto1, R.id.botonConvertir}) {
            TextView view = activity.findViewById(id);
            assertEquals(View.VISIBLE, view.getVisibility());
            assertEquals("fonts/jedi.ttf", shadowOf(view.getTypeface()).getFontDescription().getFamilyName());
        }
        assertEquals(View.INVISIBLE, visibility(R.id.botonPlay));
        assertEquals(View.INVISIBLE, visibility(R.id.botonShare));
    }
}
