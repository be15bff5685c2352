/*
 * Builds a URL-encoded form body from name/value pairs and posts it over HttpURLConnection. It
 * then reads the whole reply into memory and parses it as a JSON array, and any failure along the
 * way ends in null.
 */
package funciones;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;

import org.apache.http.NameValuePair;
import org.json.JSONArray;

public class Httppostaux {

	// Envia las variables por POST al WS y regresa su respuesta como JSONArray (null si falla)
	public JSONArray getserverdata(ArrayList<NameValuePair> parametros, String url)
	{
		try
		{
			// Variables codificadas como formulario
			StringBuilder cuerpo = new StringBuilder();
			for (NameValuePair par : parametros)
			{
				// The ampersand goes only between pairs. For example, [(email, a b), (clave, x&y)]
				// becomes email=a+b&clave=x%26y.
				if (cuerpo.length() > 0) cuerpo.append('&');
				cuerpo.append(URLEncoder.encode(par.getName(), "UTF-8")).append('=');
				// A null value still sends the name, with an empty value, as clave=.
				if (par.getValue() != null) cuerpo.append(URLEncoder.encode(par.getValue(), "UTF-8"));
			}
			byte[] datos = cuerpo.toString().getBytes("UTF-8");

			HttpURLConnection conexion = (HttpURLConnection) new URL(url).openConnection();
			conexion.setRequestMethod("POST");
			conexion.setDoOutput(true);
			conexion.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
			OutputStream salida = conexion.getOutputStream();
			salida.write(datos);
			salida.close();

			// Respuesta del WS
			InputStream entrada = conexion.getInputStream();
			ByteArrayOutputStream respuesta = new ByteArrayOutputStream();
			byte[] buffer = new byte[1024];
			int leidos;
			while ((leidos = entrada.read(buffer)) != -1)
			{
				respuesta.write(buffer, 0, leidos);
			}
			entrada.close();
			conexion.disconnect();
			// A reply that is not a JSON array throws here and also gives null.
			return new JSONArray(respuesta.toString("UTF-8"));
		}
		catch (Exception e)
		{
			e.printStackTrace();
			return null;
		}
	}
}
