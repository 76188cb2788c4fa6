/*
 * Command-line entry point that runs a stored script on a network element over SSH and prints the
 * outcome as a JSON object. main reads the element's IP and the script text from the database and
 * closes the database connections. It then fills the script's parenthesized placeholders from a
 * comma-separated argument when one is given, sends the script through SolveTix_2, and classifies
 * the last output read as OK or ERROR. The static query helpers each take an open Connection and
 * return an empty string when no row matches. ejecutarEnEquipo runs one command and strips its
 * echo and the prompt lines from the reply.
 */
package draralin;

import SolveTix.SolveTix_2;

import ec.telconet.telcos.conexion.db.ConexionDB;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.util.ArrayList;
import java.util.regex.Pattern;

import org.json.simple.JSONObject;

/**
 *  Draralin
 *  Clase main que ejecuta scripts en el equipo y devuelve la respuesta en JSON.
 */
public class Draralin 
{
    /**
     * Expects at least six arguments, and fewer throws ArrayIndexOutOfBoundsException. The first
     * argument goes to ConexionDB, while SSH connects to the IP read from INFO_IP. Any database or
     * connection exception propagates out of main, and no JSON is printed in that case.
     */
    public static void main(String[] args) throws Exception
    {
        String host = args[0];
        int idDocumento = Integer.parseInt(args[1]);// id_documento
        String usuario = args[2]; //usuario
        String tipo = args[3]; //tipo de equipo
        int idElemento = Integer.parseInt(args[4]); //id_elemento
        String vars = args[5]; //variables separadas por coma
         
        String parametersLocal = null;
        
        // The local parameters are used only when exactly seven arguments are given; any other
        // count leaves parametersLocal null.
        if (args.length == 7)
        {
            parametersLocal = args[6]; //parametros locales
        }
        
        // Objeto JSON de respuesta        
        JSONObject jsonRespuesta = new JSONObject();
        
        //ArrayList con los schemas al cual se realizara la conexion
        ArrayList<String> schemas = new ArrayList<String>();
        schemas.add("comunicacion");
        schemas.add("infraestructura");
        schemas.add("general");
        schemas.add("comercial");
        schemas.add("soporte");
                
        ConexionDB conexiones = new ConexionDB(schemas, host, parametersLocal);
        
        /*
            Obtengo las conexiones de los esquemas que se envian en el ArrayList
        */
        
        Connection conComunicacion = conexiones.getConexion("comunicacion");
        Connection conInfraestructura = conexiones.getConexion("infraestructura");
        conexiones.getConexion("general");
        conexiones.getConexion("comercial");
        conexiones.getConexion("soporte");
        
        // Both lookups run before the connections are closed. An element with no IP row yields an
        // empty host for the SSH connection.
        String ipElemento = Draralin.getIpDslam(idElemento, conInfraestructura);    
        String script = Draralin.getScript(idDocumento, conComunicacion);
        Draralin.getModeloElemento(idElemento, conInfraestructura);
        
        //Cerrar todas las conexiones a BDD
        conexiones.cerrarConexiones();
        
        String resultado = "";
        String mensaje = "";
        
        String[] variables = null;
        
        // split drops trailing empty strings, so a vars made only of commas gives an empty array
        // and neither branch below runs. resultado then stays empty, and the final check reports
        // OK with an empty message.
        if(!vars.isEmpty()){
            variables = vars.split(",");   
        }
        
        //Crear objeto SolveTix
        SolveTix_2 dslam = new SolveTix_2(ipElemento);        
        // conectar already reads up to the first prompt, so the reads below start with the
        // script's output.
        dslam.conectar(usuario, "<PASSWORD>", tipo);
        
        String scripTmp="";
        if (vars.isEmpty()){        
            // The whole script is sent in one write, and escribir adds a carriage return at its
            // end.
            dslam.escribir(script);            
            resultado = dslam.leerHasta("> ",true);
            // escribir appends its own carriage return, so each of these calls sends two. Each
            // read overwrites resultado, so only the text from the third read is kept.
            dslam.escribir("\r");
            resultado = dslam.leerHasta("> ",true);
            dslam.escribir("\r");
            resultado = dslam.leerHasta("> ",true);

            // The error words are matched case-sensitively, and a null result from a timed-out
            // read counts as an error.
            if (resultado != null && !resultado.contains("error") && !resultado.contains("Abort") && !resultado.contains("unexpected") )
            {
                mensaje = "OK";
                // Removes carriage returns, every "--" (including any in real output), the pieces
                // of the pager banner, and ANSI color and erase fragments with their escape
                // characters. For example, the banner "-- [Q quit|D dump|up|down]" becomes two
                // spaces after the first five replacements.
                resultado = resultado.replace("\r", "");
                resultado = resultado.replace("--", "");
                resultado = resultado.replace("[Q", "");
                resultado = resultado.replace("quit|D ", "");
                resultado = resultado.replace("dump|up|down]", "");
                resultado = resultado.replace("dump|down]", "");
                resultado = resultado.replace("\u001B[m\u001B[32m", "");
                resultado = resultado.replace("001B[32m", "");
                resultado = resultado.replace("001B[", "");
                resultado = resultado.replace("001B[m", "");
                resultado = resultado.replace("001B", "");
                resultado = resultado.replace("[m", "");
                resultado = resultado.replace("[32m", "");
                resultado = resultado.replace("\u001B\u001B", "");
                resultado = resultado.replace("\u001B", "");
                resultado = resultado.replace("[K", "");
                resultado = resultado.replace("\u001B[m\u001B[32m", "");
                resultado = resultado.replace("[1m", "");
                resultado = resultado.replace("[36m", ""); 
            }
            else
            {
                resultado = "ERROR";
                mensaje = "ERROR";
            }

       }else if (variables.length>0){
          
            // Every '(' counts as a placeholder, whether or not a ')' follows it.
            int contador = 0;
            for(int i=0; i<script.length(); i++){
                if (script.charAt(i) == '('){
                    contador++;
                }
            }
           
            // Una sola variable: se repite para cada parentesis del script
            if(variables.length == 1 && contador>variables.length){
                // With one variable and several placeholders, this builds, for example, "1/1,1/1"
                // for two '(' and splits it again, so every placeholder gets the same value.
                String varias="";
                for (int i = 0; i<contador; i++){
                    varias += (i == 0 ? "" : ",") + variables[0];
                }
                
                variables = varias.split(",");
            }

            // cont keeps advancing past the end of variables; placeholders beyond the supplied
            // values keep their original "(...)" text.
            int cont = 0;//Indice de la siguiente variable a insertar
            // Copies the script, replacing each '(' through the first following ')' with the next
            // variable. For example, "show (a) x" with vars "5" gives "show 5 x". A '(' with no
            // later ')' is dropped, and copying continues from the next character.
            for(int i=0; i<script.length(); i++){
                //si se encuentra una apertura de parentesis buscar contenido y cerrar parentesis
                if (script.charAt(i) == '('){
                    for (int j=i+1; j<script.length(); j++ ){
                        char x = script.charAt(j);
                        //si se encuentra un cerrar de parentesis
                        if(x == ')'){
                            //reemplazar el contenido entre parentesis por la variable (si ya no quedan, se deja el parentesis)

                            scripTmp = scripTmp + (cont < variables.length ? variables[cont] : script.substring(i, j + 1));
                            cont++;
                            //asignar la posicion j+1 a i
                            i = j+1;
                            // The character just past ')' is written as a newline or 'k' if it is
                            // one, and as a space otherwise; the outer i++ then skips it, so
                            // "(a)b" gives "5 " without the b. When ')' ends the script, nothing
                            // is added.
                            if(j+1 < script.length() && i < script.length()){
                                if (script.charAt(j+1) == '\n' ){
                                    scripTmp = scripTmp + "\n";
                                    break;
                                }else if(script.charAt(j+1) == 'k'){
                                    scripTmp = scripTmp + "k";
                                    break;
                                }else{
                                    scripTmp = scripTmp + " ";                                     
                                }
                                
                               break;
                            }
                            break;
                        }
                    }
                }else{
                   //guardar comando en scripTmp. Esperar apertura de parentesis
                    scripTmp = scripTmp + script.charAt(i);                                                                
                }
            } 
            // Same send-and-read sequence and the same checks as the branch without variables.
            dslam.escribir(scripTmp);            
            resultado = dslam.leerHasta("> ",true);
            dslam.escribir("\r");
            resultado = dslam.leerHasta("> ",true);
            dslam.escribir("\r");
            resultado = dslam.leerHasta("> ",true);

            if (resultado != null && !resultado.contains("error") && !resultado.contains("Abort") && !resultado.contains("unexpected") )
            {
                mensaje = "OK";
                resultado = resultado.replace("\r", "");
                resultado = resultado.replace("--", "");
                resultado = resultado.replace("[Q", "");
                resultado = resultado.replace("quit|D ", "");
                resultado = resultado.replace("dump|up|down]", "");
                resultado = resultado.replace("dump|down]", "");
                System.out.println("******************** borrando **************");
                resultado = resultado.replace("\u001B[m\u001B[32m", "");
                resultado = resultado.replace("001B[32m", "");
                resultado = resultado.replace("001B[", "");
                resultado = resultado.replace("001B[m", "");
                resultado = resultado.replace("001B", "");
                resultado = resultado.replace("[m", "");
                resultado = resultado.replace("[32m", "");
                resultado = resultado.replace("\u001B\u001B", "");
                resultado = resultado.replace("\u001B", "");
                resultado = resultado.replace("[K", "");
                resultado = resultado.replace("\u001B[m\u001B[32m", "");
                resultado = resultado.replace("[1m", "");
                resultado = resultado.replace("[36m", "");                
            }
            else
            {
                resultado = "ERROR";
                mensaje = "ERROR";
            }
        }
        
        // resultado is never null here, because a null read was already turned into "ERROR".
        dslam.desconectar();
        
        // Also maps SSH failure messages to ERROR; any other outcome, including an empty
        // resultado, is reported as OK.
        if (resultado.equals("ERROR")
                || resultado.contains("Connection closed by remote host") 
                || resultado.contains("ssh_exchange_identification") 
                || resultado.contains("unexpected")
                || resultado.contains("error"))
        {
            resultado = "ERROR";
            mensaje = "ERROR";
        }
        else
        {
            mensaje = "OK";
        }                    
        
        //Ingresar al JSON la respuesta indicando el estado del proceso
        jsonRespuesta.put("status", mensaje);
        // The JSON is the last line printed, after any text that SolveTix_2 echoed to standard
        // output while imprimirBuffer was on (its default).
        jsonRespuesta.put("mensaje", resultado);
                
        System.out.println(jsonRespuesta.toJSONString());
        // The exit code is 0 whenever this point is reached; failure shows only as status "ERROR".
        System.exit(0);       

    }
    
    /**
     * Returns the MENSAJE of the matching document, or an empty string when none matches.
     * idDocumento is an int, so the quoted literal holds only digits and an optional minus sign.
     */
    public static String getScript(int idDocumento, Connection conComunicacion) throws Exception
    {
        String script = "";
        String sql = "SELECT MENSAJE FROM INFO_DOCUMENTO WHERE ID_DOCUMENTO='"+idDocumento+"'";
        
        PreparedStatement stmt = conComunicacion.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        
        if(rset.next()) script = rset.getString("MENSAJE");
        
        rset.close();
        stmt.close();
        
        return script;
    }
    
    /**
     * Returns the IP from the first row for the element. The query has no ORDER BY, so with
     * several rows the database decides which one comes first.
     */
    public static String getIpDslam(int idElemento, Connection conInfraestructura) throws Exception
    {
        String ip = ""; 
        String sql = "SELECT IP FROM INFO_IP WHERE ELEMENTO_ID='"+idElemento+"'";
        
        PreparedStatement stmt = conInfraestructura.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        
        if(rset.next()) ip = rset.getString("IP");
        rset.close();
        stmt.close();
        
        return ip;
    }
    
    /**
     * Looks up the element's model id and then that model's name. A missing element leaves
     * idModelo at 0, which is still queried, and a miss at either step gives an empty string.
     */
    public static String getModeloElemento(int idElemento, Connection conInfraestructura) throws Exception
    {
        int idModelo = 0;
        String sql = "SELECT MODELO_ELEMENTO_ID FROM INFO_ELEMENTO WHERE ID_ELEMENTO='"+idElemento+"'";
        
        PreparedStatement stmt = conInfraestructura.prepareStatement(sql);
        ResultSet rset = stmt.executeQuery();
        
        if(rset.next()) idModelo = rset.getInt("MODELO_ELEMENTO_ID");
        rset.close();
        stmt.close();
        
        String modelo = "";
        sql = "SELECT NOMBRE_MODELO_ELEMENTO FROM ADMI_MODELO_ELEMENTO WHERE ID_MODELO_ELEMENTO='"+idModelo+"'";
        
        stmt = conInfraestructura.prepareStatement(sql);
        rset = stmt.executeQuery();
        
        if(rset.next()) modelo = rset.getString("NOMBRE_MODELO_ELEMENTO");
        rset.close();
        stmt.close();
        
        return modelo;
    }
    
    /**
     * Sends comando, reads up to the device prompt, removes every occurrence of the command text
     * (Pattern.quote makes it literal) and, for multi-line replies, drops every line containing
     * the prompt. For example, "show x\nline1\nhost> " becomes "\nline1\n". A single-line reply
     * keeps its prompt, and a null read is returned as null.
     */
    public static String ejecutarEnEquipo(SolveTix_2 equipo, String comando)
    {
        equipo.escribir(comando);
        String tmpResp = equipo.leerHasta(equipo.obtenerPrompt(), true);
        if (tmpResp == null) return null;
        
        tmpResp = tmpResp.replaceAll(Pattern.quote(comando),"");    
        String[] lineas = tmpResp.split("\n");
        if (lineas.length > 1)
        {
          StringBuilder sb = new StringBuilder();
          for (int i = 0; i < lineas.length; i++)
          {
            if (!lineas[i].contains(equipo.obtenerPrompt())) {
              sb.append(lineas[i] + "\n");
            }
          }
          tmpResp = sb.toString();
        }
        
        return tmpResp;
    }
}
