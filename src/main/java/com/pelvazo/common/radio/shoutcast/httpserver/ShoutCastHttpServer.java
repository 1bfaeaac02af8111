/*
 * Runs a loopback-only HTTP server on a free port; a local player connects to it with a station
 * URL encoded in the request path. The handler opens that URL, copies the station's icy headers
 * onto the response and streams the audio back through a ShoutCastEntity, which reports stream
 * title changes to the listener given to the constructor. The constructor starts a
 * RequestListenerThread that accepts connections and hands each one to a WorkerThread, which feeds
 * its requests to an HttpService with a single catch-all handler. mPort is static and shared by
 * every instance; stop closes every tracked connection and the listening socket.
 */
package com.pelvazo.common.radio.shoutcast.httpserver;

import com.pelvazo.common.Log;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.HttpException;
import org.apache.http.HttpRequest;
import org.apache.http.HttpResponse;
import org.apache.http.HttpServerConnection;
import org.apache.http.HttpStatus;
import org.apache.http.MethodNotSupportedException;
import org.apache.http.ProtocolVersion;
import org.apache.http.impl.DefaultConnectionReuseStrategy;
import org.apache.http.impl.DefaultHttpResponseFactory;
import org.apache.http.impl.DefaultHttpServerConnection;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.CoreProtocolPNames;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.protocol.BasicHttpContext;
import org.apache.http.protocol.BasicHttpProcessor;
import org.apache.http.protocol.HttpContext;
import org.apache.http.protocol.HttpRequestHandler;
import org.apache.http.protocol.HttpRequestHandlerRegistry;
import org.apache.http.protocol.HttpService;
import org.apache.http.protocol.ResponseConnControl;
import org.apache.http.protocol.ResponseContent;
import org.apache.http.protocol.ResponseDate;
import org.apache.http.protocol.ResponseServer;
import org.apache.http.util.EntityUtils;

/**
 * Local HTTP server that relays SHOUTcast streams to the player
 * and reports stream title changes.
 */
public class ShoutCastHttpServer {

    /**
     * Set when a listener socket binds and reset to 0 if construction fails; stop leaves it
     * unchanged, so it can still hold the port of a stopped server.
     */
    static private int mPort = 0;	
    private RequestListenerThread mRequestThread;
    
    public ShoutCastHttpServer(ShoutCastEntity.OnStreamTitleChangedListener lis) {
        try {
        	// mRequestThread is still null for a new instance, so this call does nothing here.
        	stop();
        	
        	// Start listening for player connections
            RequestListenerThread requestThread = new RequestListenerThread(lis);
            requestThread.start();

            // Assigned only after the thread has started, so a failed start leaves nothing for
            // stop to close.
            mRequestThread = requestThread;
            
        } catch (Exception e) {
            Log.e("PelvaZo", "Exception: " + e);
            mPort = 0;
        }
    }

    public void stop() {
		if(mRequestThread != null) {
			mRequestThread.quit();
			mRequestThread = null;
		}
    }
    
    public int getPort() {
    	return mPort;
    }

    /**
     * Serves every request path. GET opens the station URL from the path and answers with its
     * audio; HEAD and POST get no entity; any other method throws, and HttpService turns that into
     * an error response.
     */
    static class HttpShoutCastHandler implements HttpRequestHandler  {

    	private ShoutCastEntity.OnStreamTitleChangedListener mListener;
    	
        public HttpShoutCastHandler( ShoutCastEntity.OnStreamTitleChangedListener lis ) {
            super();
            mListener = lis;
        }
        
        public void handle(
                final HttpRequest request, 
                final HttpResponse response, 
                final HttpContext context) throws HttpException, IOException {
        	Log.d("DEBUGCDEBUG", "shoutcast handler is handling");
        	
            ProtocolVersion ver = request.getRequestLine().getProtocolVersion();
            // Upper-casing with Locale.ENGLISH keeps the comparison independent of the device
            // locale; in Turkish, for example, i would upper-case to a dotted capital I.
            String method = request.getRequestLine().getMethod().toUpperCase(Locale.ENGLISH);
            if (!method.equals("GET") && !method.equals("HEAD") && !method.equals("POST")) {
                throw new MethodNotSupportedException(method + " method not supported"); 
            }
            String target = request.getRequestLine().getUri();

            if (request instanceof HttpEntityEnclosingRequest)
            {
            	HttpEntity entity = ((HttpEntityEnclosingRequest) request).getEntity();
            	// the request body is read and discarded
            	EntityUtils.toByteArray(entity);
            }

            if( !method.equals("HEAD") && method.equals("GET") ) {
                InputStream inputStream = null;

            	try {
    				// The path is the percent-encoded station URL after a /url= prefix; every
    				// /url= occurrence is removed, then the rest is decoded as UTF-8, so %3A
    				// becomes ':' and %2F becomes '/'.
    				String radioURL = target.replace("/url=", "");
    				URL shoutcastURL = new URL(URLDecoder.decode(radioURL, "UTF-8"));
    				String protocol = shoutcastURL.getProtocol();
    				// Only http and https are opened; any other scheme, such as file, throws here
    				// and the catch below answers 500.
    				if (!"http".equals(protocol) && !"https".equals(protocol)) {
    					throw new IOException("Unsupported scheme: " + protocol);
    				}
					Log.d("PelvaZo", "HttpServer Received URL: " + shoutcastURL.toString());
    				
    				URLConnection scc = shoutcastURL.openConnection();
    				// Both timeouts are in milliseconds: 10 s to connect and 20 s to wait on each
    				// read.
    				scc.setConnectTimeout(10 * 1000);
    				scc.setReadTimeout(20 * 1000);
    				
                	// HTTP/1.1 clients get an unchunked response and their own user agent is forwarded
                	boolean chunked = true;	
                    // HTTP/1.0 fails the minor check and takes the else branch with the fixed
                    // agent; an HTTP/1.1 request without a User-Agent header falls back to that
                    // same agent.
                    if( (ver.getMajor() == 1) & (ver.getMinor() >= 1) ) {
                    	chunked = false;
                    	scc.setRequestProperty("Icy-Metadata","1");
                        Header userAgentHeader = request.getFirstHeader("User-Agent");
                    	String userAgent = "iTunes/4.7 (Macintosh; N; PPC)";
                        if(userAgentHeader != null) {
                        	userAgent = userAgentHeader.getValue();
                        }
						scc.setRequestProperty("User-Agent", userAgent);
						scc.setRequestProperty("Host", shoutcastURL.getHost());
                    } 
                	else {
	    				// Accept shoutcast radio and request metadata
	    				scc.setRequestProperty("Icy-Metadata","1");
                    	scc.setRequestProperty("User-Agent", "iTunes/4.7 (Macintosh; N; PPC)");
                    }
                    
					// Fetching the header map sends the request, so every request property has to
					// be set before this line.
					Map<String, List<String>> headers = scc.getHeaderFields(); 
	    			Map<String, List<String>> opts = headers;
	    			
	    			// Default no metadata
	    			long metaint = 0;
	    			try 
		    		{
	    			  // A missing header or a value that is not a number leaves metaint at 0, so
	    			  // the entity passes the audio through without stripping anything.
	    			  metaint = Long.parseLong(opts.get("icy-metaint").get(0));  		
		    		}
	    			catch( Exception e )
	    			{
	    			  // could mean there is no metadata
	    			}
	    			
					Log.d("PelvaZo", "Opening InputStream: " + shoutcastURL.toString() );
					// Everything read from this stream before the entity is built, such as the
					// manual header parsing below, is no longer available to the player.
					inputStream = scc.getInputStream();
			        String encoding = scc.getContentEncoding();
					
	    			/** Read headers manually and manipulate them before sending back to client **/
					try {
						// A map holding only a Content-type of unknown/unknown is taken to mean
						// the station's header lines were not recognized and still sit at the
						// front of the body, so they are read from the stream one line at a time.
						if ((opts.keySet().size() == 1) && 
								( "unknown/unknown".equals( opts.get("Content-type") != null ? opts.get("Content-type").get(0) : null) ) )
						{
							StringBuilder sb = new StringBuilder();
							boolean cr = false;
							boolean lf = false;
							String header = null;

							// Build headers in memory
							while (true) {
								cr = false;
								lf = false;

								// Process the line read in the previous pass
								if(sb.length() > 0) {
									header = sb.toString();
									// Splits at the first colon only, so a value containing ':'
									// stays whole. Example: icy-metaint:16000 gives the name
									// icy-metaint and the value 16000.
									String data[] = header.split(":", 2);
									if(((String)data[0]).startsWith("icy")) {
										// Only names starting with icy are copied, and the value
										// keeps any leading space after the colon.
										response.addHeader(data[0], data[1]);
									}

									if("icy-metaint".equals(data[0])) {
										// A value found in the body overrides the one from the
										// header map; reset to 0 first so an unparsable value
										// turns stripping off.
										metaint = 0;
										try {
											metaint = Long.parseLong(data[1].trim());
										} catch (Exception e) {
											// ignore
										}
									}
								}
								
								sb.delete(0, sb.length());
								
								// Time to read in the header
								while (!cr | !lf) {
									// read in from buffer to determine what to build
									int nextByte = inputStream.read();
									if (nextByte == -1) {
										throw new IOException("Stream ended before headers were complete");
									}
									
									if( (char)nextByte == '\r' ) {
										cr = true;
										lf = false;
									} else if( (char)nextByte == '\n' ) {
										lf = true;
									} else {
										sb.append( (char)nextByte );

										// reset check for carriage returns to ensure we are done with the header
										cr = false;
										lf = false; 
									}
								};

								// an empty line ends the headers
								if(sb.length() <= 0) {
									// Nothing left in buffer
									break;
								}
							}
						}
					} catch (Exception e) {
						// Failures are only logged; streaming goes on with whatever metaint and
						// headers were found so far, from the current position in the stream.
						Log.e("PelvaZo", "Unable to parse headers from radio station", e);
					}

	                Log.d("PelvaZo", "metaint = " + metaint);
	                 
                    // ResponseContent, registered in the listener, uses the entity's chunked flag
                    // and length to write either Transfer-Encoding or Content-Length.
                    ShoutCastEntity entity = new ShoutCastEntity(inputStream, metaint, chunked);
                    entity.setEncoding(encoding);
                    
                    if(mListener != null) {
                    	entity.setOnStreamTitleChangedListener(mListener);
                    }
                    
                    // Always audio/mpeg, whatever content type the station sent.
                    response.setHeader("Content-type", "audio/mpeg");
                    
                    // Write all icy headers down to player
                	for(String h : headers.keySet()) {
                		if(h != null) {
                			String v = headers.get(h).get(0);
                			if(h.startsWith("icy")) {
                				response.setHeader(h, v);
                			}
                		}
                	}

                    response.setEntity(entity);
                    response.setStatusCode(HttpStatus.SC_OK);
                    
                    String resp_headers = new String();
                    for ( Header h : response.getAllHeaders() ) resp_headers += h.toString();
                    Log.d("PelvaZo", resp_headers );
                } catch(Exception e) {
                	Log.e("PelvaZo", "Exception: " + e);
                	// Any failure on the GET path, such as a malformed URL, a connect timeout or
                	// an unsupported scheme, answers 500 with no entity.
                	response.setStatusCode(HttpStatus.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
    }

    /**
     * Serves one player connection: it handles requests until the connection closes, a request
     * fails or the thread is interrupted, and it closes the connection on the way out.
     */
    static class WorkerThread extends Thread {
        private final HttpService httpservice;
        private final HttpServerConnection mpConnection;

        /**
         * Constructor creates worker with desired HttpService and HttpConnection
         * @param httpservice service that handles the requests
         * @param conn  Http server connection to be held
         */
        public WorkerThread(
                final HttpService httpservice, 
                final HttpServerConnection conn) {
            super();
            this.httpservice = httpservice;
            this.mpConnection = conn;
        }
        
        /**
         * shutdownServer is a method to force the shutdown of an HTTP connection
         */
        public void shutdownServer() {
	        try {
	        	// Also called from quit on another thread; closing the socket makes a worker that
	        	// is blocked reading or writing fail and leave its loop.
	        	mpConnection.close();
	        } catch( Exception ex ){
                Log.e("PelvaZo", "Exception trying to shut down server: " + ex);
	        }
        }

        public void run() {
            Log.d("PelvaZo", "New connection thread");
            // One context per connection, shared by every request on it.
            HttpContext context = new BasicHttpContext(null);
            try {
                while (!Thread.interrupted() && this.mpConnection.isOpen()) {
                    // For a GET this call does not return until the entity's writeTo ends, which
                    // for a live stream means until the stream or the connection fails.
                    this.httpservice.handleRequest(this.mpConnection, context);
                }
            } catch (Exception ex) {
                Log.e("PelvaZo", "Exception: " + ex);
            } finally {
                shutdownServer();
            }
        }
    }

    /**
     * Owns the listening socket: it accepts player connections, binds each one as an HTTP server
     * connection and starts a WorkerThread for it, keeping the workers in mWorkers so quit can
     * close them.
     */
    static class RequestListenerThread extends Thread {

        private final ServerSocket serversocket;
        private Thread mWorkerThread;
        /**
         * Guarded by synchronizing on the list itself, because run adds to it while quit iterates
         * it from another thread.
         */
        private final List<WorkerThread> mWorkers = new ArrayList<WorkerThread>();
        private final HttpService httpService;
        private final HttpParams params;

        public RequestListenerThread(ShoutCastEntity.OnStreamTitleChangedListener lis) throws IOException {
            this.serversocket = new ServerSocket(0, 0, InetAddress.getByName("127.0.0.1")); // grab an open port dynamically
            // Written before the thread starts, so getPort already returns the right port when the
            // server constructor returns.
            mPort = serversocket.getLocalPort();
            this.params = new BasicHttpParams();
            // These apply to each accepted player connection: reads time out after 5000 ms, socket
            // buffers are 8 KB and Nagle's algorithm is turned off. ORIGIN_SERVER supplies the
            // Server header value.
            this.params
                .setIntParameter(HttpConnectionParams.SO_TIMEOUT, 5000)
                .setIntParameter(HttpConnectionParams.SOCKET_BUFFER_SIZE, 8 * 1024)
                .setBooleanParameter(HttpConnectionParams.STALE_CONNECTION_CHECK, false)
                .setBooleanParameter(HttpConnectionParams.TCP_NODELAY, true)
                .setParameter(CoreProtocolPNames.ORIGIN_SERVER, "HttpComponents/1.1");
            
            // Set up the HTTP protocol processor
            BasicHttpProcessor httpproc = new BasicHttpProcessor();
            // The interceptors add the Date, Server, Content-Length or Transfer-Encoding, and
            // Connection headers to each response.
            httpproc.addInterceptor(new ResponseDate());
            httpproc.addInterceptor(new ResponseServer());
            httpproc.addInterceptor(new ResponseContent());
            httpproc.addInterceptor(new ResponseConnControl());

            // Set up request handlers
            HttpRequestHandlerRegistry reqistry = new HttpRequestHandlerRegistry();
            // The * pattern sends every request path to one handler, which holds the title
            // listener.
            reqistry.register("*", new HttpShoutCastHandler(lis));

            // Set up the HTTP service
            this.httpService = new HttpService(
                    httpproc, 
                    new DefaultConnectionReuseStrategy(), 
                    new DefaultHttpResponseFactory());
            httpService.setParams(this.params);
            this.httpService.setHandlerResolver(reqistry);
        }

        public void run() {
            Log.d("PelvaZo", "Listening on port " + this.serversocket.getLocalPort());
            while (!Thread.interrupted()) {
                try {
                    // Set up HTTP connection
                    Socket socket = this.serversocket.accept();
                    DefaultHttpServerConnection conn = new DefaultHttpServerConnection();
                    Log.d("PelvaZo", "Incoming connection from " + socket.getInetAddress());
                    conn.bind(socket, this.params);

                    // Start worker thread
                    WorkerThread worker = new WorkerThread(this.httpService, conn);
                    synchronized (mWorkers) {
                        // Finished workers are removed before each add, so the list holds only
                        // live workers plus the new one.
                        for (Iterator<WorkerThread> it = mWorkers.iterator(); it.hasNext();) {
                            if (!it.next().isAlive()) it.remove();
                        }
                        mWorkers.add(worker);
                        mWorkerThread = worker;
                    }
                    worker.start();
                } catch (Exception ex) {
                    Log.e("PelvaZo", "Exception: " + ex);
                    break;
                }
            }
        }
        
        private void closeConnectionAndStop() {
        	try {
	        	serversocket.setReuseAddress(true);
	            serversocket.close();
        	} catch (Exception e) {
        		Log.e("PelvaZo", "Exception: " + e);
        	}
        }

        /**
         * quit closes the current connection and stops listening
         */        
        public void quit() {
        	Log.d("PelvaZo", "Stopping incoming data from radio station.");
        	// Closing each worker's connection ends that worker; closing the server socket
        	// afterwards ends the accept loop in run.
        	synchronized (mWorkers) {
        		for (WorkerThread w : mWorkers) {
        			w.shutdownServer();
        		}
        	}
        	closeConnectionAndStop();
        }
    }
}
