# Plantilla del script que SketchUp 8 ejecuta al arrancar (-RubyStartup). Controlador (rutas a y c)
# la lee de C:\TFG\Traductor\scripts\ScriptTemplate.rb, cambia las tres marcas siguientes por las
# variables @ficheroEntrada, @directorioTrabajo y @nombreTexturas y la guarda como Script.rb.
#ficheroEntrada
#directorioTRabajo
#nombreTexturas

modelo = Sketchup.active_model
# un .skp se abre; los otros formatos (.kmz, .3ds) se importan en el modelo vacio
if File.extname(@ficheroEntrada).downcase == ".skp"
  Sketchup.open_file(@ficheroEntrada)
  modelo = Sketchup.active_model
else
  modelo.import(@ficheroEntrada, false)
end

# se guarda como <nombre>Final.skp en el directorio de trabajo y se exporta a su lado como
# <nombre>Final.obj y <nombre>Final.dae, los ficheros que esperan las rutas y el aviso final
nombre = File.basename(@nombreTexturas, ".skp")
modelo.save(File.join(@directorioTrabajo, @nombreTexturas))
modelo.export(File.join(@directorioTrabajo, nombre + ".obj"), false)
modelo.export(File.join(@directorioTrabajo, nombre + ".dae"), false)
