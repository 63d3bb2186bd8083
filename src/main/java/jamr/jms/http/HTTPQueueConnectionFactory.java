/*
 * Holds the settings for HTTP queue connections in two forms: typed fields that build each
 * connection, and string copies that the getters return for bean-style configuration and JNDI
 * binding. Both constructors fill the typed fields and then call updateStrFields so the two forms
 * match. Each string setter parses its input and falls back to the HTTPQueueConnection default
 * when parsing fails, so both forms stay in step. getReference hands the bean to
 * BeanDirStateFactory to produce a Reference, and createQueueConnection passes the typed fields,
 * in a fixed order, to a new HTTPQueueConnection.
 */
package jamr.jms.http;

import jamr.jms.basic.BasicQueueConnectionFactory;
import jamr.jndi.util.BeanDirStateFactory;

import javax.jms.JMSException;
import javax.jms.QueueConnection;
import javax.naming.Context;
import javax.naming.InitialContext;
import javax.naming.NamingException;
import javax.naming.Reference;
import javax.naming.Referenceable;

public class HTTPQueueConnectionFactory 
extends BasicQueueConnectionFactory
implements Referenceable
{
	/**
	 * Typed settings read by createQueueConnection and toString; proxy and codec_class_name are
	 * already strings, so they have no separate string copy.
	 */
	String proxy;
	boolean persistence;
	String codec_class_name;
	int codec_pool_size;
	int client_retry_no;
	long client_retry_delay;
	int client_input_buf_size;
	int client_output_buf_size;
	int client_pipe_size;
	int server_response_wait_delay;
	int server_input_buf_size;
	int server_output_buf_size;
	int server_threads_no;

	/**
	 * String copies returned by the getters; updateStrFields and the setters keep each one equal
	 * to its typed field, or to the setter's input text when that text parsed, so 007 is stored as
	 * 7 but returned as 007.
	 */
	String str_persistence;
	String codecPoolSize;
	String clientRetryNo;
	String clientRetryDelay;
	String clientInputBufSize;
	String clientOutputBufSize;
	String clientPipeSize;
	String serverResponseWaitDelay;
	String serverInputBufSize;
	String serverOutputBufSize;
	String serverThreadsNo;

	/**
	 * Used only by getReference to turn this bean into a JNDI Reference.
	 */
	BeanDirStateFactory bdsf = new BeanDirStateFactory();
		
	/**
	 * Takes every setting in the same order that createQueueConnection passes them on;
	 * updateStrFields must run last, or the string getters would return null.
	 */
	public HTTPQueueConnectionFactory
	(
		String  str_proxy , 
		boolean _persistence ,
		String codec_class_name,
		int codec_pool_size,
		int client_retry_no ,
		long client_retry_delay,
		int client_input_buf_size, 
		int client_output_buf_size,
		int client_pipe_size,
		int server_response_wait_delay,
		int server_input_buf_size,
		int server_output_buf_size,
		int server_threads_no
	)
	{
		this.proxy = str_proxy;
		this.persistence = _persistence;
		this.codec_class_name = codec_class_name;
		this.codec_pool_size = codec_pool_size;
		this.client_retry_no = client_retry_no;
		this.client_retry_delay = client_retry_delay;
		this.client_input_buf_size = client_input_buf_size;
		this.client_output_buf_size = client_output_buf_size;
		this.client_pipe_size = client_pipe_size;
		this.server_response_wait_delay = server_response_wait_delay;
		this.server_input_buf_size = server_input_buf_size;
		this.server_output_buf_size = server_output_buf_size;
		this.server_threads_no = server_threads_no;
		updateStrFields();
	}

	/**
	 * Uses the HTTPQueueConnection default for every setting, which is also the bean that main
	 * binds.
	 */
	public HTTPQueueConnectionFactory()
	{
    this.proxy = HTTPQueueConnection.DEFAULT_PROXY;
    this.persistence = HTTPQueueConnection.DEFAULT_PERSISTENCE;
    this.codec_class_name = HTTPQueueConnection.DEFAULT_CODEC_CLASS_NAME;
    this.codec_pool_size = HTTPQueueConnection.DEFAULT_CODEC_POOL_SIZE;
    this.client_retry_no = HTTPQueueConnection.DEFAULT_CLIENT_RETRY_NO;
    this.client_retry_delay = HTTPQueueConnection.DEFAULT_CLIENT_RETRY_DELAY;
    this.client_input_buf_size = HTTPQueueConnection.DEFAULT_CLIENT_INPUT_BUF_SIZE;
    this.client_output_buf_size = HTTPQueueConnection.DEFAULT_CLIENT_OUTPUT_BUF_SIZE;
    this.client_pipe_size = HTTPQueueConnection.DEFAULT_CLIENT_PIPE_SIZE;
    this.server_response_wait_delay = HTTPQueueConnection.DEFAULT_SERVER_RESPONSE_WAIT_DELAY;
    this.server_input_buf_size = HTTPQueueConnection.DEFAULT_SERVER_INPUT_BUF_SIZE;
    this.server_output_buf_size = HTTPQueueConnection.DEFAULT_SERVER_OUTPUT_BUF_SIZE;
    this.server_threads_no = HTTPQueueConnection.DEFAULT_SERVER_THREADS_NO;
    updateStrFields();
	}

  /**
   * Rebuilds every string copy from the typed fields; call it after changing a typed field
   * directly, because the getters read only the copies.
   */
  public void updateStrFields()
  {
    str_persistence = new Boolean(persistence).toString();
    codecPoolSize = Integer.toString(codec_pool_size);
    clientRetryNo = Integer.toString(client_retry_no);
    clientRetryDelay = Long.toString(client_retry_delay);
    clientInputBufSize = Integer.toString(client_input_buf_size);
    clientOutputBufSize = Integer.toString(client_output_buf_size);
    clientPipeSize = Integer.toString(client_pipe_size);
    serverResponseWaitDelay = Integer.toString(server_response_wait_delay);
    serverInputBufSize = Integer.toString(server_input_buf_size);
    serverOutputBufSize = Integer.toString(server_output_buf_size);
    serverThreadsNo = Integer.toString(server_threads_no);
  }

	public String getPersistence()
	{
		return str_persistence;
	}

  /**
   * Accepts only true or false, in any letter case. TRUE sets persistence to true and keeps TRUE
   * as the string. Null or any other text, such as yes, sets persistence to false and replaces the
   * string with false, so the rejected text is never returned.
   */
  public void setPersistence(String v)
  {
    this.str_persistence = v;
    // The null test must come first, because equalsIgnoreCase is called on the same reference that
    // was just stored.
    if((v!=null) && 
       (str_persistence.equalsIgnoreCase("true") ||
        str_persistence.equalsIgnoreCase("false")))
    {
      if(str_persistence.equalsIgnoreCase("true"))
      {
        this.persistence = true;
      }
      else
      {
        this.persistence = false;
      }
    }
    else
    {
      this.persistence = false;
      this.str_persistence = new Boolean(persistence).toString();
    }
  }

  public String getProxy()
  {
    return proxy;
  }
  
  /**
   * A null proxy is replaced by HTTPQueueConnection.DEFAULT_PROXY rather than stored.
   */
  public void setProxy(String v)
  {
    this.proxy = v;
    if(v == null)
      this.proxy = HTTPQueueConnection.DEFAULT_PROXY;
  }
	
  public String getCodecClassName()
  {
    return codec_class_name;
  }

  /**
   * A null codec class name is replaced by HTTPQueueConnection.DEFAULT_CODEC_CLASS_NAME.
   */
  public void setCodecClassName(String v)
  {
    this.codec_class_name = v;
    if(v == null)
      this.codec_class_name = HTTPQueueConnection.DEFAULT_CODEC_CLASS_NAME;
  }

  public String getCodecPoolSize()
  {
    return codecPoolSize;
  }

  /**
   * Pattern shared by every numeric setter: the text is stored only after it parses. Null or text
   * such as 12a throws NumberFormatException, which restores the default and rebuilds the string
   * from it.
   */
  public void setCodecPoolSize(String v)
  {
    try
    {
      this.codec_pool_size = Integer.parseInt(v);
      this.codecPoolSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.codec_pool_size = HTTPQueueConnection.DEFAULT_CODEC_POOL_SIZE;
      this.codecPoolSize = Integer.toString(codec_pool_size);
    }
  }

	public String getClientRetryNo()
	{
		return clientRetryNo;
	}

  public void setClientRetryNo(String v)
  {
    try
    {
      this.client_retry_no = Integer.parseInt(v);
      this.clientRetryNo = v;
    }
    catch(NumberFormatException nexc)
    {
      this.client_retry_no = HTTPQueueConnection.DEFAULT_CLIENT_RETRY_NO;
      this.clientRetryNo = Integer.toString(client_retry_no);
    }
  }

	public String getClientRetryDelay()
	{
		return clientRetryDelay;
	}

  public void setClientRetryDelay(String v)
  {
    try
    {
      // Parsed as an int even though the field is a long, so a delay outside int range, such as
      // 3000000000, falls back to the default.
      this.client_retry_delay = Integer.parseInt(v);
      this.clientRetryDelay = v;
    }
    catch(NumberFormatException nexc)
    {
      this.client_retry_delay = HTTPQueueConnection.DEFAULT_CLIENT_RETRY_DELAY;
      this.clientRetryDelay = Long.toString(client_retry_delay);
    }
  }

	public String getClientInputBufSize()
	{
		return clientInputBufSize;
	}

  public void setClientInputBufSize(String v)
  {
    try
    {
      this.client_input_buf_size = Integer.parseInt(v);
      this.clientInputBufSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.client_input_buf_size = HTTPQueueConnection.DEFAULT_CLIENT_INPUT_BUF_SIZE;
      this.clientInputBufSize = Integer.toString(client_input_buf_size);
    }
  }

	public String getClientOutputBufSize()
	{
		return clientOutputBufSize;
	}

  public void setClientOutputBufSize(String v)
  {
    try
    {
      this.client_output_buf_size = Integer.parseInt(v);
      this.clientOutputBufSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.client_output_buf_size = HTTPQueueConnection.DEFAULT_CLIENT_OUTPUT_BUF_SIZE;
      this.clientOutputBufSize = Integer.toString(client_output_buf_size);
    }
  }

	public String getClientPipeSize()
	{
		return clientPipeSize;
	}

  public void setClientPipeSize(String v)
  {
    try
    {
      this.client_pipe_size = Integer.parseInt(v);
      this.clientPipeSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.client_pipe_size = HTTPQueueConnection.DEFAULT_CLIENT_PIPE_SIZE;
      this.clientPipeSize = Integer.toString(client_pipe_size);
    }
  }

	public String getServerResponseWaitDelay()
	{
		return serverResponseWaitDelay;
	}

  public void setServerResponseWaitDelay(String v)
  {
    try
    {
      this.server_response_wait_delay = Integer.parseInt(v);
      this.serverResponseWaitDelay = v;
    }
    catch(NumberFormatException nexc)
    {
      this.server_response_wait_delay = HTTPQueueConnection.DEFAULT_SERVER_RESPONSE_WAIT_DELAY;
      this.serverResponseWaitDelay = Long.toString(server_response_wait_delay);
    }
  }

	public String getServerInputBufSize()
	{
		return serverInputBufSize;
	}

  public void setServerInputBufSize(String v)
  {
    try
    {
      this.server_input_buf_size = Integer.parseInt(v);
      this.serverInputBufSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.server_input_buf_size = HTTPQueueConnection.DEFAULT_SERVER_INPUT_BUF_SIZE;
      this.serverInputBufSize = Integer.toString(server_input_buf_size);
    }
  }

	public String getServerOutputBufSize()
	{
		return serverOutputBufSize;
	}

  public void setServerOutputBufSize(String v)
  {
    try
    {
      this.server_output_buf_size = Integer.parseInt(v);
      this.serverOutputBufSize = v;
    }
    catch(NumberFormatException nexc)
    {
      this.server_output_buf_size = HTTPQueueConnection.DEFAULT_SERVER_OUTPUT_BUF_SIZE;
      this.serverOutputBufSize = Integer.toString(server_output_buf_size);
    }
  }

	public String getServerThreadsNo()
	{
		return serverThreadsNo;
	}

  public void setServerThreadsNo(String v)
  {
    try
    {
      this.server_threads_no = Integer.parseInt(v);
      this.serverThreadsNo = v;
    }
    catch(NumberFormatException nexc)
    {
      this.server_threads_no = HTTPQueueConnection.DEFAULT_SERVER_THREADS_NO;
      this.serverThreadsNo = Integer.toString(server_threads_no);
    }
  }

	/**
	 * BeanDirStateFactory builds the state from this bean, with null name, context and
	 * environment. The cast means a non-Reference result raises ClassCastException.
	 */
	public Reference getReference() throws NamingException
	{
		Reference res = 
			(Reference)bdsf.getStateToBind
			(
				this,null,null,null
			);

		return res;
	}

	/**
	 * Each call builds a new connection from the current typed fields, so a setter change affects
	 * only connections created after it.
	 */
	public QueueConnection createQueueConnection() 
	throws JMSException 
	{
		return
			new HTTPQueueConnection
			(
  			proxy , persistence ,
	  		codec_class_name, codec_pool_size,
		  	client_retry_no , client_retry_delay,
  			client_input_buf_size, client_output_buf_size,
	  		client_pipe_size,
		  	server_response_wait_delay,
			  server_input_buf_size, server_output_buf_size,
			  server_threads_no
			);
	}

	/**
	 * The user name and password are ignored; the result is the same as the no-argument form.
	 */
	public QueueConnection createQueueConnection
	(
		String userName, 
		String password
	) throws JMSException 
	{
		return 
			this.createQueueConnection();
	}

	/**
	 * Persistence is printed from its string copy and every other setting from its typed field.
	 */
	public String toString()
	{
		return 
			getClass().getName() +":\n"+
			"proxy="+proxy + "\n"+
			"persistence="+str_persistence + "\n"+
			"codec_class_name="+
			codec_class_name+"\n"+
			"codec_pool_size="+
			codec_pool_size+"\n"+
			"client_retry_no="+
			client_retry_no + "\n"+
			"client_retry_delay="+
			client_retry_delay + "\n"+
			"client_input_buf_size="+
			client_input_buf_size + "\n"+
			"client_output_buf_size="+
			client_output_buf_size + "\n"+
			"client_pipe_size="+
			client_pipe_size + "\n"+
			"server_response_wait_delay="+
			server_response_wait_delay + "\n"+
			"server_input_buf_size="+
			server_input_buf_size + "\n"+
			"server_output_buf_size="+
			server_output_buf_size + "\n"+
			"server_threads_no="+
			server_threads_no;
	}

	/**
	 * Binds a default factory under the name HTTP in the initial JNDI context, looks it up again
	 * and prints the result. This needs a naming provider configured for InitialContext, and any
	 * failure is printed as a stack trace.
	 */
	public static void main(String args[])
	{
		try
		{
			Context ic = new InitialContext();
	
			System.out.println("binding...");	
			ic.bind("HTTP",
				(new HTTPQueueConnectionFactory()));
			System.out.println("done.");
	
			System.out.println("retreving...");
			Object o = ic.lookup("HTTP");
			System.out.println("done.");
	
			System.out.println("got: " + o.toString());
		}
		catch(Exception exc)
		{exc.printStackTrace();}
	}

}
