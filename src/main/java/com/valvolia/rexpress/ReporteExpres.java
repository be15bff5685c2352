/*
 * Sends one event report. onCreate reads the stored user id (column 1 of the first `usuarios` row)
 * and the newest `eventos` entry, then registers for GPS updates, whose listener fills and
 * displays latitude and longitude. The continue button requires a GPS fix and non-empty comments
 * before running claseRegistro. That task posts the report through Httppostaux, then either
 * confirms with vibration and a dialog leading to Inicio or shows the returned text. Location
 * updates stop in onDestroy.
 */
package com.valvolia.rexpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.location.LocationProvider;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import funciones.Httppostaux;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ReporteExpres extends Activity {

	TextView coordenadas_txt;
	ProgressDialog barra;
	Button btn_continuar;
	EditText comentarios_txt;
	SQLiteDatabase db;
	Httppostaux post;
	// Obtener localizacion
	private LocationManager locManager;
    private LocationListener locListener;
    /**
     * Minimum time between GPS updates in milliseconds: 60000 is 60 seconds. The minimum distance
     * is passed as 0.
     */
    int tiempoActualizacion=60000;
    String URLWS="http://reportes.example/ws/ereporteexpress.php";
    
    // Variables localizacion
    String vplatitud,vplongitud,vpevento,vpidusuario,vpcomentarios;  
    
    
    
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_reporte_expres);
		
		// Inicializar variables
		vplatitud="";
		vplongitud="";
		vpcomentarios="";
		
		// Lineas de programaciones
		comentarios_txt=(EditText)findViewById(R.id.reporte_comentarios_txt);
		coordenadas_txt=(TextView)findViewById(R.id.reporte_coordenadas_txt);
		// Llamar instancia post
		post = new Httppostaux();
		// Iniciar localizacion
		comenzarLocalizacion();
		
		// Boton continuar
		btn_continuar=(Button)findViewById(R.id.reporte_btn_continuar);
		// GENERAR DB
		db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
		String cmd_datos="SELECT * FROM `usuarios`";
		Cursor datos=db.rawQuery(cmd_datos, null);
		if(datos.moveToFirst())
		{
			
			// Column 1 is id_usuario in the schema Inicio creates. With no stored user,
			// vpidusuario stays null and is sent as such.
			vpidusuario=datos.getString(1);
			
		}
		datos.close();
		
		// Newest-first with limit 1 picks the event Dashboard just stored. For example, rows 1
		// "robo" and 2 "asalto" give "asalto".
		String cmd_datoss="SELECT * FROM `eventos` ORDER BY `id` DESC LIMIT 1";
		Cursor datoss=db.rawQuery(cmd_datoss, null);
		if(datoss.moveToFirst())
		{
			vpevento=datoss.getString(1);	
		}
		datoss.close();
		db.close();
		
		
		// Listener Boton continuar
        btn_continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            	// Obtener comentarios
            	vpcomentarios=comentarios_txt.getText().toString();
            	
            	// Location is checked before comments, so without a fix the user sees the waiting
            	// message even if the comments are empty.
            	if(vplatitud.equals(""))
            	{
            		errorReporte("Espere un momento, le estamos localizando...");
            		
            	}
            	else
            	{
            		if(vpcomentarios.equals(""))
            		{
            			errorReporte("Sus comentarios son necesarios");
            		}
            		else
            		{
            			// Argument order must match the params indexes read in
            			// claseRegistro.doInBackground.
            			new claseRegistro().execute(vplatitud,vplongitud,vpevento,vpidusuario,vpcomentarios);
            		}
            	}
            
            }
       });
        
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		// No menu is inflated, so the options menu has no items.
		return true;
	}
	
	@Override
	protected void onDestroy() {
		super.onDestroy();
		// Dejar de recibir la posicion
		locManager.removeUpdates(locListener);
	}
	
	protected void displayNotification(String mensaje) 
	{
    int icono = R.drawable.ic_launcher;
    String texto_notificacion = "Aviso";
    String titulo = "MIM Express";
 
    // Creamos el gestor con un mensaje y la hora actual.
    Notification n = new Notification(icono, texto_notificacion, System.currentTimeMillis());
    // Establecemos el contexto de la aplicación.
    Context contextoAplicacion = getApplicationContext();
 
    // Creamos un elemento Intent que será lanzado por la notificación.
    Intent intentNotificacion= new Intent(this, Inicio.class);
    // Creamos un PendientIntent que lanzará un elemento Intent.
    PendingIntent intentPendiente = PendingIntent.getActivity(this, 0, intentNotificacion, 0);
 
    // Establecemos la información de la notifiación.
    n.setLatestEventInfo(contextoAplicacion, titulo, mensaje, intentPendiente);
 
    // La notificación se cierra al pulsarla.
    n.flags |= Notification.FLAG_AUTO_CANCEL;
 
    // Generamos la notificación usando el gestor de notificaciones.
    String servicioNotificacion = Context.NOTIFICATION_SERVICE;
    NotificationManager miGestorNotificaciones = (NotificationManager)getSystemService(servicioNotificacion);
    // A fixed id of 1 means each new call replaces the previous notification instead of adding
    // another.
    miGestorNotificaciones.notify(1, n);
    }
	
	// Funcion para iniciar la localizacion
	private void comenzarLocalizacion()
    {
            //Obtenemos una referencia al LocationManager
            locManager = (LocationManager)getSystemService(Context.LOCATION_SERVICE);
 
            //Nos registramos para recibir actualizaciones de la posición
            locListener = new LocationListener() {
            public void onLocationChanged(Location location) {
            	// Shown as "latitude,longitude", e.g. "19.43,-99.13", while the two parts are also
            	// kept separately for the report.
            	String vcor=String.valueOf(location.getLatitude())+","+String.valueOf(location.getLongitude());
                coordenadas_txt.setText(vcor);
                vplatitud=String.valueOf(location.getLatitude());
                vplongitud=String.valueOf(location.getLongitude());
                
            }
            public void onProviderDisabled(String provider){
            	// Fires when GPS is switched off: posts a notification and vibrates for 5000 ms (5
            	// s).
            	displayNotification("Es necesario activar GPS o A-GPS.");
            	vibrar(5000);
            }
            public void onProviderEnabled(String provider){
                    // Unregisters this listener and calls comenzarLocalizacion, which builds and
                    // registers a new listener and replaces locListener.
                    locManager.removeUpdates(this);
                    comenzarLocalizacion();
            }
            public void onStatusChanged(String provider, int status, Bundle extras){
                    // Each case only breaks, so provider status changes have no effect.
                    switch(status) {
                    case LocationProvider.AVAILABLE:
                    	break;
                    case LocationProvider.OUT_OF_SERVICE:
                    	break;
                    case LocationProvider.TEMPORARILY_UNAVAILABLE:
                    	break;
                    }
                    	
                            }
            };
 
            // Only the GPS provider is used. No fix is requested immediately, so the report stays
            // blocked until the first onLocationChanged.
            locManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, tiempoActualizacion, 0, locListener);
    }
	
	// FUNCION QUE GENERA DIALOGO DE ERROR DEL REPORTE
	private void errorReporte(String valor)
	{
		new AlertDialog.Builder(this).setTitle("MIM Express").setMessage(valor).setNeutralButton("CONTINUAR", null).setCancelable(false).show();
	}
	
	// Abrir inicio activity
	private void abrirInicio()
	{
		Intent fInicio = new Intent(this, Inicio.class);
		startActivity(fInicio); 
		// Finishing drops this report screen. Inicio then goes on to Dashboard by itself when a
		// user row is stored.
		finish();
	}
	
	// Reporte correcto
	private void correcto()
	{
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(500);
		
		String smMessage = "Estimado usuario, en breve recibira una llamada de confirmación del evento.";
		new AlertDialog.Builder(this).setTitle("MIM").setMessage(smMessage).setNeutralButton("CONTINUAR", 
				new DialogInterface.OnClickListener() {
		           public void onClick(DialogInterface dialog, int id) {
		                     // The dialog is not cancelable, so leaving through this button is the
		                     // only way forward after a successful report.
		                     abrirInicio();
		                   }
		               }).setCancelable(false).show();
	}
	
	// Vibrar
	private void vibrar(int milisegundos)
	{
		Context mContext = getApplicationContext();
		Vibrator v = (Vibrator) mContext.getSystemService(Context.VIBRATOR_SERVICE);
		// Duration is in milliseconds; the only call in this class passes 5000.
		v.vibrate(milisegundos);
	}
	
		
		// Clase registro
		class claseRegistro extends AsyncTask<String, String, String> 
		{
		
			/**
			 * Filled from params in doInBackground; status becomes the task result.
			 */
			String vlatitud,vlongitud,vvevento,vidusuario,vcomentarios,status;
			
			@Override
			protected void onPreExecute() {
					barra=new ProgressDialog(ReporteExpres.this);
					barra.setMessage("Reportando");
					barra.setIndeterminate(false);
					barra.setCancelable(false);
					barra.show();
			}
			
			@Override
	        protected String doInBackground(String... params) 
	        {
				// Indexes 0–4 are latitude, longitude, event, user id and comments, matching the
				// execute call.
				vlatitud=params[0];
				vlongitud=params[1];
				vvevento=params[2];
				vidusuario=params[3];
				vcomentarios=params[4];
					
				// Variables POST
							
				ArrayList<NameValuePair> variablesPost = new ArrayList<NameValuePair>();
				variablesPost.add(new BasicNameValuePair("latitud",vlatitud));
				variablesPost.add(new BasicNameValuePair("longitud",vlongitud));
				variablesPost.add(new BasicNameValuePair("evento",vvevento));
				variablesPost.add(new BasicNameValuePair("idusuario",vidusuario));
				variablesPost.add(new BasicNameValuePair("comentarios",vcomentarios));
				variablesPost.add(new BasicNameValuePair("api","API_KEY_PLACEHOLDER"));
				variablesPost.add(new BasicNameValuePair("dispositivo","Android"));
				
				// Contenido WS
				JSONArray jsonDatos=post.getserverdata(variablesPost, URLWS);
				// A null or empty reply is reported as a connectivity problem.
				if(jsonDatos!=null && jsonDatos.length()>0)
				{
					try 
					{
						// Objeto del WS
						JSONObject jsonObjeto=jsonDatos.getJSONObject(0);
							
						
						// The server's status is returned as-is; only "exito" leads to the success
						// path.
						status=jsonObjeto.getString("status");
				
						} catch (JSONException e) 
						{
							e.printStackTrace();
							// A reply without a readable status is reported with this fixed
							// message.
							status="Respuesta no valida del servidor";
						}
						return status;	
					}
					else
					{
						return "Checa tu conexion a internet";
					}
						
				}
				
				protected void onPostExecute(String resultado) 
				{
					barra.dismiss();
					// Only an exact "exito" triggers correcto; any other string, including server
					// text, is shown by errorReporte.
					if(resultado.equals("exito"))
					{
						correcto();
					}
					else
					{
						errorReporte(resultado);
					}
					
				}
				
		}
		
}
