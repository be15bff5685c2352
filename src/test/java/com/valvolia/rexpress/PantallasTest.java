/*
 * Drives the app's screens under Robolectric while a ServidorWS answers the app's HTTP calls and
 * records received reports. The server is bound before each test to the port named by the
 * http.proxyPort property. Most tests start with sesion, which launches the entry activity, logs
 * in and returns the intent for Dashboard; abrirReporte builds on that to open the report screen.
 * Requests run on a background thread, so results are awaited by polling with esperar while idling
 * the main looper. Outcomes are read from dialogs, started intents, the app database, the
 * vibrator, notifications and the stub's report list.
 */
package com.valvolia.rexpress;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.location.Location;
import android.location.LocationManager;
import android.os.Looper;
import android.os.Vibrator;
import android.view.Menu;
import android.widget.EditText;
import android.widget.TextView;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;

import ws.ServidorWS;

// Las pantallas de la app (Inicio, Dashboard, ReporteExpres), contra el sustituto de los servicios web (stubs/)
@RunWith(RobolectricTestRunner.class)
public class PantallasTest {

	/**
	 * Started fresh for every test by iniciar. Tests read its reportes list to see what the app
	 * posted.
	 */
	ServidorWS servidor;
	/**
	 * Set only by responderSinStatus and null otherwise, which is why detener checks it before
	 * stopping it.
	 */
	HttpServer sinStatus;
	/**
	 * Kept by abrirReporte so a test can later drive the report screen through pause, stop and
	 * destroy.
	 */
	ActivityController<ReporteExpres> controlReporte;
	Application app;

	@Before
	public void iniciar() throws Exception
	{
		// Integer.getInteger gives null when the property is unset, and unboxing it into the int
		// parameter then throws NullPointerException. The test run must therefore set
		// http.proxyPort.
		servidor = new ServidorWS(Integer.getInteger("http.proxyPort"));
		app = RuntimeEnvironment.getApplication();
	}

	@After
	public void detener()
	{
		// Stopping after each test frees the port for the next test's server.
		servidor.detener();
		if (sinStatus != null) sinStatus.stop(0);
	}

	@Test
	public void login() throws Exception
	{
		// The login is expected to vibrate for 500 ms and to store exactly one user row holding
		// the account the stub answered with.
		assertEquals(Dashboard.class.getName(), sesion().getComponent().getClassName());
		assertEquals(500, shadowOf(vibrador()).getMilliseconds());
		Cursor usuario = db().rawQuery("SELECT id_usuario, nombre, email FROM usuarios", null);
		assertEquals(1, usuario.getCount());
		usuario.moveToFirst();
		assertEquals("1", usuario.getString(0));
		assertEquals("Ana Lopez", usuario.getString(1));
		assertEquals("ana@reportes.example", usuario.getString(2));
	}

	@Test
	public void loginRechazadoOSinConexion() throws Exception
	{
		Activity inicio = lanzar();
		entrar(inicio, "ana@reportes.example", "otra");
		// With a wrong password the stub answers with a status message, which is shown as a
		// dialog.
		assertEquals("Correo o contraseña incorrectos", mensaje(esperarDialogo()));

		// With the stub stopped the POST cannot connect, and the app reports this as a connection
		// problem.
		servidor.detener();
		entrar(inicio, "ana@reportes.example", "clave123");
		assertEquals("Checa tu conexion a internet", mensaje(esperarDialogo()));

		// A reply of [{}] parses but lacks status, which is the third failure path.
		responderSinStatus();
		entrar(inicio, "ana@reportes.example", "clave123");
		assertEquals("Respuesta no valida del servidor", mensaje(esperarDialogo()));
		// None of the three failures may start another screen or store a user.
		assertNull(shadowOf(inicio).getNextStartedActivity());
		assertFalse(db().rawQuery("SELECT * FROM usuarios", null).moveToFirst());
	}

	@Test
	public void loginAutomatico() throws Exception
	{
		// A prior login leaves the user stored. A second launch then shows a welcome dialog whose
		// positive button goes to Dashboard.
		sesion();
		Activity inicio = lanzar();
		AlertDialog bienvenida = ShadowAlertDialog.getLatestAlertDialog();
		assertEquals("Bienvenido(a): Ana Lopez", mensaje(bienvenida));
		pulsar(bienvenida, DialogInterface.BUTTON_POSITIVE);
		assertEquals(Dashboard.class.getName(), shadowOf(inicio).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void eventoAbreReporte() throws Exception
	{
		Activity dashboard = Robolectric.buildActivity(Dashboard.class, sesion()).setup().get();
		// The dashboard_btn_secuestro button must open ReporteExpres carrying the event
		// "secuestro" and the logged-in user's id.
		dashboard.findViewById(R.id.dashboard_btn_secuestro).performClick();
		Intent siguiente = shadowOf(dashboard).getNextStartedActivity();
		assertEquals(ReporteExpres.class.getName(), siguiente.getComponent().getClassName());

		ReporteExpres reporte = Robolectric.buildActivity(ReporteExpres.class, siguiente).setup().get();
		assertEquals("secuestro", reporte.vpevento);
		assertEquals("1", reporte.vpidusuario);
	}

	@Test
	public void salir() throws Exception
	{
		Activity dashboard = Robolectric.buildActivity(Dashboard.class, sesion()).setup().get();
		// RoboMenu lets onCreateOptionsMenu fill a menu without the system, so the exit item can
		// be selected directly.
		Menu menu = new RoboMenu(dashboard);
		dashboard.onCreateOptionsMenu(menu);
		dashboard.onOptionsItemSelected(menu.findItem(R.id.dashboard_menusalir));
		// Confirming the exit dialog must clear the stored user and return to Inicio.
		pulsar(ShadowAlertDialog.getLatestAlertDialog(), DialogInterface.BUTTON_POSITIVE);

		assertFalse(db().rawQuery("SELECT * FROM usuarios", null).moveToFirst());
		assertEquals(Inicio.class.getName(), shadowOf(dashboard).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void reporte() throws Exception
	{
		ReporteExpres reporte = abrirReporte();
		// A fix of 19.4326, -99.1332 is shown joined by a comma. It is later posted as separate
		// latitud and longitud strings.
		localizar(19.4326, -99.1332);
		assertEquals("19.4326,-99.1332", ((TextView) reporte.findViewById(R.id.reporte_coordenadas_txt)).getText().toString());
		((EditText) reporte.findViewById(R.id.reporte_comentarios_txt)).setText("Me quitaron la cartera");
		reporte.findViewById(R.id.reporte_btn_continuar).performClick();
		// Skips the progress dialog shown during the upload and returns the notice that follows
		// it.
		AlertDialog aviso = esperarDialogo();
		assertTrue(mensaje(aviso).startsWith("Estimado usuario"));

		// Exactly one report reaches the stub, with event robo from the button abrirReporte
		// pressed.
		assertEquals(1, servidor.reportes.size());
		Map<String, String> recibido = servidor.reportes.get(0);
		assertEquals("19.4326", recibido.get("latitud"));
		assertEquals("-99.1332", recibido.get("longitud"));
		assertEquals("robo", recibido.get("evento"));
		assertEquals("1", recibido.get("idusuario"));
		assertEquals("Me quitaron la cartera", recibido.get("comentarios"));

		pulsar(aviso, DialogInterface.BUTTON_NEUTRAL);
		assertEquals(Inicio.class.getName(), shadowOf(reporte).getNextStartedActivity().getComponent().getClassName());
		// Destroying the screen must unregister its location listener.
		controlReporte.pause().stop().destroy();
		assertTrue(shadowOf(locationManager()).getLocationUpdateListeners().isEmpty());
	}

	@Test
	public void reporteSinPosicionOSinComentarios() throws Exception
	{
		ReporteExpres reporte = abrirReporte();
		// The checks run in order: no fix yet gives a waiting message, then empty comments are
		// refused, and only then is the report posted. Both refusals are read straight from the
		// latest dialog, without waiting.
		reporte.findViewById(R.id.reporte_btn_continuar).performClick();
		assertEquals("Espere un momento, le estamos localizando...", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

		localizar(19.4326, -99.1332);
		reporte.findViewById(R.id.reporte_btn_continuar).performClick();
		assertEquals("Sus comentarios son necesarios", mensaje(ShadowAlertDialog.getLatestAlertDialog()));

		((EditText) reporte.findViewById(R.id.reporte_comentarios_txt)).setText("Me quitaron la cartera");
		responderSinStatus();
		reporte.findViewById(R.id.reporte_btn_continuar).performClick();
		assertEquals("Respuesta no valida del servidor", mensaje(esperarDialogo()));
		// After the statusless reply the stub has stored nothing, because that server replaced it.
		assertTrue(servidor.reportes.isEmpty());
	}

	@Test
	public void gpsApagado() throws Exception
	{
		abrirReporte();
		shadowOf(locationManager()).setProviderEnabled(LocationManager.GPS_PROVIDER, false);
		// Idling runs the provider change. One notification and a 5000 ms vibration must follow.
		shadowOf(Looper.getMainLooper()).idle();

		NotificationManager notificaciones = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		List<Notification> avisos = shadowOf(notificaciones).getAllNotifications();
		assertEquals(1, avisos.size());
		assertEquals("Es necesario activar GPS o A-GPS.", avisos.get(0).extras.getCharSequence(Notification.EXTRA_TEXT).toString());
		assertEquals(5000, shadowOf(vibrador()).getMilliseconds());
	}

	// Arranca la app como el lanzador: la actividad MAIN / LAUNCHER del manifiesto
	@SuppressWarnings("unchecked")
	Activity lanzar() throws Exception
	{
		Intent lanzador = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
		// The class named in the launch intent is loaded by reflection so Robolectric builds that
		// activity with the same intent.
		Class<? extends Activity> clase = (Class<? extends Activity>) Class.forName(lanzador.getComponent().getClassName());
		return Robolectric.buildActivity(clase, lanzador).setup().get();
	}

	void entrar(Activity inicio, String email, String password)
	{
		((EditText) inicio.findViewById(R.id.inicio_email_txt)).setText(email);
		((EditText) inicio.findViewById(R.id.inicio_password_txt)).setText(password);
		// This only fills in the fields and clicks. Callers that need the outcome wait with
		// esperar or esperarDialogo.
		inicio.findViewById(R.id.inicio_btn_continuar).performClick();
	}

	// Login desde el lanzador; regresa el intent que inicia Inicio
	Intent sesion() throws Exception
	{
		Activity inicio = lanzar();
		entrar(inicio, "ana@reportes.example", "clave123");
		// peek leaves the intent queued, so the following get can still return it.
		esperar(() -> shadowOf(inicio).peekNextStartedActivity() != null);
		return shadowOf(inicio).getNextStartedActivity();
	}

	ReporteExpres abrirReporte() throws Exception
	{
		Activity dashboard = Robolectric.buildActivity(Dashboard.class, sesion()).setup().get();
		dashboard.findViewById(R.id.dashboard_btn_robo).performClick();
		// The controller is saved so reporte can finish the lifecycle later.
		controlReporte = Robolectric.buildActivity(ReporteExpres.class, shadowOf(dashboard).getNextStartedActivity()).setup();
		return controlReporte.get();
	}

	// En lugar del sustituto, un servicio que responde sin el campo status
	void responderSinStatus() throws IOException
	{
		servidor.detener();
		// Binds the stub's proxy port, so the app's requests now reach this server and every path
		// answers [{}]. The stub is stopped first because the port would otherwise be in use and
		// the bind would fail.
		sinStatus = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.getInteger("http.proxyPort")), 0);
		sinStatus.createContext("/", t -> ServidorWS.responder(t, "[{}]"));
		sinStatus.start();
	}

	void localizar(double latitud, double longitud)
	{
		Location posicion = new Location(LocationManager.GPS_PROVIDER);
		posicion.setLatitude(latitud);
		posicion.setLongitude(longitud);
		posicion.setTime(System.currentTimeMillis());
		shadowOf(locationManager()).simulateLocation(posicion);
		// Idling the main looper lets the location callbacks run before the test reads the screen.
		shadowOf(Looper.getMainLooper()).idle();
	}

	// La tarea de fondo corre en su hilo; onPostExecute llega al desocupar el looper principal
	void esperar(BooleanSupplier listo) throws InterruptedException
	{
		// Polls at most 500 times with 20 ms sleeps, about 10 seconds. On timeout it returns
		// quietly and the caller's next assertion fails instead.
		for (int i = 0; i < 500 && !listo.getAsBoolean(); i++)
		{
			Thread.sleep(20);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	AlertDialog esperarDialogo() throws InterruptedException
	{
		// Done once the latest dialog is no longer a ProgressDialog, meaning the result has
		// replaced the loading dialog.
		esperar(() -> !(ShadowAlertDialog.getLatestAlertDialog() instanceof ProgressDialog));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	void pulsar(AlertDialog dialogo, int boton)
	{
		dialogo.getButton(boton).performClick();
		// Idling runs what the click posted, such as starting the next activity.
		shadowOf(Looper.getMainLooper()).idle();
	}

	String mensaje(AlertDialog dialogo)
	{
		return shadowOf(dialogo).getMessage().toString();
	}

	SQLiteDatabase db()
	{
		// Opens the app's own database file to check what the screens stored.
		return app.openOrCreateDatabase("rexpress.db", Context.MODE_PRIVATE, null);
	}

	Vibrator vibrador()
	{
		return (Vibrator) app.getSystemService(Context.VIBRATOR_SERVICE);
	}

	LocationManager locationManager()
	{
		return (LocationManager) app.getSystemService(Context.LOCATION_SERVICE);
	}
}
