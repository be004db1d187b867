package alt.dev.szrpc;

import alt.dev.szfoundation.SZCache;
import alt.dev.szfoundation.SZConnection;
import alt.dev.szfoundation.SZInvocation;
import alt.dev.szfoundation.SZLog;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.Externalizable;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.ObjectInput;
import java.io.ObjectOutput;
import java.io.ObjectStreamException;
import java.io.OutputStream;
import java.io.PrintWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.net.URLConnection;
import java.util.Collection;
import java.util.Map;

public final class SZRPCProxy implements SZConnection.Proxy,InvocationHandler,Comparable,Externalizable
  {
  // Keys...
  private static final String ProtocolSeparator="://";
  private static final String PortSeparator=":";
  private static final String QuerySeparator="?";
  private static final String ContentTypeKey="Content-Type";
  private static final String ContentType="text/xml";
  private static final String ContentLengthKey="Content-Length";
  private static final String AuthorizationKey="Authorization";
  private static final String AuthorizationType="Basic ";

  // Static...
  private static final Map _proxies=new SZCache(1);


  // Data...
  private URI _uri=null;
  private Class _protocol=null;
  /**
   * Transient fields are rebuilt lazily after deserialization.
   */
  private transient Object _proxy=null;
  private transient URL _connectionURL=null;


 /**
  * Constructor.
  **/
  public SZRPCProxy()
    { super(); }

 /**
  * Constructor.
  *
  * @param URI URI.
  * @param Class protocol.
  **/
  private SZRPCProxy(URI uri,Class protocol)
    {
    this();
    setURI(uri);
    setProtocol(protocol);
    }

 /**
  * Returns the proxy for the specified URI and protocol.
  *
  * @param URI URI value.
  * @param Class protocol.
  *
  * @return SZConnection.Proxy
  **/
  public static SZConnection.Proxy proxy(URI uri,Class protocol)
    {
    SZConnection.Proxy p;

    if (uri!=null)
      {
      // The lock makes lookup and insert one step, so concurrent callers for one URI share a
      // single instance. If an instance already exists, its protocol is kept and the protocol
      // argument is ignored.
      synchronized (_proxies)
        {
        p=(SZConnection.Proxy)_proxies.get(uri);
        if (p==null)
          {
          p=new SZRPCProxy(uri,protocol);
          _proxies.put(uri,p);
          }
        }
      }
    else throw new IllegalArgumentException("SZRPCProxy.proxy: null url.");

    return p;
    }

 /**
  * Returns the URI.
  *
  * @return URI.
  **/
  public URI uri()
    { return _uri; }

 /**
  * Sets the URI.
  *
  * @param URI.
  **/
  private void setURI(URI uri)
    {
    if (uri!=null) _uri=uri;
    else throw new IllegalArgumentException("SZRPCProxy.setURI: null url.");
    }

 /**
  * Sets the protocol.
  *
  * @param Class protocol.
  **/
  private void setProtocol(Class protocol)
    {
    // A null protocol is accepted and leaves _protocol null, and protocol() then returns null.
    if (protocol!=null)
      {
      if (protocol.isInterface()) _protocol=protocol;
      else throw new IllegalArgumentException("SZRPCProxy.setProtocol: '"+protocol.getName()+"' is not an interface.");
      }
    }

 /**
  * Returns a hashcode.
  *
  * @return Hashcode.
  **/
  public int hashCode()
    { return uri().hashCode(); }

 /**
  * Compares two objects, returns true for identical values.
  * @param Object obj to compare.
  **/
  public boolean equals(Object o)
    {
    if (this==o) return true;
  
    // Equality and hashCode use only the URI, matching the cache key; the protocol is ignored.
    if ((o instanceof SZRPCProxy) && (uri().equals(((SZRPCProxy)o).uri()))) return true;

    return false;
    }

 /**
  * Returns a string representation of the object.
  *
  * @return String.
  **/
  public String toString()
    { return ("<"+getClass().getName()+": "+uri().toASCIIString()+">"); }

 /**
  * Returns the connection URL.
  *
  * @return URL.
  *
  * @throws MalformedURLException.
  **/
  private URL connectionURL() throws MalformedURLException
    {
    if (_connectionURL==null)
      {
      URI uri=uri();
      StringBuffer buffer=new StringBuffer();

      buffer.append(uri.getScheme());
      buffer.append(ProtocolSeparator);

      buffer.append(uri.getHost());
      // getPort() returns -1 when the URI has no port.
      if (uri.getPort()!=-1)
        {
        buffer.append(PortSeparator);
        buffer.append(uri.getPort());
        }

      // An opaque URI has a null path, so the path is then left out.
      if (uri.getPath()!=null) buffer.append(uri.getPath());

      if (uri.getQuery()!=null)
        {
        buffer.append(QuerySeparator);
        buffer.append(uri.getQuery());
        }

      _connectionURL=new URL(buffer.toString());
      }

    return _connectionURL;
    }

 /**
  * Returns a connection.
  *
  * @return URLConnection.
  *
  * @throws MalformedURLException
  * @throws IOException
  **/
  private URLConnection connection()
          throws MalformedURLException,IOException
    {
    URL connectionURL=connectionURL();

    if (connectionURL!=null)
      {
      URLConnection connection;
      String userinfo;

      connection=connectionURL.openConnection();
      userinfo=uri().getUserInfo();

      connection.setDoInput(true);
      connection.setDoOutput(true);
      connection.setUseCaches(false);
      connection.setAllowUserInteraction(false);
      connection.setRequestProperty(ContentTypeKey,ContentType); // delimited by XML tags.

      if (userinfo!=null)
        {
        String authorization;

        // Per the HTTP Basic scheme, the user-info text ("user:password") is Base64-encoded with
        // the platform default charset.
        authorization=new String(Base64.encode(userinfo.getBytes())).trim(); // Remove newline...
        connection.setRequestProperty(AuthorizationKey,AuthorizationType+authorization);
        }

      return connection;
      }
    else throw new IllegalStateException("RPCProxy.connection: null connection url.");
    }

 /**
  * Invokes on the specified invocation. Returns the value of the invocation.
  *
  * @param SZInvocation invocation.
  *
  * @return Object.
  *
  * @throws InvocationException.
  **/
  public Object invoke(SZInvocation invocation)
    throws SZConnection.InvocationException
    {
    Object returnValue;

    if (invocation!=null)
      {
      // Instances are shared per URI, so this lock sends one request at a time per endpoint.
      synchronized (this)
        {
        // Any exception from connecting, encoding, sending or decoding is rethrown as
        // SZConnection.InvocationException. Only its toString() text is kept, not the exception
        // itself.
        try
          {
          URLConnection connection;
          String namespace;
          ByteArrayOutputStream sink;
          PrintWriter writer;
          OutputStream output;
          BufferedInputStream input;

          connection=connection();
          // The URI fragment, lower-cased, names the service that the encoder puts before the method
          // name. A URI without a fragment makes getFragment() return null, and the resulting
          // exception surfaces as an InvocationException.
          namespace=uri().getFragment().toLowerCase();

          sink=new ByteArrayOutputStream();
          writer=new PrintWriter(sink);

          SZRPCEncoder.encode(invocation,writer,namespace);
          writer.flush();

          // The body is buffered first so its byte count is known. Request properties must be set
          // before getOutputStream() opens the connection.
          connection.setRequestProperty(ContentLengthKey,Integer.toString(sink.size()));

          output=new BufferedOutputStream(connection.getOutputStream());
          output.write(sink.toByteArray());
          output.flush();

          input=new BufferedInputStream(connection.getInputStream());
          returnValue=SZRPCDecoder.decode(new InputStreamReader(input));

          if (returnValue!=null)
            {
            if      (returnValue instanceof SZRPC.InvocationException) throw (SZRPC.InvocationException)returnValue;
            else if ((returnValue instanceof Collection))
              {
              Collection values=(Collection)returnValue;

              // Collection results are unwrapped. Empty becomes null, one element becomes that
              // element (e.g. [42] gives 42), and larger collections are returned unchanged.
              if (values.isEmpty()) returnValue=null;
              else if (values.size()==1) returnValue=values.iterator().next();
              }
            }
          }
        catch (Exception e) { throw new SZConnection.InvocationException("SZRPCProxy.invoke: "+e.toString()); }
        }
      }
    else throw new IllegalArgumentException("SZRPCProxy.invoke: null invocation.");

    return returnValue;
    }

 /**
  * Returns the protocol proxy.
  *
  * @return Object.
  **/
  public Object protocol()
    {
    if ((_proxy==null) && (_protocol!=null))
      {
      try
        {
        // Calls on the created proxy come back to invoke(Object,Method,Object[]) on this object.
        // On failure the error is logged, null is returned, and the next call tries again.
        _proxy=Proxy.newProxyInstance(_protocol.getClassLoader(),new Class[]{_protocol},this);
        }
      catch (Exception e)
        { SZLog.warning(e); }
      }

    return _proxy;
    }

 /**
  * Invokes on the specified method. Returns the value of the invocation.
  *
  * @param Object proxy.
  * @param Method method.
  * @param Object[] arguments.
  *
  * @return Object.
  *
  * @throws Throwable
  **/
  public Object invoke(Object proxy,Method method,Object[] args) throws Throwable
    {
    Object returnValue;

    if (method!=null)
      {
      // Only the method name and arguments are sent, so overloads with the same name are not told
      // apart.
      SZInvocation invocation=new SZInvocation(method.getName(),args);
      returnValue=invoke(invocation);
      }
    else throw new IllegalArgumentException("SZRPCProxy.invoke: null method.");

    return returnValue;
    }

 /**
  * Compares this object with the specified object.
  * 
  * Returns a negative integer, zero, or a positive integer as
  * this object is less than, equal to, or greater than the 
  * specified Object.
  *
  * @param Object obj.
  *
  * @return int.
  * 
  * @throws IllegalArgumentException.
  **/
  public int compareTo(Object o)
    {
    int result=0;

    if (o!=null)
      {
      if (o instanceof SZRPCProxy)
        { result=toString().compareTo(o.toString()); }
      else throw new IllegalArgumentException("SZRPCProxy.compareTo: '"+o.getClass().getName()+"' not instance of '"+getClass().getName()+"'.");
      }
    else throw new IllegalArgumentException("SZRPCProxy.compareTo: null object.");

    return result;
    }

 /**
  * Externalizable:
  * @param ObjectOutput output.
  *
  * @throws IOException.
  **/
  public void writeExternal(ObjectOutput output) throws IOException
    {
    output.writeObject(uri());
    output.writeObject(_protocol);
    }

 /**
  * Externalizable:
  * @param ObjectInput input.
  *
  * @throws IOException
  * @throws ClassNotFoundException
  **/
  public void readExternal(ObjectInput input) throws IOException,ClassNotFoundException
    {
    // These values only feed readResolve, which swaps the new object for the shared instance for
    // this URI. Identity per URI thus survives deserialization.
    setURI((URI)input.readObject());
    setProtocol((Class)input.readObject());
    }

 /**
  * Deserializes a serialized instance.
  *
  * @return Object.
  *
  * @throws ObjectStreamException.
  **/
  private Object readResolve() throws ObjectStreamException
    { return proxy(uri(),_protocol); }
  }
