package jamr.jms.http;

import java.io.DataInputStream;
import java.io.PrintStream;
import java.net.ServerSocket;
import java.net.Socket;

import org.apache.log4j.Logger;

public class SimpleHTTPServer implements Runnable{

	public static Logger logger = Logger.getLogger(SimpleHTTPServer.class);

	static Socket s;
	
	public SimpleHTTPServer (){
		new Thread(this).start();
	}
	
	/* (non-Javadoc)
	 * @see java.lang.Runnable#run()
	 */
	public void run() {
		try{
			DataInputStream dis=new DataInputStream(System.in);
			PrintStream ps=new PrintStream(s.getOutputStream());
			String ln;
			// Copies standard input to the socket line by line, flushing after each line, until
			// standard input ends.
			while((ln=dis.readLine()) != null){
				ps.println(ln);
				ps.flush();
			}
		}
		catch(Exception exc){
			logger.error(exc.getMessage(),exc);
		}
	}

	public final static void main(String[] args) {
		try{
			// Accepts a single client on port 9999. The socket is kept in the static s, which
			// run() writes to, so run() starts only once s is set.
			s=(new ServerSocket(9999)).accept();
			logger.debug("connection accepted");
			new SimpleHTTPServer();
			DataInputStream dis=new DataInputStream(s.getInputStream());
			String ln;
			while((ln=dis.readLine()) != null){
				logger.debug(">"+ln+"<");
			}
		}
		catch(Exception exc){
			logger.error(exc.getMessage(),exc);
		}
	}

}
