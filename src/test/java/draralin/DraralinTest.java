package draralin;

import static org.junit.jupiter.api.Assertions.*;

import SolveTix.SolveTix_2;

import ec.telconet.telcos.conexion.db.ConexionDB;

import equipo.EquipoSimulado;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;

import org.apache.sshd.server.SshServer;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

/**
 *  Pruebas de Draralin contra la base local y el equipo simulado en 127.0.0.1:2222
 */
public class DraralinTest 
{
    /**
     * The same user name starts the device's password check and is passed as the login to Draralin
     * and SolveTix_2, so they must match.
     */
    private static final String USUARIO = "operador";
    private static final ArrayList<String> SCHEMAS = new ArrayList<String>(Arrays.asList("comunicacion", "infraestructura"));
    /**
     * Static because the BeforeAll and AfterAll methods that start and stop it are static; every
     * test shares this single server.
     */
    private static SshServer equipo;
    
    @BeforeAll
    public static void iniciar() throws Exception
    {
        equipo = EquipoSimulado.iniciar(2222, USUARIO, "<PASSWORD>");
        
        // A null local path makes ConexionDB load /conexion.properties from the classpath.
        ConexionDB conexiones = new ConexionDB(SCHEMAS, "127.0.0.1", null);
        Connection conComunicacion = conexiones.getConexion("comunicacion");
        Connection conInfraestructura = conexiones.getConexion("infraestructura");
        // Each delete runs before its insert with the same fixed ids, so a rerun starts from the
        // same rows.
        ejecutar(conComunicacion, "DELETE FROM INFO_DOCUMENTO WHERE ID_DOCUMENTO BETWEEN 900001 AND 900004");
        ejecutar(conComunicacion, "INSERT INTO INFO_DOCUMENTO VALUES (900001, ?)", "echo hola");
        ejecutar(conComunicacion, "INSERT INTO INFO_DOCUMENTO VALUES (900002, ?)", "echo (uno) (dos) (tres)");
        // Three lines whose last one prints "error", which drives the ERROR result in
        // respuestaConErrorDaStatusError.
        ejecutar(conComunicacion, "INSERT INTO INFO_DOCUMENTO VALUES (900003, ?)", "echo uno\necho dos\necho error");
        // The device closes the channel on "exit" without replying.
        ejecutar(conComunicacion, "INSERT INTO INFO_DOCUMENTO VALUES (900004, ?)", "exit");
        ejecutar(conInfraestructura, "DELETE FROM INFO_IP WHERE ELEMENTO_ID = 900001");
        // Element 900001, the id every Draralin run receives, resolves to this IP and to model
        // 900002.
        ejecutar(conInfraestructura, "INSERT INTO INFO_IP VALUES (900001, ?)", "127.0.0.1");
        ejecutar(conInfraestructura, "DELETE FROM INFO_ELEMENTO WHERE ID_ELEMENTO = 900001");
        ejecutar(conInfraestructura, "INSERT INTO INFO_ELEMENTO VALUES (900001, 900002)");
        ejecutar(conInfraestructura, "DELETE FROM ADMI_MODELO_ELEMENTO WHERE ID_MODELO_ELEMENTO = 900002");
        ejecutar(conInfraestructura, "INSERT INTO ADMI_MODELO_ELEMENTO VALUES (900002, ?)", "MA5608T");
        conexiones.cerrarConexiones();
    }
    
    @AfterAll
    public static void detener() throws Exception
    {
        equipo.stop();
    }
    
    /**
     * Values bind in order to placeholders 1, 2, …, so their count must equal the number of "?" in
     * sql.
     */
    private static void ejecutar(Connection con, String sql, String... valores) throws Exception
    {
        PreparedStatement stmt = con.prepareStatement(sql);
        for (int i = 0; i < valores.length; i++)
        {
            stmt.setString(i + 1, valores[i]);
        }
        stmt.executeUpdate();
        stmt.close();
    }
    
    /*
     * Ejecuta Draralin en su propio proceso (termina con System.exit) y devuelve lo que imprime
     */
    private static String draralin(int idDocumento, String vars) throws Exception
    {
        // The child uses the running JVM's java binary and classpath so that Draralin and its
        // libraries load. Arguments are host, document id, user, "servidor", element id and the
        // comma-separated vars.
        Process proceso = new ProcessBuilder(System.getProperty("java.home") + "/bin/java", 
            "-cp", System.getProperty("java.class.path"), "draralin.Draralin", 
            "127.0.0.1", "" + idDocumento, USUARIO, "servidor", "900001", vars).redirectErrorStream(true).start();
        // All output is read before waitFor so that a full pipe cannot block the child; stderr is
        // merged in.
        String salida = new String(proceso.getInputStream().readAllBytes());
        // Even the ERROR cases must exit with 0; the output becomes the failure message.
        assertEquals(0, proceso.waitFor(), salida);
        return salida;
    }
    
    @Test
    public void consultasBaseDatos() throws Exception
    {
        ConexionDB conexiones = new ConexionDB(SCHEMAS, "127.0.0.1", null);
        Connection conInfraestructura = conexiones.getConexion("infraestructura");
        
        assertEquals("echo hola", Draralin.getScript(900001, conexiones.getConexion("comunicacion")));
        assertEquals("127.0.0.1", Draralin.getIpDslam(900001, conInfraestructura));
        assertEquals("MA5608T", Draralin.getModeloElemento(900001, conInfraestructura));
        conexiones.cerrarConexiones();
    }
    
    @Test
    public void ejecutaScriptSinVariables() throws Exception
    {
        String salida = draralin(900001, "");
        
        // The device echoes the line, then its output, with each \n sent as \r\n: "echo hola"
        // gives "echo hola\r\nhola\r\n".
        assertTrue(salida.contains("echo hola\r\nhola\r\n"), salida);
        assertTrue(salida.trim().endsWith("\"status\":\"OK\"}"), salida);
    }
    
    @Test
    public void reemplazaVariablesDelScript() throws Exception
    {
        // "a,b,c" fills the three parentheses in order, so "echo (uno) (dos) (tres)" becomes "echo
        // a b c".
        assertTrue(draralin(900002, "a,b,c").contains("echo a b c\r\na b c\r\n"));
        // Una sola variable se repite en cada parentesis
        assertTrue(draralin(900002, "x").contains("echo x x x\r\nx x x\r\n"));
    }
    
    @Test
    public void respuestaConErrorDaStatusError() throws Exception
    {
        String salida = draralin(900003, "");
        
        assertTrue(salida.trim().endsWith("{\"mensaje\":\"ERROR\",\"status\":\"ERROR\"}"), salida);
        // El equipo cierra el canal sin responder: leerHasta devuelve null
        salida = assertTimeoutPreemptively(Duration.ofSeconds(20), () -> draralin(900004, ""));
        assertTrue(salida.trim().endsWith("{\"mensaje\":\"ERROR\",\"status\":\"ERROR\"}"), salida);
    }
    
    @Test
    public void ejecutarEnEquipoQuitaEcoYPrompt() throws Exception
    {
        SolveTix_2 equipo = new SolveTix_2("127.0.0.1");
        equipo.conectar(USUARIO, "<PASSWORD>", "servidor");
        assertTrue(equipo.estaConectado());
        
        assertEquals("hola", Draralin.ejecutarEnEquipo(equipo, "echo hola").trim());
        // "exit" closes the channel, so no output is returned.
        assertNull(Draralin.ejecutarEnEquipo(equipo, "exit"));
        
        equipo.desconectar();
        assertFalse(equipo.estaConectado());
    }
    
    @Test
    public void leerHastaContestaAlPaginador() throws Exception
    {
        SolveTix_2 equipo = new SolveTix_2("127.0.0.1");
        equipo.conectar(USUARIO, "<PASSWORD>", "servidor");
        
        // El eco del comando no trae la linea del paginador; solo su salida
        equipo.escribir("printf '%s\\n' '-- [Q quit|D dump|up|down'']'");
        // The second argument is true here, and the read returns the pager line followed by the
        // prompt.
        assertTrue(equipo.leerHasta("> ", true).endsWith("-- [Q quit|D dump|up|down]\r\n> "));
        // El equipo recibio el espacio que continua la salida
        assertEquals(" \r\n> ", assertTimeoutPreemptively(Duration.ofSeconds(10), () -> equipo.leerHasta("> ", true)));
        equipo.desconectar();
    }
    
    @Test
    public void leerHastaTerminaSiElEquipoNoResponde() throws Exception
    {
        SolveTix_2 equipo = new SolveTix_2("127.0.0.1");
        equipo.conectar(USUARIO, "<PASSWORD>", "servidor");
        
        // El equipo no envia nada en 40 s; la lectura se abandona a los 30 s
        equipo.escribir("sleep 40");
        // The device thread is blocked for 40 s inside sh; the 35 s limit fails the test if the
        // read does not give up first.
        assertNull(assertTimeoutPreemptively(Duration.ofSeconds(35), () -> equipo.leerHasta("> ", true)));
        equipo.desconectar();
    }
}
