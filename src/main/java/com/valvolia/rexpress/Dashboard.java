/*
 * Lets a logged-in user choose one of four event kinds and then report it. Each button appends the
 * chosen kind as a new row in the local `eventos` table of rexpress.db and opens ReporteExpres,
 * which reads back the newest row. The menu's exit option asks for confirmation, empties
 * `usuarios` and returns to Inicio. The `db` field is opened in onCreate and reopened by
 * setearVariable and funcionSalir, so each write uses a freshly opened handle.
 */
package com.valvolia.rexpress;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

public class Dashboard extends Activity {

	
	Button btn_asalto,btn_robo,btn_secuestro,btn_siniestro;
	SQLiteDatabase db;
	String tevento;
	
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_dashboard);
		
		// Lineas de proogramacion
		btn_asalto=(Button)findViewById(R.id.dashboard_btn_asalto);
		btn_robo=(Button)findViewById(R.id.dashboard_btn_robo);
		btn_secuestro=(Button)findViewById(R.id.dashboard_btn_secuestro);
		btn_siniestro=(Button)findViewById(R.id.dashboard_btn_siniestro);
		
		
		// This handle is the one that setearVariable closes before its first insert.
		db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
		
		// Listener botones
        btn_asalto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    // The event is stored before the report screen starts, because ReporteExpres
                    // reads the latest `eventos` row in its onCreate.
                    setearVariable("asalto");
                    abrirNevento();
            }
       });
        
        btn_robo.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    setearVariable("robo");
                    abrirNevento();
            }
       });
        
        btn_secuestro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    setearVariable("secuestro");
                    abrirNevento();
            }
       });
        
        btn_siniestro.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                    setearVariable("siniestro");
                    abrirNevento();
            }
       });
		
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		getMenuInflater().inflate(R.menu.dashboard, menu);
		return true;
	}
	
	 @Override
     public boolean onOptionsItemSelected(MenuItem item) {
             // Returns true when the exit item was handled here; any other item is left to the
             // superclass.
             boolean procesado=true;
             switch (item.getItemId())
             {
                // OPCIONES DEL MENU    
                     case R.id.dashboard_menusalir:
                     salir();
                     break;
                     
                    default:
                             procesado=super.onOptionsItemSelected(item);
             }
             return procesado;
     }
	 
	 
	private void salir()
	{
		// The dialog cannot be dismissed by back or an outside tap. Only "Si" runs funcionSalir;
		// "No" just closes the dialog.
		new AlertDialog.Builder(this).setTitle("MIM").setMessage("Realmente desea salir del sistema ?") 
		.setPositiveButton("Si", new DialogInterface.OnClickListener() {
		  @Override
		  public void onClick(DialogInterface dialog, int which) {
			  funcionSalir();
		  }
		})
		.setNegativeButton("No", null).setCancelable(false).show();
	}
	
	private void funcionSalir()
	{
		db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
		// Removing every stored user means Inicio's auto-login query finds no row and shows the
		// login form again.
		String cmd="DELETE FROM `usuarios`";
		
		db.execSQL(cmd);
		
		Intent fInicio = new Intent(this, Inicio.class);
		startActivity(fInicio); 
		// Finishing removes Dashboard from the back stack, so back from Inicio does not return
		// here.
		finish();
	}
	
	
	// Abrir nevento activity
	private void abrirNevento()
	{
		Intent fReporte = new Intent(this, ReporteExpres.class);
		startActivity(fReporte);  
	}
	
	
	// setear evento para reportar
	private void setearVariable(String vvevento)
	{
		// Closes whichever handle is current (from onCreate or an earlier click) and opens a new
		// one for the insert.
		db.close();
		db = openOrCreateDatabase("rexpress.db", MODE_PRIVATE, null);
		
		// The value is placed inside single quotes in the SQL text; each caller passes a fixed
		// lowercase word. Rows only accumulate, and ReporteExpres uses just the one with the
		// highest id.
		String cmd="INSERT INTO `eventos` (evento) VALUES ('"+vvevento+"')";
		db.execSQL(cmd);
	}
}
