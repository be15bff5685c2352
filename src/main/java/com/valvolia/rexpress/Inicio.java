/*
 * Login screen for the app. onCreate makes sure the `usuarios` and `eventos` tables exist; if a
 * user row is already stored, it greets that user and goes straight to Dashboard. Otherwise the
 * continue button runs claseLogin. Its onPreExecute shows a blocking progress dialog, and
 * doInBackground posts the credentials through Httppostaux. On "exito" it replaces the stored user
 * row. onPostExecute dismisses the dialog and either vibrates and opens Dashboard or shows the
 * returned text as an error.
 */
package com.valvolia.rexpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.view.Menu;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import funciones.Httppostaux;

import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class Inicio extends Activity {

	EditText email_txt,password_txt;
	String URLWS="http://reportes.example/ws/login.php";
	Button btn_continuar;
	/**
	 * Shared between claseLogin's onPreExecute, which creates it, and onPostExecute, which
	 * dismisses it.
	 */
	ProgressDialog barra;
	Httppostaux post;
	SQLiteDatabase db;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_inicio);
		
		// Instaciar post
		post = new Httppostaux();
		
		// Lineas de programacion
		email_txt=(EditText)findViewById(R.id.inicio_email_txt);
		password_txt=(EditText)findViewById(R.id.inicio_password_txt);
		btn_continuar=(Button)findViewById(R.id.inicio_btn_continuar);
		
		// GENERAR DB
		db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
		
		// Generar tabla usuarios de android
		// Crear tabla
		String cmd="CREATE TABLE IF NOT EXISTS `usuarios`('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ," +
					" 'id_usuario' VARCHAR, 'nombre' VARCHAR, 'email' VARCHAR, 'nivel' VARCHAR, 'activo' VARCHAR)";
		db.execSQL(cmd);
		
		// Dashboard inserts into this table and ReporteExpres queries it without creating it.
		String cmdd="CREATE TABLE IF NOT EXISTS `eventos`('id' INTEGER PRIMARY KEY  AUTOINCREMENT  NOT NULL ," +
		" 'evento' VARCHAR)";
		db.execSQL(cmdd);
		
		// Datos para autologeo
		String cmd_datos="SELECT * FROM `usuarios`";
		Cursor datos=db.rawQuery(cmd_datos, null);
		// Only the first row is read; the login path deletes all rows before inserting, so it
		// leaves at most one. For a stored nombre "Ana", the message is "Bienvenido(a): Ana".
		if(datos.moveToFirst())
		{
			String rnombre=datos.getString(2);
			String remail=datos.getString(3);
			String vvmessage="Bienvenido(a): "+rnombre;
			new AlertDialog.Builder(this).setTitle("MIM").setMessage(vvmessage).setPositiveButton("CONTINUAR", new DialogInterface.OnClickListener() {
				  @Override
				  public void onClick(DialogInterface dialog, int which) {
					  // The dialog is not cancelable and its only button leads to Dashboard, which
					  // also finishes this activity.
					  abrirDash();
				  }
				}).setCancelable(false).show();
		}
		datos.close();
		 
		
		// Listener Boton Login
        btn_continuar.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                    String vemail=email_txt.getText().toString();
                    String vpassword=password_txt.getText().toString();
                    // Each click starts a new task. The texts are sent as typed, even when empty,
                    // and the server's reply decides the outcome.
                    new claseLogin().execute(vemail,vpassword);
            }
       });
		
		
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.inicio, menu);
		return true;
	}
	
	
	// FUNCION QUE GENERA DIALOGO DE ERRO LOGIN
	private void errorLogin(String valor)
	{
		// The neutral button has no listener, so it only closes the dialog. It shows either server
		// status text or a local message.
		new AlertDialog.Builder(this).setTitle("MIM").setMessage(valor).setNeutralButton("CONTINUAR", null).setCancelable(false).show();
	}
	
	// Login correcto
	private void correcto()
	{
		Vibrator v = (Vibrator) getSystemService(VIBRATOR_SERVICE);
		v.vibrate(500);
		abrirDash();
	}
	
	// Abrir dash
	private void abrirDash()
	{
		Intent fDash = new Intent(this, Dashboard.class);
		startActivity(fDash); 
		// Finishing keeps the login screen off the back stack behind Dashboard.
		finish();
	}
	
	// Clase login
	class claseLogin extends AsyncTask<String, String, String> 
	{
	
		/**
		 * Filled on the background thread; only status is passed on, as the task result.
		 */
		String vvemail,vvpassword,id_usuario,nombre_usuario,email_usuario,nivel_usuario,activo_usuario,status;
		
		
		@Override
		protected void onPreExecute() {
				// Not cancelable, so the screen stays blocked until onPostExecute dismisses it.
				barra=new ProgressDialog(Inicio.this);
				barra.setMessage("Identificando");
				barra.setIndeterminate(false);
				barra.setCancelable(false);
				barra.show();
		}
		
		@Override
        protected String doInBackground(String... params) 
        {
			// Indexes follow the argument order of execute(vemail, vpassword).
			vvemail=params[0];
			vvpassword=params[1];
			
			// Variables POST
						
			ArrayList<NameValuePair> variablesPost = new ArrayList<NameValuePair>();
			variablesPost.add(new BasicNameValuePair("email",vvemail));
			variablesPost.add(new BasicNameValuePair("password",vvpassword));
			// These two fixed fields go with every login request alongside the credentials.
			variablesPost.add(new BasicNameValuePair("api","API_KEY_PLACEHOLDER"));
			variablesPost.add(new BasicNameValuePair("dispositivo","Android"));
			
			// Contenido WS
			JSONArray jsonDatos=post.getserverdata(variablesPost, URLWS);
			// A null or empty array is treated as a connectivity problem, as reported in the else
			// branch.
			if(jsonDatos!=null && jsonDatos.length()>0)
			{
				try 
				{
					// Objeto del WS
					JSONObject jsonObjeto=jsonDatos.getJSONObject(0);
						
					
					// Only the first object's status is read. Any value other than "exito" is
					// returned unchanged and shown to the user as the error text.
					status=jsonObjeto.getString("status");
					// Verificar errores
					if(status.equals("exito"))
					{
						// All five fields are read before the database is touched. If any is
						// missing, the JSONException path runs and the stored user row stays as it
						// was.
						id_usuario=jsonObjeto.getString("id");
						nombre_usuario=jsonObjeto.getString("nombre");
						email_usuario=jsonObjeto.getString("email");
						nivel_usuario=jsonObjeto.getString("nivel");
						activo_usuario=jsonObjeto.getString("activo");
						
						db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
						
						// Deleting before inserting keeps a single stored user; the values go in
						// as bound arguments.
						String cmdd="DELETE FROM `usuarios`";
						db.execSQL(cmdd);
						
						String cmd="INSERT INTO `usuarios` (id_usuario,nombre,email,nivel,activo) VALUES (?,?,?,?,?)";
						db.execSQL(cmd, new Object[]{id_usuario,nombre_usuario,email_usuario,nivel_usuario,activo_usuario});
					}
				
			
				} catch (JSONException e) 
				{
					e.printStackTrace();
					// Replaces whatever status was read, so a malformed success reply is reported
					// as an invalid response rather than as success.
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
			// Only the exact string "exito" counts as success; every other result is displayed as
			// an error.
			if(resultado.equals("exito"))
			{
				correcto();
			}
			else
			{
				errorLogin(resultado);
			}
			
		}
		
	}
	
	
}
