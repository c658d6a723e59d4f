package judith.alumnos.uva;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.io.File;

import javax.swing.ComboBoxModel;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JFileChooser;
import javax.swing.JFrame;
import javax.swing.JPanel;

/**
 * Window with a file chooser, a platform combo and a Convertir button. The user's choices are kept
 * in static fields that the button reads.
 */
public class Interface extends JPanel{
	private static JButton jButton1;
	private static JButton jButton2;
	private static JComboBox jComboBox1;
	private static volatile String AbsolutePath=null; //variables utilizadas para alojar las decisiones del usuario
	private static volatile String form=null;
	public static void NewJPanel() {
		JFrame frame = new JFrame(); //creamos el marco principal
		JPanel jpanel=new Interface(); //el marco contiene un panel
		frame.getContentPane().add(jpanel);
		frame.setDefaultCloseOperation(JFrame.DISPOSE_ON_CLOSE);
		frame.pack();
		frame.setVisible(true);
		// Set after pack, so this size replaces the packed one.
		frame.setSize(350,80); //establecemos las dimensiones
		{
			jButton1 = new JButton();
			jpanel.add(jButton1);
			jButton1.setText("Origen");
			ActionListener fd = new ActionListener() { //el botón abre el explorador de archivos para seleccionar archivo de origen
				public void actionPerformed(ActionEvent evt) {
					JFileChooser chooser = new JFileChooser();
					chooser.setFileSelectionMode(JFileChooser.FILES_ONLY);
					// Cancel leaves AbsolutePath as it was.
					int returnVal = chooser.showOpenDialog(null);
					        if(returnVal == JFileChooser.APPROVE_OPTION) {
					           File selectedFile=chooser.getSelectedFile();
					            AbsolutePath=selectedFile.getAbsolutePath(); //guarda la ruta absoluta del archivo seleccionado
					        		}
				}
			};
			jButton1.addActionListener(fd);
		}		
		{	
			ComboBoxModel jComboBox1Model = new  DefaultComboBoxModel<>( new String[] {
			        "Seleccione destino", "Junaio", "Wikitude", "Layar", "Aurasma","Kharma","Ezflar"});
			jComboBox1 = new JComboBox<>();
			jpanel.add(jComboBox1);
			jComboBox1.setModel(jComboBox1Model);
			jComboBox1.addActionListener(new java.awt.event.ActionListener() { //según la plataforma seleccionada, asigna un formato de destino
	    	  public void actionPerformed(java.awt.event.ActionEvent e) {
	    		  String Select=jComboBox1.getSelectedItem().toString();
				// These extensions must equal the ones tested in Controlador.convertir, including
				// the uppercase ".L3D". "Seleccione destino" matches nothing and keeps the
				// previous form.
				if(Select.equals("Junaio")||Select.equals("Wikitude"))
				{ 
					form =".obj";
					}
				if(Select.equals("Aurasma")||Select.equals("Ezflar")||Select.equals("Kharma"))
				{
					form=".dae";
				}
				if(Select.equals("Layar"))
				{
					form=".L3D";
				}
	    	  }
	    	});
		}
		{
			jButton2 = new JButton();
			jpanel.add(jButton2);
			jButton2.setText("Convertir");
			// Spins on the calling thread until both listeners have set a value or the window is
			// closed. NewJPanel does not return before that, and convertir never receives null.
			while((AbsolutePath==null||form==null)&&frame.isDisplayable())
			{ 	
			jButton2.setEnabled(false);
			} 
			jButton2.setEnabled(true);
				// The handler runs on the Swing event thread, so the window does not respond
				// during convertir, including its 5-second pause.
				ActionListener b2 = new ActionListener() { //cuando el usuario ha seleccionado ambos parámetros, genera el archivo de salida
				public void actionPerformed(ActionEvent evt) {
					//llama al controlador
					Controlador.convertir(AbsolutePath,form);					
				}
			};
			jButton2.addActionListener(b2);
		}
		
	}


}
