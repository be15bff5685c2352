/*
 * Checks that checar trims, drops the quotes and asterisks, and collapses repeated spaces.
 */
package funciones;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FuncionesTest {

	@Test
	public void checarLimpiaElTexto()
	{
		assertEquals("Hola mundo cruel", new Funciones().checar("  'Hola'    mundo*   cruel*  "));
	}
}
