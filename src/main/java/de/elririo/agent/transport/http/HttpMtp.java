package de.elririo.agent.transport.http;

import de.elririo.agent.platform.PlatformService;
import de.elririo.agent.platform.PlatformServiceFinder;
import de.elririo.agent.repr.acl.AclMessage;
import de.elririo.agent.repr.acl.AclParser;
import de.elririo.agent.repr.acl.AclTransformer;
import de.elririo.agent.repr.acl.AgentIdentifier;
import de.elririo.agent.repr.acl.ApService;
import de.elririo.agent.repr.acl.MessageEnvelope;
import de.elririo.agent.repr.acl.ReceivedObject;
import de.elririo.agent.repr.common.KVT;
import de.elririo.agent.repr.common.VTSequence;
import de.elririo.agent.repr.common.VTSet;
import de.elririo.agent.transport.Transport;
import de.elririo.agent.transport.TransportService;

import jamr.fipa.BasicFipaAgentID;
import jamr.fipa.BasicFipaAgentIDList;
import jamr.fipa.BasicFipaDateTime;
import jamr.fipa.BasicFipaEnvelope;
import jamr.fipa.BasicFipaMessage;
import jamr.fipa.BasicFipaReceived;
import jamr.fipa.FJCodec;
import jamr.fipa.FipaAgentID;
import jamr.fipa.FipaAgentIDList;
import jamr.fipa.FipaDateTime;
import jamr.fipa.FipaEnvelope;
import jamr.fipa.FipaMTSException;
import jamr.fipa.FipaMessage;
import jamr.fipa.FipaReceived;

import java.net.InetAddress;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.Iterator;
import java.util.Properties;

import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageListener;
import javax.jms.Queue;
import javax.jms.QueueConnection;
import javax.jms.QueueConnectionFactory;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.Session;
import javax.jms.TextMessage;

import org.apache.log4j.Logger;

/**
 * Message transport that sends and receives FIPA messages through JMS queues named by HTTP URLs. A
 * single connection, created by a Jamr queue connection factory loaded by class name, carries the
 * receiving session and every sending session.
 */
public class HttpMtp implements Transport, MessageListener {

    static public Logger logger = Logger.getLogger(HttpMtp.class);

     /** The properties key under which the default HTTP server URL will be
      * registered. */
    static public final String URL_PROP_NAME =
      "de.elririo.agent.transport.http.url";

    /** The default URL to use if no URL can be gotten from the property's map.
      *
      *
      */
    private URL      _defaultURL    = null;

    /** The URL of the HTTP server by default (i.e. it currently is). The URL
      * will be initialized to the one from the properties map or to a default
      * value.
      *
      *
      */
    private URL      _url;
    /**
     * URI form of _url, used as this MTP's own address in getDescription and canReach.
     */
    private URI      _uri;

    /** The transport service to be used to dispatch incoming messages.
      *
      *
      */
    private TransportService _service;

    /** The count of ports tried already to use. If a port is in use, the port number
      * is smaller by 1. So port no. port is tried, if this does not work,
      * port-1, port-2 ... is tried
      *
      *
      */
    private int _triedPorts = 0;
    /**
     * Upper bound for port retries in prepareReceiver.
     */
    private int _maxTriedPorts = 10;

    /**
     * JMS objects for receiving. They are all null while no listener is set up.
     */
    QueueConnectionFactory factory;
    QueueSession session;
    QueueConnection connection;
    Queue queue;
    QueueReceiver receiver;
    /**
     * @return a all representations supported by this MTP for content
     *         transformation.
     **/
    public String[] getAcceptedRepresentations() {
        // Only the FIPA string representation is offered, because content travels as the text of a
        // JMS TextMessage.
        String[] representations = new String[1];
        representations[0] = AclTransformer.REPR_FIPA_STRING;
        return representations;
    }

    /*
     * @return a description of this MTP
     */
    public ApService getDescription() {
        return new ApService("capaHttpMtp", "fipa.mts.mtp.http.std", _uri);
    }

    /**
     * @return true if this MTP would be able to transport directly to
     *         the URI <CODE>address</CODE>.
     **/
    public boolean canReach(URI address) {
        boolean result = false;
        // The MTP's own URI is excluded, so messages are not routed into the queue this MTP
        // listens on.
        if (address != null && address.getScheme().equals("http")
            && !address.equals(_uri))
            result = true;
        return result;
    }

    /**
     * Sets the transport service used to dispatch incoming messages and
     * starts receiving messages.
     * @param service Service for future requests of this MTP
     **/
    public synchronized void setTransportService(TransportService service) {
            _service = service;
            // The listener is registered in the constructor, but JMS delivers no messages until
            // connection.start(). That call happens only in receiveMessages, after _service has
            // been set. If the connection already exists, prepareReceiver does nothing.
            receiveMessages();
    }

    /**
     * Transports the message using the given object as payload.
     * This method is blocking and returns after the transmission is
     * completed. Returns an error message or null on success.
     *
     * @param to The address of the receiving agent.
     * @param capaEnvelope the MessageEnvelope
     * @param message the message body
     *
     * @return null for OK or an error string
     */
    public String transportMessage (URI to, MessageEnvelope capaEnvelope,
                                    Object message) {
        StringBuffer errorValue = new StringBuffer();

        bemerkbarMachen("to: "+to.toString() +"\nmessage: "+message
                        +"\nenvelope: "+capaEnvelope.toString()
                        +"\neigene URI: "+_uri );
        QueueSession outQueueSession = null;
        try {
            logger.debug("// 1. initializing connection ");
            // The queue is named after the destination URI. prepareReceiver likewise listens on a
            // queue named after its own URL.
            String queue_name = to.toASCIIString();
            // Each call opens a fresh session on the shared connection. The session is closed
            // below, both after a send and after a caught JMS or FIPA error. Without a connection
            // (listener setup failed, or after disconnect) nothing can be sent.
            if (connection == null) {
                throw new JMSException("HttpMtp has no connection to send on");
            }
            outQueueSession = connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
            queue = outQueueSession.createQueue(queue_name);
            QueueSender queue_sender =
                outQueueSession.createSender (queue);



            logger.debug("// 2. create envelope");

            FipaMessage fm = new BasicFipaMessage();

            logger.debug("// 2a add empty enevelope to the message");

            FipaEnvelope jamrEnvelope = fm.createEnvelope();

            fm.addEnvelope(jamrEnvelope);


            logger.debug ("// 2b add receiver to the envelope");

            FipaAgentIDList receiverList = new BasicFipaAgentIDList();
            // The KEY_TO entry is read as a VTSequence whose elements are AgentIdentifiers.
            VTSequence vts = (VTSequence)
                capaEnvelope.get(MessageEnvelope.KEY_TO);
            for(Iterator i = vts.iterator(); i.hasNext();){
                AgentIdentifier ai = (AgentIdentifier)i.next();
                FipaAgentID receiverID = createJamrAid(ai);

                receiverList.addAID(receiverID);
            }

            jamrEnvelope.setTo(receiverList);


            logger.debug ("// 2c add sender address to the envelope: "+
                          "envelope.getFrom()"+capaEnvelope.getFrom());
            if (capaEnvelope.getFrom() != null){
                FipaAgentID senderID = createJamrAid(capaEnvelope.getFrom());

                jamrEnvelope.setFrom(senderID);
            }
            //else: don't set from

            logger.debug ("// 2d add send date to the envelope");
            if (capaEnvelope.getDate() != null){
                FipaDateTime date = new BasicFipaDateTime(capaEnvelope.getDate());
                jamrEnvelope.setDate(date);
            }
            //else: don't set date

            logger.debug ("// 2e set encrypted field");
            if (capaEnvelope.getEncrypted() != null){
                for(Iterator i = capaEnvelope.getEncrypted().iterator();
                    i.hasNext();){
                    jamrEnvelope.addEncrypted((String)i.next());
                }
            }


            logger.debug("// 2f add comments to enevelope");
            jamrEnvelope.setComments (capaEnvelope.getComments());


            logger.debug ("// 2g set Acl representation");
            jamrEnvelope.setAclRepresentation (capaEnvelope.getAclRepresentation());


            logger.debug ("// 2h add intended receiver");
            FipaAgentIDList intdReceiverList = new BasicFipaAgentIDList();
            if (capaEnvelope.getIntendedReceiver() != null) {
                VTSequence iRvts = capaEnvelope.getIntendedReceiver();
                for (Iterator i = iRvts.iterator(); i.hasNext();){
                    FipaAgentID intdReceiverID = createJamrAid((AgentIdentifier) i.next());
                    intdReceiverList.addAID(intdReceiverID);
                }
                jamrEnvelope.setIntendedReceiver(intdReceiverList);
            }

            logger.debug ("// 2i add received");
            ReceivedObject capaReceived = capaEnvelope.getReceived();
            if(capaReceived != null) {
                FipaReceived fipaReceived = new BasicFipaReceived();
                if(capaReceived.getBy() != null){
                    fipaReceived.setBy(capaReceived.getBy().toASCIIString());
                }
                if(capaReceived.getVia() != null){
                    fipaReceived.setVia(capaReceived.getVia());
                }
                if(capaReceived.getFrom() != null) {
                    fipaReceived.setFrom(capaReceived.getFrom().toASCIIString());
                }
                if(capaReceived.getId() != null) {
                    fipaReceived.setID(capaReceived.getId());
                }
                if(capaReceived.getDate() != null) {
                    fipaReceived.setDate(new BasicFipaDateTime(capaReceived.getDate()));
                }
                jamrEnvelope.setReceived(fipaReceived);
            }
                TextMessage snd_message = outQueueSession.createTextMessage ();
                // The FIPA envelope is encoded into the JMS message first, and the ACL body is
                // then stored as its text.
                FJCodec.toJMSMessage (fm, snd_message);

                if (message != null){
                    snd_message.setText (message.toString());
                }
                else{
                    snd_message.setText(null);
                }

            bemerkbarMachen("// 4. send message\n"+snd_message.toString());
            queue_sender.send (snd_message);
        }catch(FipaMTSException e){
            errorValue.append(e.getMessage());
        }catch(JMSException e){
            errorValue.append(e.getMessage());
        }
            if(outQueueSession != null){
            try{
                outQueueSession.close();
            }catch(JMSException e){
                errorValue.append("\n Error while closing: "+e);
            }
        }
        // Errors from sending and from closing are collected in one buffer. An empty buffer means
        // success, which is reported as null.
        if(errorValue.toString().equals("")){
            return null;
        }else{
            bemerkbarMachen(errorValue.toString());
            return errorValue.toString();
        }
    }

    /**
     * Initializes a fresh instance. Initializes URL to the value
     * from the given string or to a default value.
     *
     * @param urlString The URL of a server to contact, <code>null</code>
     *   to use the default URL
     */
    public HttpMtp (String urlString)
    {
                  try {
            // The default URL is port 3297 on the local host name. If the host name cannot be
            // resolved, _defaultURL stays null.
            _defaultURL =  new URL("http://"
                                       + InetAddress.getLocalHost().getHostName()
                                       + ":3297");

        } catch (MalformedURLException e) {

            bemerkbarMachen("MalformedURLException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        } catch (UnknownHostException e) {

            bemerkbarMachen("UnknownHostException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        }
        factory = null;
        session=null;
        connection=null;
        queue=null;
        receiver = null;

        try {
            // A null or malformed string falls back to the default URL.
            _url = new URL(urlString);
        } catch (Exception e) {
            _url = _defaultURL;
        }
        prepareReceiver();
    }

    /**
     * Initializes a fresh instance.
     *
     * @param url The URL of the server
     */
    public HttpMtp (URL url)
    {
        try {
            _defaultURL =  new URL("http://"
                                       + InetAddress.getLocalHost().getHostName()
                                       + ":3297");

        } catch (MalformedURLException e) {

            bemerkbarMachen("MalformedURLException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        } catch (UnknownHostException e) {

            bemerkbarMachen("UnknownHostException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        }
        factory = null;
        session=null;
        connection=null;
        queue=null;
        receiver = null;

        _url = url;
        prepareReceiver();
    }

    /**
     * Initializes a fresh instance by extracting the server URL from the
     * properties map.
     *
     * @param props properties map to get the URL from
     */
    public HttpMtp (Properties props)
    {

        try {
            _defaultURL =  new URL("http://"
                                       + InetAddress.getLocalHost().getHostName()
                                       + ":3297");

        } catch (MalformedURLException e) {

            bemerkbarMachen("MalformedURLException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        } catch (UnknownHostException e) {

            bemerkbarMachen("UnknownHostException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        }
        factory = null;
        session=null;
        connection=null;
        queue=null;
        receiver = null;

        // The property overrides the default URL. A malformed value falls back to the default,
        // which is null when the local host name cannot be resolved.
        String address = props.getProperty (URL_PROP_NAME,
                                            String.valueOf(_defaultURL));
        //Initialize _url to the value from the properties or to the default
        try {
            _url = new URL (address);
        } catch (MalformedURLException e) {
            _url = _defaultURL;
            logger.error("Could not interpret address: "+address+
                   ". Using default url for the http-mtp: "+_url);
        }
        prepareReceiver();
    }

    /**
     * Initializes a fresh instance with the default URL.
     */
    public HttpMtp ()
    {
        try {
            _defaultURL =  new URL("http://"
                                       + InetAddress.getLocalHost().getHostName()
                                       + ":3297");

        } catch (MalformedURLException e) {

            bemerkbarMachen("MalformedURLException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        } catch (UnknownHostException e) {

            bemerkbarMachen("UnknownHostException: Die default-URL konnte nicht "+
                      "initialisiert werden.");
        }
        factory = null;
        session=null;
        connection=null;
        queue=null;
        receiver = null;

        _url = _defaultURL;
        prepareReceiver();
    }


    /**
     * Enables HTTP receiving for agents on the current machine.
     * This method is called by the constructor.
     */
    private synchronized void prepareReceiver()
    {
        // Once connected, repeated calls do nothing. When no URL is known, setup is skipped
        // entirely.
        if(connection == null && _url != null) {
            bemerkbarMachen("http mtp tries to listen to: "+_url.toExternalForm());
            String provider_name = "jamr.jms.http.HTTPQueueConnectionFactory";
            String queue_name = _url.toExternalForm();
            try{
                factory = (QueueConnectionFactory)
                    Class.forName(provider_name).newInstance();
                logger.debug("factory erzeugt");
                connection = factory.createQueueConnection();
                logger.debug("connection erzeugt");
                session =
                    connection.createQueueSession(false, Session.AUTO_ACKNOWLEDGE);
                logger.debug("session erzeugt");
                queue = session.createQueue(queue_name);
                logger.debug("queue erzeugt");
                receiver =
                    session.createReceiver (queue);
                logger.debug("receiver erzeugt");
                receiver.setMessageListener (this);
                logger.debug("message listener angemeldet");
                ArrayList<PlatformService> platformServices =
                PlatformServiceFinder.getAllPlatformServices();
                for (PlatformService platformService : platformServices) {
                    // Every platform service is given the URL actually listened on. After port
                    // retries this can differ from the URL that was requested.
                    platformService.getProperties()
                            .setProperty (URL_PROP_NAME, _url.toExternalForm());
                    }
                // _uri is assigned only after the whole factory, session, queue and receiver chain
                // has been built. It stays null if setup never succeeds.
                _uri = URI.create(_url.toExternalForm());
            } catch (InstantiationException e) {
                logger.error(e.getMessage(),e);
                // With _url set to null, later prepareReceiver calls skip setup, so the connection
                // stays null and nothing is received.
                _url = null;
                release();
            } catch (IllegalAccessException e) {
                logger.error(e.getMessage(),e);
                _url = null;
                release();
            } catch (ClassNotFoundException e) {
                logger.error(e.getMessage(),e);
                _url = null;
                release();
            } catch (JMSException e) {
                  // A port clash is recognised only by the exception text, either "already in use"
                  // or the German "bereits", and is retried up to _maxTriedPorts times. Each retry
                  // lowers the port by one, so the default 3297 becomes 3296, then 3295.
                  if((e.getMessage().indexOf("already in use") != -1 ||
                       e.getMessage().indexOf("bereits") != -1)
                         && _triedPorts < _maxTriedPorts){
                    _triedPorts++;
                    logger.info("Http address already in use. Trying another"
                            + " Port: attempt no. "+_triedPorts);
                    // The connection made for the clashing port is closed, then dropped
                    closeConnection();
                    //Set some fields to null
                    factory = null;
                    connection = null;
                    session = null;
                    queue = null;
                    receiver = null;
                    //Try to receive on another port
                    try {
                        // Protocol, host and path stay the same and only the port drops by one. A
                        // URL without an explicit port has getPort() == -1, and the resulting port
                        // -2 makes the URL constructor throw MalformedURLException, which ends the
                        // retries. _triedPorts is never reset, so it counts every attempt of this
                        // instance.
                        _url = new URL (_url.getProtocol(), _url.getHost(),
                                        _url.getPort()-1, _url.getFile());
                         prepareReceiver();
                    } catch (MalformedURLException e1) {
                        logger.error("This should never happen: Trying another "
                               + "port did not succeed. Exception: ", e1);
                        _url = null;
                        release();
                    }
                }
                else{
                logger.error("Http address could not be used to listen."
                              + " Number of tried ports: "+_triedPorts,
                              e);
                _url = null;
                release();
                }
            }
        }
    }

    private synchronized void receiveMessages()
    {
        prepareReceiver();
        // Start the connection
        try {
                // connection is null when setup failed. In that case nothing is started and no
                // messages arrive.
                if (connection != null) {
                    connection.start();
                }
        } catch (JMSException e) {
            logger.error(e.getMessage(),e);
            release();
        } 
    }

    /**
     * Surrounds the debug text with red ANSI-coloured separator lines so it stands out in a
     * terminal.
     */
    private void bemerkbarMachen(String nachricht){
        logger.debug("\033[31m"+
                "***********************************"+
                "\033[0m");

        logger.debug(nachricht);

        logger.debug("\033[31m"+
                "***********************************"+
                "\033[0m");
    }


    /**
     * Since this class implements the <code>javax.jms.MessageListener</code>
     * interface this method is implemented as well. It is called behind the
     * scene, when a message occurs at the queue. Is then converted to a
     * MessageEnvelope and delivered to the application.
     *
     * @param jmsMessage_source the arriving message at the queue
     **/
    public void onMessage(Message jmsMessage_source){
        try{

            // Only TextMessages are handled. Any other message type fails this cast and is only
            // logged by the catch at the end.
            String contentString_target =
                ((TextMessage)jmsMessage_source).getText();
            bemerkbarMachen("Angekommen: \n" +
                   jmsMessage_source.toString());
            URI from_target = null;

            AclMessage capaMessage = new AclMessage();
            capaMessage.setContent(contentString_target);

            AclParser p = new AclParser(contentString_target);
            BasicFipaEnvelope jamrEnvelope = new BasicFipaEnvelope();
            FJCodec.decodeFipaEnvelope(jamrEnvelope, 1,
                    jmsMessage_source);

            logger.debug("// 3. build envelope");
            MessageEnvelope capaEnvelope_target =
                new MessageEnvelope();

            logger.debug("// 3a add clean empty envelope to the message");


            logger.debug ("// 3b add receiver to the envelope");
            if (jamrEnvelope.getTo() != null) {
                VTSequence capaToVTS = new VTSequence();
                // Jamr lists are indexed from 1 up to and including getAIDNo().
                for(int j = 1;
                    j <= jamrEnvelope.getTo().getAIDNo();
                    j++) {
                    capaToVTS.add (createCapaAid(jamrEnvelope.getTo().getAIDAt(j)).clone());
                }
                // If the envelope carries an empty receiver list, the receivers are taken from the
                // "receiver" parameter of the ACL content instead. This only happens when getTo()
                // is non-null.
                if(capaToVTS.size() == 0){
                    KVT kvt = p.keyValueTuple();
                    VTSet kset = (VTSet)kvt.get("receiver");
                    capaToVTS.addAll(kset);
                }
                capaEnvelope_target.setTo(capaToVTS);
            }


            logger.debug("// 3c add sender address to the envelope");
            try{
                AgentIdentifier capaFromAid = createCapaAid (jamrEnvelope.getFrom());
                capaEnvelope_target.setFrom(capaFromAid);
                try{
                    // The sender's first address becomes the origin passed to the service. Any
                    // failure here, including a missing sender or no addresses, leaves from_target
                    // null, and the message is still delivered.
                    from_target =
                    (URI)capaEnvelope_target.getFrom().getAddresses().iterator().next();
                }catch (NullPointerException ne){
                    from_target = null;
                    logger.error(ne.getMessage(), ne);
                }
            }catch(RuntimeException e){
                from_target = null;
                logger.error(e.getMessage(), e);
            }

            logger.debug("// 3d add send date to the envelope");
            if (jamrEnvelope.getDate() != null){
                capaEnvelope_target.setDate
                (createDateFromFipaDateTime(jamrEnvelope.getDate()));
            }

            logger.debug ("// 3e set encrypted field");
            if (jamrEnvelope.getEncryptedNo() > 0){
                VTSequence capaEncrypted = new VTSequence();
                for(int j = 1; j <= jamrEnvelope.getEncryptedNo(); j++) {
                    capaEncrypted.add(jamrEnvelope.getEncryptedAt(j));
                }
                capaEnvelope_target.setEncrypted(capaEncrypted);
            }

            logger.debug("// 3f add comments to enevelope");
            if (jamrEnvelope.getComments() != null){
                capaEnvelope_target.setComments(jamrEnvelope.getComments());
            }

            logger.debug ("// 3g set Acl representation");
            if (jamrEnvelope.getAclRepresentation() != null){
                capaEnvelope_target.setAclRepresentation
                (jamrEnvelope.getAclRepresentation());
            }

            logger.debug ("// 3h add intended receiver");
            if (jamrEnvelope.getIntendedReceiver() != null){
                VTSequence capaIntRecVTS = new VTSequence();
                for(int j = 1;
                    j <= jamrEnvelope.getIntendedReceiver().getAIDNo();
                    j++) {
                    AgentIdentifier aid = createCapaAid
                        (jamrEnvelope.getIntendedReceiver().getAIDAt(j));
                    capaIntRecVTS.add (aid);
                }
                capaEnvelope_target.setIntendedReceiver (capaIntRecVTS);
            }

            logger.debug ("// 3i add received");
            if(jamrEnvelope.getReceived() != null){
                FipaReceived fipaReceived = jamrEnvelope.getReceived();
                ReceivedObject capaReceived = new ReceivedObject();
                // by and from are parsed as URIs. A null or unparsable value leaves that field
                // unset without aborting the message.
                try {
                    URI uri = new URI(fipaReceived.getBy());
                    capaReceived.setBy(uri);
                }catch(Exception e1) {
                    //No Exception shall be thrown
                }
                if(fipaReceived.getDate() != null) {
                    capaReceived.setDate(
                        createDateFromFipaDateTime(fipaReceived.getDate()));
                }
                try {
                    URI uri = new URI(fipaReceived.getFrom());
                    capaReceived.setFrom(uri);
                }catch(Exception e1) {
                    //No Exception shall be thrown
                }
                if(fipaReceived.getID() != null) {
                    capaReceived.setId(fipaReceived.getID());
                }
                if(fipaReceived.getVia() != null) {
                    capaReceived.setVia(fipaReceived.getVia());
                }
                capaEnvelope_target.setReceived(capaReceived);
            }

            bemerkbarMachen("Finished envelope generation: \n"
                  + capaEnvelope_target.toString(10));
            // Dispatch needs _service. Before setTransportService, or after release, it is null,
            // and the resulting exception is only logged below.
            _service.transportMessage(capaEnvelope_target,
                                      contentString_target,
                                      from_target,
                                      this);

       }catch (Exception e) {
           bemerkbarMachen("Error occured while receiving a message in "
                   + "HttpMtp: "+e.getMessage());

           logger.error(e.getMessage(), e);
       }
}

    /**
     * Converts the identifier recursively, including its resolvers. If a FipaMTSException occurs,
     * the partly filled ID is returned, possibly without a name.
     */
    public static FipaAgentID createJamrAid (
            AgentIdentifier capaAid) {

        FipaAgentID jamrAid_result = new BasicFipaAgentID();

        FipaAgentIDList jamrResolverList = new BasicFipaAgentIDList();
        try {
            if (capaAid.getAddresses() != null){
                for (Iterator i = capaAid.getAddresses().iterator();
                     i.hasNext();){
                    jamrAid_result.addAddress(i.next().toString());
                }
            }

            if (capaAid.getResolvers() != null) {
                for (Iterator i = capaAid.getResolvers().iterator();
                     i.hasNext();) {
                    FipaAgentID jamrResolverID = createJamrAid
                        ((AgentIdentifier)
                           i.next());
                    jamrResolverList.addAID(jamrResolverID);
                }
                jamrAid_result.setResolvers(jamrResolverList);
            }
                jamrAid_result.setName(capaAid.getName());
        }catch(FipaMTSException e) {
            logger.error(e.getMessage(), e);
        }
        return jamrAid_result;
    }

    /**
     * Returns null if a field cannot be read. The calendar starts from the current instant in the
     * default time zone, and set() leaves its milliseconds as they were.
     */
    public static Date createDateFromFipaDateTime(FipaDateTime fipaDate) {
        Date date=null;

        try{
            short year, month, day, hour, minute, second;

            year = fipaDate.getYear();
            month = fipaDate.getMonth();
            day = fipaDate.getDay();
            hour = fipaDate.getHour();
            minute = fipaDate.getMinutes();
            second = fipaDate.getSeconds();

            Calendar cal = new GregorianCalendar();
            cal.set(year, month, day, hour, minute,
                    second);

            date = cal.getTime();
        }catch(FipaMTSException e) {
        //FIXME: Fehlerbehandlung fehlt
        }

        return date;
    }

    /**
     * creates a AgentIdentifier from an FipaAgentID.
     * @param jamrAid a FipaAgentID of the Jamr Framework
     * @return an AgentIdentifier
     **/
    public static AgentIdentifier createCapaAid(FipaAgentID jamrAid) {
        AgentIdentifier capaAid_result = new AgentIdentifier();
        VTSequence capaResolverVTs = new VTSequence();

        try{
            for(int j=1; j<=jamrAid.getAddressesNo(); j++){
                URI uri = new URI(jamrAid.getAddressAt(j));
                capaAid_result.addAddress (uri);
            }

            if (jamrAid.getResolvers() != null) {
                for (int j=1; j<=jamrAid.getResolvers().getAIDNo(); j++) {
                    capaResolverVTs.add(
                            createCapaAid (jamrAid.getResolvers().getAIDAt(j)).clone());
                }
                capaAid_result.setResolvers (capaResolverVTs);
            }
            capaAid_result.setName(jamrAid.getName());
       }catch(URISyntaxException e){
            logger.error("error occurs during creation of an AID");
            logger.error(e.getMessage(), e);
        }catch(FipaMTSException e){
            logger.error("error occurs during creation of an AID");
            logger.error(e.getMessage(), e);
        }

        return capaAid_result;
    }


    /**
     * Releases all ressources used by the receiver. May be called to enforce
     * garbage collection in a timely manner when this object is
     * no longer used by the application.
     **/
    public synchronized void disconnect(){
        // The connection is closed before the listener is removed. release then drops all
        // references, including _service.
        if (connection != null){
            try{
                bemerkbarMachen("Closing connection...");
                connection.close ();
                receiver.setMessageListener(null);
                bemerkbarMachen("Connection closed.");
            }catch(JMSException e){
                logger.error(e.getMessage(), e);
            }
        } else {
            logger.debug("Connection already closed.");
        }
        release();

    }

    /**
     * Closes the connection if one is left, then drops all references. Clearing _service stops
     * further dispatching of incoming messages.
     */
    private synchronized void release(){
            closeConnection();
            factory = null;
            connection = null;
            session = null;
            queue = null;
            receiver = null;
            _service = null;
     }

    /**
     * Closes the connection, if any, so that its listening port and threads are freed.
     */
    private synchronized void closeConnection(){
        if (connection != null){
            try{
                connection.close();
            }catch(JMSException e){
                logger.error(e.getMessage(), e);
            }
        }
    }
}
