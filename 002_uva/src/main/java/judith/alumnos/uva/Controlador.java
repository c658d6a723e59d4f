package judith.alumnos.uva;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import javax.swing.JOptionPane;

/**
 * Picks a conversion route from the input extension and the requested output extension, starts the
 * external tools for that route, then after a fixed pause shows where the output should be.
 */
public class Controlador {
	/**
	 * Expects a Windows path with backslashes. Output goes next to the input as
	 * <name>Final<extensionSalida>. For example, C:\m\a.ply with ".dae" gives C:\m\aFinal.dae.
	 */
	public static void convertir (String rutaEntrada, String extensionSalida) {

		char opcion=' ';
		// The path must contain a dot. With none, lastIndexOf gives -1 and the substring below
		// throws.
		int PuntoPos1=rutaEntrada.lastIndexOf(".");
		// Keeps the dot, so values look like ".skp". All comparisons below are case-sensitive, so
		// ".SKP" or ".l3d" match no route.
		String extensionEntrada=rutaEntrada.substring(PuntoPos1,rutaEntrada.length());
		// Path without extension. It is the base for every output name below.
		String SinFormato=rutaEntrada.substring(0,PuntoPos1);

		// * CASOS VIA .RB
		// * .skp a .obj | .dae
		// * .kmz a .obj
		// * .3ds a .obj | .dae
		//
		if ((extensionEntrada.equals(".skp") && extensionSalida.equals(".obj"))|| 
				(extensionEntrada.equals(".skp") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".kmz") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".3ds") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".3ds") && extensionSalida.equals(".dae")))
		{
			opcion='a';

		}

		// CASOS VIA MESHLAB:
		// * .es a .dae
		// * .ply a .dae
		// * .obj a .dae
		// * .qobj a .dae
		// * .off a .dae
		// * .ptx a .dae
		// * .vmi a .dae
		// * .bre a .dae
		// * .ctm a .dae
		// * .v3d a .dae
		// * .pts a .dae
		// *	.apts a .dae
		// * .xyz a .dae
		// * .gts a .dae
		// * .pdb a .dae
		// * .tri a .dae
		// * .asc a .dae
		// * .x3d a .dae
		// * .x3dv a .dae
		// * .wrl a .dae
		//
		if ((extensionEntrada.equals(".es") && extensionSalida.equals(".dae"))|| 
				(extensionEntrada.equals(".ply") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".obj") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".qobj") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".off") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".ptx") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".vmi") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".bre") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".ctm") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".v3d") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".pts") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".apts") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".xyz") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".gts") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".pdb") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".tri") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".asc") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".x3d") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".x3dv") && extensionSalida.equals(".dae"))||
				(extensionEntrada.equals(".wrl") && extensionSalida.equals(".dae")))
		{
			opcion='b';

		}
		//
		// * Casos VIA SDK WIKITUDE PELTT
		// * .skp a L3D
		// * .kmz a L3D
		// * .dae a L3D
		// * .3ds a L3D
		// * caso via MESHLAB triangulando y luego convertirlo
		// * .DAE a L3D
		//
		if ((extensionEntrada.equals(".skp") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".kmz") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".dae") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".3ds") && extensionSalida.equals(".L3D")))
		{			
			opcion='c';

		}
		// These blocks are not chained with else, so a later match overwrites an earlier one.
		// ".dae" to ".L3D" first sets 'c' and then 'd' here, so it takes the MeshLab route.
		if ((extensionEntrada.equals(".es") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".ply") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".obj") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".qobj") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".ptx") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".vmi") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".bre") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".dae") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".ctm") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".v3d") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".pts") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".apts") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".xyz") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".gts") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".pdb") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".tri") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".asc") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".x3d") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".x3dv") && extensionSalida.equals(".L3D"))||
				(extensionEntrada.equals(".wrl") && extensionSalida.equals(".L3D")))
		{			
			opcion='d';

		}

		//opciones con Meshlab
		if ((extensionEntrada.equals(".es") && extensionSalida.equals(".obj"))|| 
				(extensionEntrada.equals(".ply") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".qobj") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".off") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".ptx") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".vmi") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".bre") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".ctm") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".v3d") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".pts") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".apts") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".xyz") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".gts") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".pdb") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".tri") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".asc") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".x3d") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".x3dv") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".dae") && extensionSalida.equals(".obj"))||
				(extensionEntrada.equals(".wrl") && extensionSalida.equals(".obj")))
		{
			opcion='e';

		}





		// opcion is still ' ' when no pair matched, and that falls to default.
		switch (opcion) {

		//conversiones via script de ruby ejecutandose a traves de sketchup
		case 'a':
			try 
			{

				// The template must contain the markers #ficheroEntrada, #directorioTRabajo (with
				// that capital R) and #nombreTexturas. Each is replaced by a Ruby instance
				// variable assignment.
				File file = new File("C:\\TFG\\Traductor\\scripts\\ScriptTemplate.rb");
				BufferedReader reader = new BufferedReader(new FileReader(file));

				String line ="";
				String oldtext="";
				while ((line = reader.readLine()) != null)
				{
					// Lines are rejoined with CRLF, whatever line ending the template used.
					oldtext += line + "\r\n";
				}		
				reader.close();

				String DobleBarra="\\\\";
				String  BarraSimple="\\";
				// Backslashes are doubled because the value goes inside a double-quoted Ruby
				// string, where a single backslash starts an escape. C:\m\a.skp becomes
				// C:\\m\\a.skp.
				String ficheroEntrada=rutaEntrada.replace(BarraSimple, DobleBarra);

				//obtenemos el directorio de trabajo
				int posUltimaBarra;
				posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
				//obtenemos el nombre del archivo sin extension

				int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);


				// In the doubled string the last backslash is the second of the final pair, so
				// this keeps the trailing "\\". C:\\m\\a.skp gives C:\\m\\.
				String directorioTrabajo=ficheroEntrada.substring(0,posUltimaBarra+1);
				// Taken from the single-backslash SinFormato, so C:\m\a gives "a".
				String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());



				String newtext = oldtext.replace("#ficheroEntrada", " @ficheroEntrada = \""+ficheroEntrada+"\"").replace("#directorioTRabajo"," @directorioTrabajo =  \""+directorioTrabajo+"\"").replace("#nombreTexturas"," @nombreTexturas =  \""+nombreTexturas+"Final.skp\"");



				// Script.rb is overwritten on every run. SketchUp reads it at startup through
				// -RubyStartup.
				FileWriter writer = new FileWriter("C:\\TFG\\Traductor\\scripts\\Script.rb");
				writer.write(newtext);
				writer.close();

			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				// sin Script.rb nuevo no se arranca SketchUp, que convertiría el fichero anterior
				break;
			}

			try 
			{

				String cmd = "C:\\Program Files (x86)\\Google\\Google Sketchup 8\\SketchUp.exe -RubyStartup C:\\TFG\\Traductor\\scripts\\Script.rb";
				// exec returns once the process has started. Nothing here waits for it to finish.
				Runtime.getRuntime().exec(cmd);			

			}
			catch (IOException ioe)
			{
				System.out.println (ioe);
			}
			break;

			//conversiones via Meshlab Server
		case 'b':
		{
			String appPath = "C:\\Program Files\\VCG\\MeshLab\\meshlabserver.exe";
			String DobleBarra = "\\\\";
			String  BarraSimple = "\\";
			String ficheroEntrada = rutaEntrada.replace(BarraSimple, DobleBarra);
			//P obtenemos el directorio de trabajo
			int posUltimaBarra;
			posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
			//obtenemos el nombre del archivo sin extension
	
			int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);
			

			// Working directory for meshlabserver, so the -i and -o names below are bare file
			// names resolved inside it.
			File directorioTrabajo=new File(ficheroEntrada.substring(0,posUltimaBarra+1));
			String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());

			// For C:\m\a.ply this gives input "a.ply" and output "aFinal.dae".
			// una lista de argumentos, para que un espacio en un nombre no lo parta en dos
			String[] command = {appPath, "-i", nombreTexturas+extensionEntrada, "-o", nombreTexturas+"Final"+extensionSalida, "-om", "vc", "vf", "vq", "vn", "vt", "fc", "ff", "fq", "fn", "wc", "wn", "wt"};
			try{
				Runtime.getRuntime ().exec (command,null,directorioTrabajo); 			     
			}catch(Exception err) {
				err.printStackTrace();
			}



			break;}

		case 'c':
			//conversiones via Layar3DConverter de WikiPelt SDK
		{
			try 
			{

				File file = new File("C:\\TFG\\Traductor\\scripts\\ScriptTemplate.rb");
				BufferedReader reader = new BufferedReader(new FileReader(file));

				String line ="";
				String oldtext="";
				while ((line = reader.readLine()) != null)
				{
					oldtext += line + "\r\n";
				}		
				reader.close();

				String DobleBarra="\\\\";
				String  BarraSimple="\\";
				String ficheroEntrada=rutaEntrada.replace(BarraSimple, DobleBarra);

				//obtenemos el directorio de trabajo
				int posUltimaBarra;
				posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
				//obtenemos el nombre del archivo sin extension



				int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);


				String directorioTrabajo=ficheroEntrada.substring(0,posUltimaBarra+1);
				String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());



				String newtext = oldtext.replace("#ficheroEntrada", " @ficheroEntrada = \""+ficheroEntrada+"\"").replace("#directorioTRabajo"," @directorioTrabajo =  \""+directorioTrabajo+"\"").replace("#nombreTexturas"," @nombreTexturas =  \""+nombreTexturas+"Final.skp\"");



				FileWriter writer = new FileWriter("C:\\TFG\\Traductor\\scripts\\Script.rb");
				writer.write(newtext);
				writer.close();

			}
			catch (IOException ioe)
			{
				ioe.printStackTrace();
				break;
			}

			try 
			{

				String cmd = "C:\\Program Files (x86)\\Google\\Google Sketchup 8\\SketchUp.exe -RubyStartup C:\\TFG\\Traductor\\scripts\\Script.rb";
				Process process = Runtime.getRuntime().exec(cmd);			
				// el conversor lee el .obj que exporta el script: se espera a que SketchUp se cierre
				process.waitFor();

			}
			catch (IOException | InterruptedException ioe)
			{
				System.out.println (ioe);
			}

			//conversion con el programim de WikiPelt				
			String DobleBarra="\\\\";
			String  BarraSimple="\\";

			//conver la rutaEntrada (original) a una en mismo formato pero con barras dobles
			String ficheroEntrada=rutaEntrada.replace(BarraSimple, DobleBarra);
			//P obtenemos el directorio de trabajo
			int posUltimaBarra;
			posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
			//obtenemos el nombre del archivo sin extension

			int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);


			File directorioTrabajo=new File(ficheroEntrada.substring(0,posUltimaBarra+1));
			String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());



			String conversorPath = "C:\\Layar3DModelConverterCLI.jar";
			// A File's string form is its path, so a separator is added before the name. This
			// gives ...\aFinal.L3D from ...\aFinal.obj. Cada ruta va entera en su argumento.
			String[] command = {"java", "-jar", conversorPath, "-o", directorioTrabajo + BarraSimple + nombreTexturas + "Final" + extensionSalida, directorioTrabajo + BarraSimple + nombreTexturas + "Final" + ".obj"};

			try{
				Runtime.getRuntime ().exec (command);		     
			}catch(Exception err) {
				err.printStackTrace();
			}
			break;}
		case 'd':
		{
			//PASO 1:
			String appPath = "C:\\Program Files\\VCG\\MeshLab\\meshlabserver.exe";

			String DobleBarra = "\\\\";
			String  BarraSimple = "\\";
			String ficheroEntrada = rutaEntrada.replace(BarraSimple, DobleBarra);
			//P obtenemos el directorio de trabajo
			int posUltimaBarra;
			posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
			//obtenemos el nombre del archivo sin extension
			int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);

			File directorioTrabajo=new File(ficheroEntrada.substring(0,posUltimaBarra+1));
			String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());

			// Step 1 always writes .obj, whatever extensionSalida is, because step 2 reads that
			// file.
			String[] command = {appPath, "-i", nombreTexturas+extensionEntrada, "-o", nombreTexturas+"Final"+".obj", "-om", "vc", "vf", "vq", "vn", "vt", "fc", "ff", "fq", "fn", "wc", "wn", "wt"};
			try{
				// el paso 2 lee el .obj de este paso: se espera a que meshlabserver termine
				new ProcessBuilder(command).directory(directorioTrabajo).inheritIO().start().waitFor();
			}catch(Exception err) {
				err.printStackTrace();
			}


			//PASO2: CONVERTIR el Objeto con triangulos (generado con meshlab)
			//al formato especial (.L3d)
			//YA TENEMOS LA RUTA DE FICHERO ENTRADA  = al objeto con triangulos generado
			//con ms
			String conversorPath = "C:\\Layar3DModelConverterCLI.jar";

			// Uses the same name step 1 writes, so both must change together. Step 2 starts once
			// step 1 has finished.
			String[] commandConversor = {"java", "-jar", conversorPath, "-o", directorioTrabajo + BarraSimple+nombreTexturas + "Final"  + extensionSalida, directorioTrabajo + BarraSimple+nombreTexturas + "Final"+".obj"};


			try{
				Runtime.getRuntime ().exec (commandConversor);		     
			}catch(Exception err) {
				err.printStackTrace();
			}
			break;}
		case 'e':
		{
			//conversiones via Meshlab Server
			String appPath = "C:\\Program Files\\VCG\\MeshLab\\meshlabserver.exe";
			String DobleBarra = "\\\\";
			String  BarraSimple = "\\";
			String ficheroEntrada = rutaEntrada.replace(BarraSimple, DobleBarra);
			//P obtenemos el directorio de trabajo
			int posUltimaBarra;
			posUltimaBarra=ficheroEntrada.lastIndexOf(BarraSimple);
			//obtenemos el nombre del archivo sin extension

			int posUltimaBarraTexturas=SinFormato.lastIndexOf(BarraSimple);


			File directorioTrabajo=new File(ficheroEntrada.substring(0,posUltimaBarra+1));
			String nombreTexturas=SinFormato.substring(posUltimaBarraTexturas+1, SinFormato.length());

			String[] command = {appPath, "-i", nombreTexturas+extensionEntrada, "-o", nombreTexturas+"Final"+extensionSalida, "-om", "vc", "vf", "vq", "vn", "vt", "fc", "ff", "fq", "fn", "wc", "wn", "wt"};
			try{
				Runtime.getRuntime ().exec (command,null,directorioTrabajo); 			     
			}catch(Exception err) {
				err.printStackTrace();
			}

			break;}
		default:
		{
			try{
				// This only logs. Execution still continues to the pause and the dialog below.
				System.out.println("FORMATO NO VÁLIDO!!!!!!!!");	
			}catch(Exception err) {
				err.printStackTrace();
			}
		}
		}			
		//al terminar, avisar por pantalla e indicar dónde se encuentra el fichero de salida
		String mensaje = "El fichero de salida está accesible en: "+ SinFormato+"Final"+extensionSalida;
		//esperar 5 segundos a que acaba el último proceso lanzado
		try {
			// A fixed pause, not a wait on any process. The dialog shows after it whether or not
			// the conversion finished, and also after an invalid format.
			Thread.sleep(5000);
		} catch (InterruptedException e1) {
			e1.printStackTrace();
		}
		// A null parent shows the dialog over a default frame.
		JOptionPane.showMessageDialog(null,mensaje);


	}
}
