/*
 * Drives the conversion window from start to finish on a test thread while Interface.NewJPanel
 * runs on its own thread. Components are found by polling the showing windows on the event thread.
 * The first window is closed to check that NewJPanel returns. In a second window the test picks a
 * source file and a platform, then expects Convertir to be enabled and a message naming the output
 * file. Every Swing call goes through invokeAndWait or invokeLater.
 */
package judith.alumnos.uva;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.event.WindowEvent;
import java.io.File;
import java.util.concurrent.atomic.AtomicReference;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

/**
 * La ventana de principio a fin, bajo Xvfb: cerrada sin elegir, o fichero de origen, plataforma,
 * Convertir y el aviso final.
 */
public class InterfaceTest {

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();

	/** Busca en las ventanas abiertas un componente de la clase dada que cumpla la condición. */
	private static <T extends Component> T buscar(Class<T> clase, java.util.function.Predicate<T> condicion) throws Exception {
		// Up to 200 tries with 100 ms pauses give a component about 20 seconds to appear before
		// the AssertionError.
		for (int intento = 0; intento < 200; intento++) {
			AtomicReference<T> hallado = new AtomicReference<T>();
			// The windows and their trees are read on the event thread. The null check keeps the
			// first match found across windows.
			SwingUtilities.invokeAndWait(() -> {
				for (Window ventana : Window.getWindows())
					if (ventana.isShowing() && hallado.get() == null)
						hallado.set(buscar(ventana, clase, condicion));
			});
			if (hallado.get() != null)
				return hallado.get();
			Thread.sleep(100);
		}
		throw new AssertionError("no aparece " + clase.getSimpleName());
	}

	/**
	 * Searches depth first, testing each child before its descendants, and returns the first match
	 * in getComponents order or null.
	 */
	private static <T extends Component> T buscar(Container contenedor, Class<T> clase, java.util.function.Predicate<T> condicion) {
		for (Component hijo : contenedor.getComponents()) {
			if (clase.isInstance(hijo) && condicion.test(clase.cast(hijo)))
				return clase.cast(hijo);
			if (hijo instanceof Container) {
				T hallado = buscar((Container) hijo, clase, condicion);
				if (hallado != null)
					return hallado;
			}
		}
		return null;
	}

	@Test
	public void cerrarSinElegirTerminaYElegirLlevaAlAviso() throws Exception {
		// cerrada la ventana antes de elegir, NewJPanel vuelve y el programa puede acabar
		Thread cerrada = new Thread(Interface::NewJPanel);
		cerrada.start();
		Window primera = SwingUtilities.getWindowAncestor(buscar(JButton.class, b -> "Origen".equals(b.getText())));
		// Sends the close event a user would send. The join then waits up to 10 seconds for
		// NewJPanel's thread to end.
		SwingUtilities.invokeAndWait(() -> primera.dispatchEvent(new WindowEvent(primera, WindowEvent.WINDOW_CLOSING)));
		cerrada.join(10000);
		assertFalse(cerrada.isAlive());

		File modelo = tmp.newFile("casa.obj");
		Thread ventana = new Thread(Interface::NewJPanel);
		ventana.start();

		JButton origen = buscar(JButton.class, b -> "Origen".equals(b.getText()));
		// Uses invokeLater because the click opens a modal chooser, and invokeAndWait would block
		// the test until the chooser closed.
		SwingUtilities.invokeLater(origen::doClick);
		JFileChooser selector = buscar(JFileChooser.class, s -> true);
		SwingUtilities.invokeAndWait(() -> {
			selector.setSelectedFile(modelo);
			selector.approveSelection();
		});
		@SuppressWarnings("unchecked")
		JComboBox<String> destino = buscar(JComboBox.class, c -> true);
		// "Layar" must be one of the combo's items for the selection to take.
		SwingUtilities.invokeAndWait(() -> destino.setSelectedItem("Layar"));

		// NewJPanel vuelve en cuanto ve las dos elecciones
		ventana.join(10000);
		assertFalse(ventana.isAlive());
		// The window stays open after NewJPanel's thread ends, so its button can still be found.
		JButton convertir = buscar(JButton.class, b -> "Convertir".equals(b.getText()));
		assertTrue(convertir.isEnabled());

		SwingUtilities.invokeLater(convertir::doClick);
		JOptionPane aviso = buscar(JOptionPane.class, p -> true);
		// Expects the output next to the input, with "Final.L3D" in place of the extension:
		// casa.obj gives casaFinal.L3D in the temporary folder.
		assertEquals("El fichero de salida está accesible en: " + new File(tmp.getRoot(), "casaFinal.L3D"), aviso.getMessage());
		// Answering OK closes the message dialog.
		SwingUtilities.invokeAndWait(() -> aviso.setValue(JOptionPane.OK_OPTION));
	}
}
