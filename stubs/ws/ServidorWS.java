/*
 * Sustituto (stand-in) de los servicios web de la app: /ws/login.php y /ws/ereporteexpress.php.
 * Los servidores reales no se pueden tener aqui. La app llega a este por el proxy HTTP de la JVM
 * (http.proxyHost=127.0.0.1, http.proxyPort=<puerto>), asi que las URLs del codigo no cambian.
 * Lee sus usuarios de stubs/usuarios.csv y guarda e imprime los reportes que recibe.
 * Uso, desde la raiz del proyecto: java stubs/ws/ServidorWS.java [puerto]
 */
package ws;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ServidorWS {

	static final String[] CAMPOS = {"id", "nombre", "email", "password", "nivel", "activo"};
	static final String[] CAMPOS_REPORTE = {"latitud", "longitud", "evento", "idusuario", "comentarios"};

	// Reportes recibidos
	public final List<Map<String, String>> reportes = Collections.synchronizedList(new ArrayList<Map<String, String>>());
	final List<Map<String, String>> usuarios = new ArrayList<Map<String, String>>();
	final HttpServer servidor;

	public ServidorWS(int puerto) throws IOException
	{
		List<String> lineas = Files.readAllLines(Paths.get("stubs", "usuarios.csv"), StandardCharsets.UTF_8);
		for (String linea : lineas.subList(1, lineas.size()))
		{
			String[] valores = linea.split(",", -1);
			Map<String, String> usuario = new HashMap<String, String>();
			for (int i = 0; i < CAMPOS.length; i++) usuario.put(CAMPOS[i], valores[i]);
			usuarios.add(usuario);
		}
		servidor = HttpServer.create(new InetSocketAddress("127.0.0.1", puerto), 0);
		servidor.createContext("/ws/login.php", t -> responder(t, login(formulario(t))));
		servidor.createContext("/ws/ereporteexpress.php", t -> responder(t, reporte(formulario(t))));
		servidor.start();
	}

	public void detener()
	{
		servidor.stop(0);
	}

	String login(Map<String, String> datos)
	{
		for (Map<String, String> usuario : usuarios)
		{
			if (usuario.get("email").equals(datos.get("email")) && usuario.get("password").equals(datos.get("password")))
			{
				return "[{\"status\":\"exito\",\"id\":" + texto(usuario.get("id")) + ",\"nombre\":" + texto(usuario.get("nombre"))
						+ ",\"email\":" + texto(usuario.get("email")) + ",\"nivel\":" + texto(usuario.get("nivel"))
						+ ",\"activo\":" + texto(usuario.get("activo")) + "}]";
			}
		}
		return estado("Correo o contraseña incorrectos");
	}

	String reporte(Map<String, String> datos)
	{
		for (String campo : CAMPOS_REPORTE)
		{
			if (datos.getOrDefault(campo, "").isEmpty()) return estado("Falta el dato: " + campo);
		}
		for (Map<String, String> usuario : usuarios)
		{
			if (usuario.get("id").equals(datos.get("idusuario")))
			{
				reportes.add(datos);
				System.out.println("Reporte recibido: " + datos);
				return estado("exito");
			}
		}
		return estado("Usuario no registrado");
	}

	static Map<String, String> formulario(HttpExchange t) throws IOException
	{
		Map<String, String> datos = new HashMap<String, String>();
		String cuerpo = new String(t.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
		for (String par : cuerpo.split("&"))
		{
			int igual = par.indexOf('=');
			if (igual > 0) datos.put(URLDecoder.decode(par.substring(0, igual), "UTF-8"), URLDecoder.decode(par.substring(igual + 1), "UTF-8"));
		}
		return datos;
	}

	public static void responder(HttpExchange t, String json) throws IOException
	{
		byte[] bytes = json.getBytes(StandardCharsets.UTF_8);
		t.getResponseHeaders().set("Content-Type", "application/json; charset=UTF-8");
		t.sendResponseHeaders(200, bytes.length);
		OutputStream salida = t.getResponseBody();
		salida.write(bytes);
		salida.close();
	}

	static String estado(String mensaje)
	{
		return "[{\"status\":" + texto(mensaje) + "}]";
	}

	static String texto(String valor)
	{
		return "\"" + valor.replace("\\", "\\\\").replace("\"", "\\\"") + "\"";
	}

	public static void main(String[] args) throws IOException
	{
		int puerto = args.length > 0 ? Integer.parseInt(args[0]) : 18089;
		new ServidorWS(puerto);
		System.out.println("Servicios web en 127.0.0.1:" + puerto + " (proxy HTTP de la app)");
	}
}
