package ec.telconet.telcos.conexion.db;

import java.io.FileInputStream;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.DriverManager;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Properties;

/**
 *  ConexionDB
 *  Abre una conexion JDBC por cada schema de la lista en el servidor de base de datos.
 *  Los parametros salen de conexion.properties, o del archivo local que se indique.
 */
public class ConexionDB 
{
    private HashMap<String, Connection> conexiones = new HashMap<String, Connection>();
    
    public ConexionDB(ArrayList<String> schemas, String host, String parametersLocal) throws Exception
    {
        Properties parametros = new Properties();
        
        InputStream entrada = (parametersLocal == null) 
            ? ConexionDB.class.getResourceAsStream("/conexion.properties")
            : new FileInputStream(parametersLocal);
        try
        {
            parametros.load(entrada);
        }
        finally
        {
            entrada.close();
        }
        
        for (String schema : schemas)
        {
            String url = parametros.getProperty("url").replace("{host}", host).replace("{schema}", schema);
            conexiones.put(schema, DriverManager.getConnection(url, 
                parametros.getProperty("usuario"), parametros.getProperty("clave")));
        }
    }
    
    public Connection getConexion(String schema)
    {
        return conexiones.get(schema);
    }
    
    public void cerrarConexiones() throws Exception
    {
        for (Connection conexion : conexiones.values())
        {
            conexion.close();
        }
    }
}
