/*
 * Drives an interactive SSH shell on one network device through JSch, which it extends in order to
 * create sessions. conectar optionally checks that the host is reachable, opens the session and a
 * vt102 shell channel, then drains output up to the "> " prompt. escribir sends a line ending in a
 * carriage return. leerHasta collects characters until a pattern or the prompt appears, answering
 * the device pager along the way. The session, channel streams and prompt are all set by conectar,
 * so it must run before escribir, leerHasta, obtenerPrompt or desconectar give useful results.
 */
package SolveTix;

import com.jcraft.jsch.Channel;
import com.jcraft.jsch.ChannelShell;
import com.jcraft.jsch.JSch;
import com.jcraft.jsch.JSchException;
import com.jcraft.jsch.Session;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStreamWriter;
import java.util.Properties;
import java.util.Timer;
import java.util.TimerTask;

import net.telconet.general.red.General;

public class SolveTix_2 extends JSch 
{
  private String hostname;
  private String prompt;
  
  /**
   * Only stores the host; no network activity happens until conectar.
   */
  public SolveTix_2(String host)
  {
      hostname = host;
  }  
      
  
  /**
   * Sets the expected prompt, then opens the SSH session and a shell channel, each with a 30 s
   * connect timeout. StrictHostKeyChecking "no" lets JSch accept a host key that is not in its
   * known hosts. The pty type is set before canal.connect, while the channel is still unconnected.
   */
  public void inicializarConexion(String usuario, String clave, int puerto) throws JSchException, IOException {
    this.prompt = "> ";
    Properties config = new Properties(); 
    config.put("StrictHostKeyChecking", "no");
            
      
    this.session = getSession(usuario, this.hostname, puerto);
    this.session.setPassword(clave);
    this.session.setConfig(config);    
    this.session.connect(TIMEOUT_CONNECT);

    this.canal = session.openChannel("shell");
    this.datosHaciaServidor = new OutputStreamWriter(canal.getOutputStream());
    this.datosDesdeServidor = canal.getInputStream();
    ((ChannelShell)this.canal).setPtyType("vt102");
    this.canal.connect(TIMEOUT_CONNECT);
  }
    

  public void conectar(String usuario, String clave, String tipo) throws JSchException, IOException, Exception
  {
    // When probarPing is on and General.hostEsAlcanzable returns false, this fails before any SSH
    // attempt is made.
    if(this.probarPing && !General.hostEsAlcanzable(this.hostname)) 
      throw new IOException("[ "+this.hostname+" ] El host no es alcanzable a nivel de red ...");

    // tipo is compared ignoring case, so "Servidor" also selects port 2222; any other value uses
    // 22, and a null tipo throws NullPointerException.
    if (tipo.equalsIgnoreCase("servidor")) {
         inicializarConexion(usuario, clave, 2222);
    }else{
         inicializarConexion(usuario, clave, 22);
    }
    
    // Consumes the login banner up to the first prompt, so the next leerHasta starts with the
    // reply to the next command; the text read here is discarded.
    this.leerHasta(this.prompt, true);             
  }   
  
  public boolean estaConectado()
  {
    // False before conectar, while session is still null.
    return (this.session != null && this.session.isConnected());
  }
  
  public void desconectar()
  {
      // Throws NullPointerException if no session was ever created.
      this.session.disconnect();
  }
 
  public void escribir(String valor)
  {
    try
    {        
      // The carriage return acts as the Enter key. A write failure is swallowed, so the caller
      // gets no signal from escribir itself.
      datosHaciaServidor.write(valor+"\r");           
      datosHaciaServidor.flush();
      
      if(imprimirBuffer) System.out.println(valor);             
           
    } 
    catch (Exception e) 
    {    
      if(this.imprimirStackEnExcepcion)e.printStackTrace();      
    } 
  }   
    
   /**
    * Returns the text read up to and including patron (or the current prompt when
    * detenerSiContienePrompt is set), with backspace characters and "--More--" removed. It returns
    * null when the timer fires, when the no-data limit is reached, when a NUL character arrives,
    * or on any exception. An empty patron also returns null, because charAt(-1) throws inside the
    * try.
    */
   public String leerHasta(String patron, boolean detenerSiContienePrompt)
   {

    final Thread lector = Thread.currentThread();
    try
    {
       // Runs on the Timer's own thread after MAX_TIMER_RECEIVE_DATA ms; continuar is volatile so
       // that the reading loop sees the change.
       TimerTask temporizador = new TimerTask()
        {
          public void run()
          {
            continuar = false;
            // Desbloquea la lectura si el equipo dejo de enviar datos
            lector.interrupt();
          }
        };

        continuar = true;
        // A daemon timer, so a pending one never keeps the JVM alive; both matching returns cancel
        // it.
        Timer t = new Timer(true);
        t.schedule(temporizador, MAX_TIMER_RECEIVE_DATA);

        // Reset on each call, so the no-data limit applies to this read only.
        contNoData = 0;

        
        // Testing the last character first means the whole buffer is compared with endsWith only
        // when a match is possible.
        char ultimoCaracter = patron.charAt(patron.length() - 1);  

        StringBuffer sb = new StringBuffer();
        // read() returns an int; casting end of stream (-1) to char gives 0xFFFF, which the ch >
        // 255 test below counts as no data.
        char ch = (char)datosDesdeServidor.read();
        
        do
        {
          if(imprimirBuffer) System.out.print(ch);
          char caracterAnterior = ch;

          sb.append(ch);
          
          // Paginador del equipo: se envia un espacio para continuar la salida
          if (ch == ']' &&  
              (sb.toString().length() >= 26) &&
              ((sb.toString().substring(sb.toString().length() - 26, sb.toString().length())).equals("-- [Q quit|D dump|up|down]")))
          { 
            // The banner "-- [Q quit|D dump|up|down]" is 26 characters long, hence the length
            // test. The reply sent is a space, a newline and the carriage return that escribir
            // adds.
            escribir(" \n");
          }
            
          if ((ch == ultimoCaracter) &&
            (sb.toString().endsWith(patron)))
          {              
            t.cancel();
            String tmpStr = sb.toString();
            // replaceAll takes a regex, but neither the backspace character nor "--More--"
            // contains a metacharacter, so both match literally.
            tmpStr= tmpStr.replaceAll("\b", "");
            tmpStr= tmpStr.replaceAll("--More--", "");
            
            return tmpStr;
          }
          
          // Ends the read early only when the caller asks for it; when patron equals the prompt,
          // this branch adds nothing.
          if (detenerSiContienePrompt && (sb.toString().endsWith(prompt)) )
          {              
            t.cancel();
            String tmpStr = sb.toString();
            tmpStr= tmpStr.replaceAll("\b", "");
            tmpStr= tmpStr.replaceAll("--More--", ""); 
                
            return tmpStr;
          }


          ch = (char)datosDesdeServidor.read();

                            
          // Counts repeats of a character above 255, such as 0xFFFF from repeated end-of-stream
          // reads. Real data does not reset the count, so 15 such repeats within one call end the
          // read.
          if( (ch > 255) &&
            (ch == caracterAnterior))
          {            
            contNoData++;
          }
          // Hitting the limit clears continuar, so the loop exits and the method returns null; a
          // NUL character (ch == 0) also stops the loop.
          if(contNoData >= MAX_NO_DATA) 
          {
            t.cancel();
            continuar =false;
          }
        }while((continuar) && (ch > 0)); 
    }
    catch(Exception e)
    {
      if(imprimirStackEnExcepcion)e.printStackTrace();
    }
    // Clears an interrupt the timer may have raised, so later blocking calls on this thread are
    // not cut short; the matching returns above skip this line.
    Thread.interrupted(); // descarta la interrupcion del temporizador
    return null;
  }

  
  public boolean sePermiteImprimirStackEnExcepcion()
  {
    return this.imprimirStackEnExcepcion;
  }
  
  public void permitirImprimirStackEnExcepcion(boolean imprimirStackEnExcepcionB)
  {
    this.imprimirStackEnExcepcion = imprimirStackEnExcepcionB;
  }
  
  public boolean sePermitePruebaPing()
  {
    return this.probarPing;
  }
  
  public void habilitarPruebaPing(boolean probarPingB)
  {
    this.probarPing = probarPingB;
  }
  
  public boolean sePermiteImprimirBuffer()
  {
    return this.imprimirBuffer;
  }
  
  public void permitirImprimirBuffer(boolean imprimirBufferB)
  {
    this.imprimirBuffer = imprimirBufferB;
  }
  
  /**
   * Null until inicializarConexion has run.
   */
  public String obtenerPrompt()
  {
    return this.prompt;
  }
    
  
  /*
   * Variables de la clase
   */
  private volatile boolean continuar = false;
  private Session session;
  /**
   * Milliseconds, used for both the session connect and the channel connect.
   */
  private static final int TIMEOUT_CONNECT 			  = 30000;
  /**
   * Milliseconds each leerHasta waits in total, counted from the start of the call rather than
   * from the last character received.
   */
  private static final int MAX_TIMER_RECEIVE_DATA     = 30000;
  
  private OutputStreamWriter datosHaciaServidor;
  private InputStream datosDesdeServidor; 
  Channel canal; 
  
  /**
   * How many repeated above-255 characters leerHasta tolerates in one call.
   */
  static final int MAX_NO_DATA = 15;
  private int contNoData = 0;

  /**
   * On by default, so everything sent and received is echoed to standard output unless it is
   * turned off.
   */
  private boolean imprimirBuffer = true;
  /**
   * On by default, so conectar checks reachability first.
   */
  private boolean probarPing = true;
  private boolean imprimirStackEnExcepcion = false;
  
}
