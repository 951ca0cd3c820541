/*
 * Drives the Translator activity under Robolectric by typing into the box and clicking its
 * buttons, then checks the written mp3 file, the progress dialog, toasts, media players and
 * started intents. Setup makes every media source a one-second clip, records each media player the
 * activity creates, and runs async tasks inline on the calling thread. With that setup, a click
 * followed by idling the main looper completes a whole conversion. Helpers rebuild the expected
 * bytes from raw resources, locate the output file, and tell whether a file is the source of a
 * started player.
 */
package es.raltevo;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Intent;
import android.content.res.Configuration;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Vector;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Runs each job through the activity that the launcher intent starts, as the layout wires it. */
@RunWith(RobolectricTestRunner.class)
public class TranslatorTest {
    /**
     * Filled by the create listener in creation order; tests compare its size before and after
     * clicks to learn whether a click made a new player.
     */
    private final List<ShadowMediaPlayer> players = new ArrayList<>();
    private Intent start;
    private ActivityController<Translator> controller;
    private Translator activity;

    @Before
    public void launch() {
        // Every data source reports a 1000 ms duration and no preparation delay, so players
        // prepare and start without real audio and finish after one second of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(shadow));
        // Running tasks on the calling thread means the background work ends inside execute, and
        // what it posts back runs once the main looper is idled.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        // Taking the launcher intent from the package manager also covers the manifest, which must
        // name Translator as the launch activity.
        start = RuntimeEnvironment.getApplication().getPackageManager().getLaunchIntentForPackage("es.raltevo");
        controller = Robolectric.buildActivity(Translator.class, start).setup();
        activity = controller.get();
    }

    private void convert(String text) {
        EditText caja = activity.findViewById(R.id.caja);
        caja.setText(text);
        shadowOf(activity).setCurrentFocus(caja);
        click(R.id.botonConvertir);
    }

    private void click(int button) {
        activity.findViewById(button).performClick();
        // Idling runs everything the click posted, such as task results and dialog dismissal,
        // before the caller asserts anything.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static File written(String name) {
        // Tests pass the name already lowercased, since the activity names the file after the
        // lowercased text.
        return new File(Environment.getExternalStorageDirectory().getAbsolutePath(), "R2D2Translator/" + name + ".mp3");
    }

    /**
     * Concatenates the raw clips in argument order, which is the byte layout a converted file must
     * have; clips(h, o, l, a) gives the bytes of h, then o, l and a.
     */
    private byte[] clips(int... ids) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int id : ids) {
            try (InputStream in = activity.getResources().openRawResource(id)) {
                in.transferTo(out);
            }
        }
        return out.toByteArray();
    }

    private boolean playing(File file) {
        DataSource source = DataSource.toDataSource(file.getPath());
        // A file counts only if some recorded player both has it as data source and is in STARTED;
        // a prepared or completed player does not.
        return players.stream().anyMatch(p -> source.equals(p.getDataSource())
                && p.getState() == ShadowMediaPlayer.State.STARTED);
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

    @Test
    public void convertWritesTheClipsOfTheTextAndPlaysThem() throws IOException {
        convert("Hola");
        File file = written("hola");
        // Each letter of "Hola" contributes its own clip in order, and the file name is the
        // lowercased text.
        assertArrayEquals(clips(R.raw.h, R.raw.o, R.raw.l, R.raw.a), Files.readAllBytes(file.toPath()));
        ProgressDialog dialog = (ProgressDialog) ShadowDialog.getLatestDialog();
        assertEquals(activity.getString(R.string.TituloDialogo1), shadowOf(dialog).getTitle());
        // The dialog was shown with the expected title and is dismissed by the time the conversion
        // finished.
        assertFalse(dialog.isShowing());
        assertTrue(playing(file));
        assertEquals(View.VISIBLE, visibility(R.id.botonPlay));
        assertEquals(View.VISIBLE, visibility(R.id.botonShare));
    }

    @Test
    public void lettersAreLowercasedCedillaAndEnyeBorrowClipsAndTheRestIsSkipped() throws IOException {
        convert("Ça Ñ1!");
        // Ç borrows the z clip and Ñ the n clip, while the space, the digit and the mark add no
        // bytes but stay in the file name "ça ñ1!".
        assertArrayEquals(clips(R.raw.z, R.raw.a, R.raw.n), Files.readAllBytes(written("ça ñ1!").toPath()));
    }

    @Test
    public void emptyBoxNoLettersOrAFailedWriteLeavePlayAndShareIdle() {
        // Empty text only toasts: no dialog is ever created.
        convert("");
        assertEquals(activity.getString(R.string.EnterText), ShadowToast.getTextOfLatestToast());
        assertNull(ShadowDialog.getLatestDialog());
        assertEquals(View.INVISIBLE, visibility(R.id.botonPlay));

        // "123" has no letters, so the dialog opens and closes but no folder is created, and play
        // and share stay inert.
        convert("123");
        assertFalse(written("123").getParentFile().exists());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        int created = players.size();
        click(R.id.botonPlay);
        click(R.id.botonShare);
        assertEquals(created, players.size());
        assertNull(shadowOf(activity).getNextStartedActivity());

        convert("hola");
        // Two seconds lets the one-second playback of hola complete before the next conversion.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        // A directory sitting where adios.mp3 must go makes the write fail; the error toast
        // follows, and play and share stay idle even though hola succeeded earlier.
        assertTrue(written("adios").mkdirs());
        convert("adios");
        assertEquals(activity.getString(R.string.ErrorMSG), ShadowToast.getTextOfLatestToast());
        created = players.size();
        click(R.id.botonPlay);
        click(R.id.botonShare);
        assertEquals(created, players.size());
        assertNull(shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void playPlaysTheLastFileAgainButNotWhilePlaying() {
        convert("hola");
        // Waiting past the clip's end lets the play button start a fresh player.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        int created = players.size();
        click(R.id.botonPlay);
        assertEquals(created + 1, players.size());
        assertTrue(playing(written("hola")));
        // A second click while the new player is still started creates no further player.
        click(R.id.botonPlay);
        assertEquals(created + 1, players.size());
    }

    @Test
    public void shareOffersTheFileInAChooser() {
        convert("hola");
        click(R.id.botonShare);
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser title is the share message followed directly by the file's name.
        assertEquals(activity.getString(R.string.ShareMSG) + "hola", chooser.getCharSequenceExtra(Intent.EXTRA_TITLE).toString());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("audio/mp3", send.getType());
        assertEquals(Uri.fromFile(written("hola")), send.getParcelableExtra(Intent.EXTRA_STREAM));
    }

    @Test
    public void rotationKeepsTheNameAndTheFileAndDestroyDismissesTheDialog() {
        convert("Hola");
        Configuration landscape = new Configuration(activity.getResources().getConfiguration());
        landscape.orientation = Configuration.ORIENTATION_LANDSCAPE;
        // The activity is recreated as a new instance, yet nombre and bandera must keep their
        // values and the share must still point at hola.mp3.
        controller.configurationChange(landscape);
        Translator rotated = controller.get();
        assertTrue(rotated != activity);
        assertEquals("hola", ReflectionHelpers.getField(rotated, "nombre"));
        assertTrue((Boolean) ReflectionHelpers.getField(rotated, "bandera"));
        activity = rotated;
        assertEquals(View.VISIBLE, visibility(R.id.botonPlay));
        click(R.id.botonShare);
        Intent send = shadowOf(activity).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(written("hola")), send.getParcelableExtra(Intent.EXTRA_STREAM));

        // An executor that drops tasks keeps the conversion from finishing, so the dialog is still
        // showing when destroy dismisses it.
        ShadowPausedAsyncTask.overrideExecutor(task -> { });
        convert("adios");
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        controller.destroy();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void mergeWritesTheClipsToFinalMp3AndPlaysIt() throws IOException {
        Vector<InputStream> clips = new Vector<>();
        clips.add(activity.getResources().openRawResource(R.raw.r));
        clips.add(activity.getResources().openRawResource(R.raw.d));
        // Given a Vector of two open raw streams, the task writes final.mp3 at the root of
        // external storage with the clips in order, then plays it.
        new Fusionante(activity).execute(clips);
        shadowOf(Looper.getMainLooper()).idle();
        File file = new File(Environment.getExternalStorageDirectory(), "final.mp3");
        assertArrayEquals(clips(R.raw.r, R.raw.d), Files.readAllBytes(file.toPath()));
        assertTrue(playing(file));

        assertTrue(file.delete());
        // An empty vector must leave no final.mp3 behind.
        new Fusionante(activity).execute(new Vector<InputStream>());
        shadowOf(Looper.getMainLooper()).idle();
        assertFalse(file.exists());
    }
}
