/*
 * Turns typed text into one MP3 by joining a recorded clip for each letter, then plays the result
 * and lets the user share it. lanzarTraduccion reads and lowercases the text box, storing it in
 * nombre. bucleConversor turns that text into an ordered vector of raw resource streams, and
 * MiTarea copies them back to back into R2D2Translator/<nombre>.mp3 on external storage. MiTarea
 * then stores the file path in direccion and starts playback on the activity's shared mp. The play
 * and share buttons only act once direccion is set, and nombre, direccion and bandera are carried
 * across configuration changes through DataRetained.
 */
package es.raltevo;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Vector;

public class Translator extends Activity {
    /**
     * Lowercased text from the latest obtenerTexto call; it names the output file and ends the
     * share chooser title.
     */
    private String nombre = null;

    private Typeface fuenteJedi;
    /**
     * A new dialog is built on each conversion; it stays null until the first one, which is why
     * onDestroy checks it.
     */
    private ProgressDialog dialogo1 = null;
    /**
     * Path of the last written file: null until a conversion writes one, and reset to null when
     * writing or playing fails, so play and share do nothing then.
     */
    private String direccion = null;
    private MiTarea tarea = null;
    /**
     * Set to true as soon as a conversion is launched; onCreate uses it to decide whether to
     * restore the other fields after a configuration change.
     */
    private boolean bandera = false;

    /**
     * Shared by the buttons and MiTarea; each new playback releases it and replaces it with a
     * fresh player.
     */
    private MediaPlayer mp = new MediaPlayer();


    @Override
    protected void onDestroy() {

        if (dialogo1 != null) {
            // Keeps the dialog from outliving the activity's window.
            dialogo1.dismiss();
        }
        super.onDestroy();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_translator);
        // Must follow setContentView because it looks views up; it also hides play and share, so
        // the restore below can show them again.
        transformarTipografia();

        //evitar que se muestre el teclado.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);


        //recuperar objeto de almacenamiento ante cambios de configuracion
        DataRetained contenedorDatos = (DataRetained) getLastNonConfigurationInstance();
        // Null on a normal launch; after a rotation it holds the object built in
        // onRetainNonConfigurationInstance.
        if (contenedorDatos == null) {
            //creacion por 1ª vez.
            bandera = false;
        } else {
            // nombre and direccion are restored only when a conversion has already run, and play
            // and share are shown again. Otherwise nombre stays null until the next read of the
            // text box.
            if (contenedorDatos.bandera) {
                bandera = true;
                nombre = contenedorDatos.nombre;
                direccion = contenedorDatos.direccion;
                visibilizar();
            }
        }
    }


    //guardar objetos en caso de cambios de configuracion
    @Override
    public Object onRetainNonConfigurationInstance() {

        // Only the three plain values are copied; DataRetained.tarea is left null, so a running
        // task is not handed over.
        DataRetained data = new DataRetained();
        data.nombre = nombre;
        data.direccion = direccion;
        data.bandera = bandera;

        return data;
    }

    public void transformarTipografia() {
        //establece fuente para titulo1
        fuenteJedi = Typeface.createFromAsset(getAssets(), "fonts/jedi.ttf");
        TextView titulo1 = (TextView) findViewById(R.id.Titulo);
        titulo1.setTypeface(fuenteJedi);

        //establece fuente para la caja
        EditText textoCaja = (EditText) findViewById(R.id.caja);
        textoCaja.setTypeface(fuenteJedi);

        //establece fuente para titulo2
        TextView titulo2 = (TextView) findViewById(R.id.texto1);
        titulo2.setTypeface(fuenteJedi);


        //establece fuente para boton de conversion
        Button boton = (Button) findViewById(R.id.botonConvertir);
        boton.setTypeface(fuenteJedi);

        Button botonPlay = (Button) findViewById(R.id.botonPlay);
        botonPlay.setTypeface(fuenteJedi);
        botonPlay.setVisibility(View.INVISIBLE);

        Button botonShare = (Button) findViewById(R.id.botonShare);
        botonShare.setTypeface(fuenteJedi);
        botonShare.setVisibility(View.INVISIBLE);

    }

    /**
     * Shows play and share, both when a conversion starts and when state is restored.
     */
    public void visibilizar() {
        Button botonPlay = (Button) findViewById(R.id.botonPlay);
        botonPlay.setTypeface(fuenteJedi);
        botonPlay.setVisibility(View.VISIBLE);

        Button botonShare = (Button) findViewById(R.id.botonShare);
        botonShare.setTypeface(fuenteJedi);
        botonShare.setVisibility(View.VISIBLE);

    }


    public String obtenerTexto() {
        TextView entrada = (TextView) findViewById(R.id.caja);
        // The concatenation turns the CharSequence into a String; lowercasing lets capitals match
        // the lowercase cases in bucleConversor.
        String texto = "" + entrada.getText();
        texto = texto.toLowerCase();
        nombre = texto;
        return texto;
    }


    /**
     * Adds one stream per recognised letter, in text order; for example "r2 d2" yields the r and d
     * clips, since digits, spaces and other characters are skipped. Text with no letters gives an
     * empty vector, and the streams opened here are read and closed by SequenceInputStream in
     * MiTarea.
     */
    public Vector<InputStream> bucleConversor(String entrada) {

        int tamaño = entrada.length();
        Vector<InputStream> listado = new Vector<InputStream>();

        for (int i = 0; i < tamaño; i++) {
            char letra = entrada.charAt(i);
            switch (letra) {

                case 'a':
                    listado.add(getResources().openRawResource(R.raw.a));
                    break;
                case 'b':
                    listado.add(getResources().openRawResource(R.raw.b));
                    break;

                case 'c':
                    listado.add(getResources().openRawResource(R.raw.c));
                    break;


                case 'd':
                    listado.add(getResources().openRawResource(R.raw.d));
                    break;

                case 'e':
                    listado.add(getResources().openRawResource(R.raw.e));
                    break;

                case 'f':
                    listado.add(getResources().openRawResource(R.raw.f));
                    break;

                case 'g':
                    listado.add(getResources().openRawResource(R.raw.g));
                    break;

                case 'h':
                    listado.add(getResources().openRawResource(R.raw.h));
                    break;

                case 'i':
                    listado.add(getResources().openRawResource(R.raw.i));
                    break;

                case 'j':
                    listado.add(getResources().openRawResource(R.raw.j));
                    break;

                case 'k':
                    listado.add(getResources().openRawResource(R.raw.k));
                    break;

                case 'l':
                    listado.add(getResources().openRawResource(R.raw.l));
                    break;

                case 'm':
                    listado.add(getResources().openRawResource(R.raw.m));
                    break;

                case 'n':
                    listado.add(getResources().openRawResource(R.raw.n));
                    break;

                case 'o':
                    listado.add(getResources().openRawResource(R.raw.o));
                    break;


                case 'p':
                    listado.add(getResources().openRawResource(R.raw.p));
                    break;

                case 'q':
                    listado.add(getResources().openRawResource(R.raw.q));
                    break;

                case 'r':
                    listado.add(getResources().openRawResource(R.raw.r));
                    break;

                case 's':
                    listado.add(getResources().openRawResource(R.raw.s));
                    break;

                case 't':
                    listado.add(getResources().openRawResource(R.raw.t));
                    break;

                case 'u':
                    listado.add(getResources().openRawResource(R.raw.u));
                    break;

                case 'v':
                    listado.add(getResources().openRawResource(R.raw.v));
                    break;

                case 'w':
                    listado.add(getResources().openRawResource(R.raw.w));
                    break;

                case 'x':
                    listado.add(getResources().openRawResource(R.raw.x));
                    break;

                case 'y':
                    listado.add(getResources().openRawResource(R.raw.y));
                    break;

                case 'z':
                    listado.add(getResources().openRawResource(R.raw.z));
                    break;


                // The two extra letters reuse existing clips: ç plays z and ñ plays n.
                case 'ç':
                    listado.add(getResources().openRawResource(R.raw.z));
                    break;

                case 'ñ':
                    listado.add(getResources().openRawResource(R.raw.n));
                    break;
                // Any other character, accented vowels included, adds no clip.
                default:
                    break;
            }// switch
        }//for
        return listado;
    }//conversor

    public void lanzarCompartir(View w) {
        // Nothing is shared before a file has been written.
        if (direccion != null) {
            Intent share = new Intent(Intent.ACTION_SEND);
            share.setType("audio/mp3");
            share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(new File(direccion)));
            startActivity(Intent.createChooser(share, getString(R.string.ShareMSG) + nombre));
        }
    }

    public void lanzarReproduccion(View w) {
        try {
            if (direccion != null) {
                // A tap while audio is playing is ignored; otherwise the old player is released and
                // a fresh one is created for the current file.
                if (mp.isPlaying() != true) {
                    // A released player cannot be reused, so a new one is created and prepared for
                    // the current file.
                    mp.release();
                    mp = new MediaPlayer();
                    mp.setDataSource(direccion);
                    mp.prepare();
                    mp.start();
                }
            }
        } catch (IllegalArgumentException e) {
            // Failures are only printed, so the tap has no visible effect.
            e.printStackTrace();
        } catch (SecurityException e) {
            e.printStackTrace();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

    }

    /**
     * Builds the spinner dialog, reads the text, hides the keyboard, and starts MiTarea when the
     * text is not empty.
     */
    public void lanzarTraduccion(View w) {

        //Instanciamos el progressDialog.
        dialogo1 = new ProgressDialog(this);
        dialogo1.setMessage(getResources().getString(R.string.TextoDialogo1));
        dialogo1.setTitle(getResources().getString(R.string.TituloDialogo1));
        dialogo1.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        dialogo1.setCancelable(false);

        String texto = obtenerTexto();
        InputMethodManager inputManager = (InputMethodManager) getSystemService(INPUT_METHOD_SERVICE);
        inputManager.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);

        // The test is on the raw text, not on the letters; "123" passes, gives an empty vector,
        // and the task then writes nothing and reports no error.
        if (texto.length() > 0) {
            // Reads the box again, setting nombre once more before the task uses it for the file
            // name.
            Vector<InputStream> lista = bucleConversor(obtenerTexto());
            // Set before the task ends, so a rotation during the conversion still brings the
            // buttons back.
            bandera = true;
            tarea = (MiTarea) new MiTarea().execute(lista);
            this.visibilizar();

        } else {
            String mensaje = this.getResources().getString(R.string.EnterText);
            Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
        }
    }


    //clase que almacena objetos que deben mantenerse ante cambios en la configuracion
    private class DataRetained {
        private MiTarea tarea = null;
        /**
         * Copied from and back to the activity fields across a configuration change.
         */
        private String nombre;
        private String direccion;
        private boolean bandera;
    }

    //clase tarea asincrona
    private class MiTarea extends AsyncTask<Vector, Float, Integer> {

        /**
         * Runs on the UI thread before doInBackground; lanzarTraduccion creates dialogo1 before
         * execute, so it exists here.
         */
        @Override
        protected void onPreExecute() {

            //Mostramos el progressDialog que habíamos creado
            dialogo1.show();
        }

        @Override
        protected Integer doInBackground(Vector... param) {

            // param[0] is the vector built by bucleConversor; with size zero nothing is written
            // and null is returned.
            int tamaño = param[0].size();
            SequenceInputStream sistream = null;
            File archivo = null;
            FileOutputStream fostream = null;

            try {
                if (tamaño > 0) {

                    File sdCard = Environment.getExternalStorageDirectory();
                    File directorio = new File(sdCard.getAbsolutePath() + "/R2D2Translator");
                    // The result of mkdirs is not checked; if the folder is missing, the
                    // FileOutputStream below throws IOException and the catch handles it.
                    directorio.mkdirs();


                    // The file is named after the lowercased text, so "hola" becomes
                    // R2D2Translator/hola.mp3; a slash becomes "_". Converting the same text again
                    // overwrites that file.
                    archivo = new File(directorio, nombre.replace(File.separatorChar, '_') + ".mp3");

                    Vector<InputStream> lista = param[0];
                    Enumeration<InputStream> enu = lista.elements();
                    sistream = new SequenceInputStream(enu);

                    fostream = new FileOutputStream(archivo);
                    int temp;
                    // Copies one byte at a time, so the clip files are simply joined in order into
                    // the output.
                    while ((temp = sistream.read()) != -1) {
                        fostream.write(temp);
                    }
                    // Closed before playback so the whole file is on disk when MediaPlayer opens
                    // it.
                    fostream.close();
                    sistream.close();

                    // Set only after the copy succeeds.
                    direccion = archivo.getPath();

                    // The activity's player, so that play sees it while it plays.
                    mp.release();
                    mp = new MediaPlayer();
                    mp.setDataSource(direccion);
                    mp.prepare();
                    mp.start();
                    dialogo1.dismiss();


                }
            } catch (IOException e1) {
                // The file could not be written or played: play and share must not fall back on
                // an earlier file, and onPostExecute tells the user.
                direccion = null;
                // Any non-null result makes onPostExecute show the error toast.
                return -1;
            } finally {
                try {
                    // Closes whatever an exception left open; on success these are second closes
                    // after the ones above.
                    if (fostream != null) {
                        fostream.close();
                    }
                    if (sistream != null) {
                        sistream.close();
                    }
                } catch (IOException e2) {
                }
            }
            // Null covers both success and an empty vector.
            return null;
        }


        @Override
        protected void onPostExecute(Integer resultado) {
            // Dismisses the dialog when doInBackground returned before its own dismiss, as on an
            // error.
            if (dialogo1.isShowing()) {
                dialogo1.dismiss();
            }
            // Only the -1 from the catch is non-null here.
            if (resultado != null) {
                String mensaje = getResources().getString(R.string.ErrorMSG);
                Toast.makeText(getApplicationContext(), mensaje, Toast.LENGTH_LONG).show();
            }
        }
    }


}
