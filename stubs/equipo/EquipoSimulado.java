/*
 * Equipo simulado: reemplaza al equipo de red real (no disponible aqui) para probar Draralin y SolveTix_2.
 * Servidor SSH en 127.0.0.1 con autenticacion por clave. Su shell envia el prompt "> " y, por cada linea
 * recibida (terminada en \r o \n), devuelve la linea, la ejecuta con /bin/sh -c, envia lo que imprimio
 * y vuelve a enviar el prompt. Con la linea "exit" cierra el canal sin responder.
 * Uso: EquipoSimulado <puerto> <usuario> <clave>
 */
package equipo;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;

import org.apache.sshd.server.Environment;
import org.apache.sshd.server.ExitCallback;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.channel.ChannelSession;
import org.apache.sshd.server.command.Command;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;

public class EquipoSimulado implements Command
{
    private InputStream entrada;
    private OutputStream salida;
    private ExitCallback salir;
    
    public static SshServer iniciar(int puerto, String usuario, String clave) throws IOException
    {
        SshServer servidor = SshServer.setUpDefaultServer();
        servidor.setHost("127.0.0.1");
        servidor.setPort(puerto);
        servidor.setKeyPairProvider(new SimpleGeneratorHostKeyProvider());
        servidor.setPasswordAuthenticator((u, c, sesion) -> u.equals(usuario) && c.equals(clave));
        servidor.setShellFactory(canal -> new EquipoSimulado());
        servidor.start();
        return servidor;
    }
    
    public static void main(String[] args) throws Exception
    {
        iniciar(Integer.parseInt(args[0]), args[1], args[2]);
        System.out.println("Equipo simulado escuchando en 127.0.0.1:" + args[0]);
        Thread.currentThread().join();
    }
    
    public void setInputStream(InputStream in) { entrada = in; }
    public void setOutputStream(OutputStream out) { salida = out; }
    public void setErrorStream(OutputStream err) { }
    public void setExitCallback(ExitCallback callback) { salir = callback; }
    public void destroy(ChannelSession canal) { }
    
    public void start(ChannelSession canal, Environment env)
    {
        Thread hilo = new Thread(() -> {
            try
            {
                enviar("> ");
                ByteArrayOutputStream linea = new ByteArrayOutputStream();
                int b;
                while ((b = entrada.read()) >= 0)
                {
                    if (b != '\r' && b != '\n')
                    {
                        linea.write(b);
                        continue;
                    }
                    String comando = linea.toString(StandardCharsets.UTF_8);
                    linea.reset();
                    if (comando.equals("exit"))
                    {
                        break;
                    }
                    enviar(comando + "\n" + ejecutar(comando) + "> ");
                }
            }
            catch (Exception e)
            {
            }
            salir.onExit(0);
        });
        hilo.setDaemon(true);
        hilo.start();
    }
    
    private String ejecutar(String comando) throws Exception
    {
        Process proceso = new ProcessBuilder("/bin/sh", "-c", comando).redirectErrorStream(true).start();
        proceso.getOutputStream().close();
        String texto = new String(proceso.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        proceso.waitFor();
        return texto;
    }
    
    private void enviar(String texto) throws IOException
    {
        salida.write(texto.replace("\n", "\r\n").getBytes(StandardCharsets.UTF_8));
        salida.flush();
    }
}
