package es.raltevo;

import android.app.ProgressDialog;
import android.content.Context;
import android.media.MediaPlayer;
import android.os.AsyncTask;
import android.os.Environment;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.SequenceInputStream;
import java.util.Enumeration;
import java.util.Vector;

/*
*En teoría, si todo va bien el fichero final MP3 es útil. Reconvertido en el cargador de ficheros.
* */

public class Fusionante extends AsyncTask<Vector, Float, Integer> {

    /**
     * The dialog is only configured here and is never shown by this class; it is dismissed after
     * playback starts, or when merging or playing fails, and the task then returns -1.
     */
    ProgressDialog dialogo1; //Instanciamos el progressDialog en el constructor de la clase.

    protected Fusionante(Context activity) { //Receptor del contexto de la app.
        dialogo1 = new ProgressDialog(activity);
        dialogo1.setMessage(activity.getResources().getString(R.string.TextoDialogo1));
        dialogo1.setTitle(activity.getResources().getString(R.string.TituloDialogo1));
        dialogo1.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
        dialogo1.setCancelable(false);
    }

    @Override
    protected Integer doInBackground(Vector... param) {
        int tamaño = param[0].size();
        SequenceInputStream sistream = null;
        File archivo = null;
        FileOutputStream fostream = null;
        try {
            if (tamaño > 0) {
                //El fichero de destino
                archivo = new File(Environment.getExternalStorageDirectory() + File.separator + "final.mp3");

                //Creamos una única INputStream al fusionar todas las entradas en una única.
                Vector<InputStream> lista = param[0];
                Enumeration<InputStream> enu = lista.elements();
                // Each stream is read to its end before the next one starts, so the file is the
                // clips' bytes placed back to back.
                sistream = new SequenceInputStream(enu);
                //Escribimos sobre el fichero
                fostream = new FileOutputStream(archivo);
                int temp;
                // read() returns -1 only after the last stream is exhausted. Bytes are copied one
                // at a time.
                while ((temp = sistream.read()) != -1) {
                    fostream.write(temp);
                }
                fostream.close();
                sistream.close();


                MediaPlayer mp = new MediaPlayer();
                // This must be the same path the file was written to above.
                mp.setDataSource(Environment.getExternalStorageDirectory() + File.separator + "final.mp3");
                mp.prepare();
                mp.start();
                dialogo1.dismiss();

            }
        } catch (IOException e1) {
            dialogo1.dismiss();
            return -1;
        } finally {
            try {
                if (fostream != null) {
                    fostream.close();
                }
                if (sistream != null) {
                    sistream.close();
                }
            } catch (IOException e2) {
            }
        }
        return null;
    }
}
