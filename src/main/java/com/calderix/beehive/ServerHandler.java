/*
 * Serves one accepted socket as a minimal HTTP/1.1 server thread. run calls parseRequest, which
 * reads the header lines into the reader field and builds an HttpGet or HttpPost from the request
 * line. GETs under the feed prefix get the feed file, or an empty item list when there is none.
 * Other GETs are served as files from the SERVER folder, and POSTs get 501. Each response is a
 * formatted header block followed by the body, and closing the writer ends the connection. The
 * server is told to drop the socket after parsing fails or after a request is answered.
 */
package com.calderix.beehive;

import android.content.Context;
import android.util.Log;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.Reader;
import java.io.Writer;
import java.net.Socket;
import java.net.URI;

import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.client.methods.HttpUriRequest;

class ServerHandler extends Thread {
    /**
     * Joined with "\n" and filled in order: code and reason, Content-Length, then Content-Type.
     * The last empty entry adds the blank line that ends the header block.
     */
    private static final String[] headers = {
	    "HTTP/1.1 %d %s",
	    "Connection: close",
	    "Content-Length: %d",
	    "Content-Type: %s",
	    "Server: GCSocialServer/1.0",
	    ""
    };

    private Socket client = null;
    private Writer writer = null;
    private BufferedReader reader = null;
    private Server server = null;
    private RemoteLogger logger;
    private Context ctx;
    
    public ServerHandler(Socket client, Server server, Context ctx) {
	    this.client = client;
	    this.server = server;
	    this.ctx = ctx;
	    
	    this.logger = new RemoteLogger(ctx);
    }

    /**
     * The delimiter goes after every element, including the last, so {"a","b"} gives "a\nb\n" and
     * an empty array gives "".
     */
    private String join(String[] strings, String delim) {
	    StringBuilder src = new StringBuilder();

	    for (String part : strings) {
			src.append(part).append(delim);
	    }

	    return src.toString();
    }

    /**
     * Codes without a case get the reason "Unknown"; the reason phrase is also sent as the
     * text/plain body.
     */
    public void sendResponse(int code) {
	    String msg;

	    switch (code) {
	    case 200:
	        msg = "OK";
	    break;
	    case 304:
	        msg = "Not Modified";
	    break;
	    case 404:
	        msg = "Not Found";
	    break;
	    case 500:
	        msg = "Internal Server Error";
	    break;
	    case 501:
	        msg = "Not Implemented";
	    break;
	    case 505:
	        msg = "HTTP Version Not Supported";
	    break;
	    default:
	        msg = "Unknown";
	    break;
	    }
	    
	    sendResponse(code, msg);
    }

    private void sendResponse(int code, String msg) {
	    sendResponse(code, msg, "text/plain", msg);
    }

    private void sendResponse(
	    int code,
	    String msg,
	    String type,
	    String text
    ) {
		Log.d("gcsocial", String.format ("RESPONSE: %d %s - %s %s", code, msg, type, text));
		
		try {
		    String header = join(headers, "\n");
	
		    header = String.format( header, code, msg, text.length(), type);
	
		    // Closing the writer closes the socket's output stream and so the socket, which
		    // matches the Connection: close header.
		    writer = new OutputStreamWriter(client.getOutputStream());
		    writer.write(header);
		    writer.write(text);
		    writer.flush();
		    writer.close();
		} catch (Exception e) {
			logger.log(e);
			Log.d("gcsocial", "Oops, something went wrong and the client went away");
		}
    }

    /**
     * Streams a body of known length. The caller passes the file size in bytes, and
     * ByteArrayWriter writes each char as one byte, the inverse of ByteArrayReader.
     */
    private void sendResponse(
	    int code,
	    String msg,
	    String type,
	    long length,
	    Reader body
    ) {
		Log.d("gcsocial", String.format ("RESPONSE: %d %s - %s %s", code, msg, type, length));
		
		try {
		    String header = join(headers, "\n");
	
		    header = String.format(header, code, msg, length, type);
	
		    writer = new ByteArrayWriter(client.getOutputStream());
		    writer.write(header);
		    IO.copy(body, writer);
		    // Closing the reader also closes the FileInputStream under it.
		    body.close();
		    writer.flush();
		    writer.close();
		} catch (Exception e) {
			logger.log(e);
			Log.d("gcsocial", "Oops, something went wrong and the client went away");
		}
    }

    public void run() {
	    if (client == null) {
	    	Log.d("gcsocial", "Client is gone?");
	    	
	        return;
	    }

	    try {
	        HttpRequestBase request = parseRequest();
	
	        if (request == null) {
	            Log.d("gcsocial", "Failed to parse?");
	            // parseRequest may already have sent a 505 or 501 before returning null.
	            server.remove(client);
	            
	            return;
	        }
	
	        Log.d("gcsocial", String.format ("REQUEST: %s %s", request.getMethod(), request.getURI().toString()));
		
	        if (request instanceof HttpGet) {
		    	String path = request.getURI().normalize().getPath();
		    	
		    	// Any path with this prefix, for example /users/me/feed/42, gets the same feed
		    	// file.
		    	if (path.startsWith("/users/me/feed/")) {
		    		File f = new File(Resolver.getFeedPath(ctx));
		    		
		    		if (f.exists()) {
		    			sendResponse(200, "OK", "application/json", f.length(), new ByteArrayReader(new FileInputStream(f)));
		    		} else {
		    			// When no feed file exists yet, the client gets an empty item list rather
		    			// than a 404.
		    			sendResponse(200, "OK", "application/json", "{\"items\":[]}");
		    		}
		    	} else {
		    		File f = new File(Resolver.getFile(ctx, Resolver.SERVER, path));
		    		// The separator is added to both canonical paths so that a sibling folder
		    		// whose name only starts with the root's name does not pass the prefix check.
		    		String root = new File(Resolver.getFolder(ctx, Resolver.SERVER)).getCanonicalPath() + File.separator;
		    		
		    		// Only files inside the served folder are served; ".." segments may lead out of it
		    		if (f.exists() && (f.getCanonicalPath() + File.separator).startsWith(root)) { 
		    			if (f.isDirectory()) {
		    				// If the folder has no index.html, opening the stream throws and the
		    				// outer catch answers 500.
		    				f = new File(f.getAbsolutePath() + "/index.html");
		    			}
		    			
		    			sendResponse(200, "OK", detectContentType(f.getName()), f.length(), new ByteArrayReader(new FileInputStream(f))); 
		    		} else {
		    			sendResponse(404);
		    		}
		    	}
		    } else if (request instanceof HttpPost) {
		    	// POST requests are parsed and their body is drained, but they always get 501.
		    	sendResponse(501);
		    }
		    
	        // parseRequest only builds GET or POST, so one of the branches above has already
	        // responded.
	        server.remove(client);
	    } catch (Exception e) {
			logger.log(e);
			// The exception is logged first; the 500 is then sent to the same socket.
			sendResponse(500);
	    }
    }

    /**
     * Returns null after sending a 505 for a version other than 1.1 or a 501 for an unknown verb.
     * It also returns null when the first line lacks "HTTP/" or when any step throws, for example
     * a request line with fewer than three parts.
     */
    private HttpRequestBase parseRequest() {
        HttpRequestBase result = null;

	    try {
		    String header = readHeaders();
		    String[] lines = header.split("\n");
		    String requestLine = lines[0];
	
		    if (requestLine.indexOf("HTTP/") != -1) {
		        String[] parts = requestLine.split(" ");
		        String verb = parts[0];
		        String path = parts[1];
		        String version = parts[2];

		        // The version is trimmed and upper-cased before the check, so "http/1.1" passes
		        // and HTTP/1.0 gets a 505.
		        if (!"HTTP/1.1".equals(version.trim().toUpperCase())) {
		        	Log.d("gcsocial", "Got an HTTP version that was not 1.1: " + version);
		        	
			        sendResponse(505);
			        return null;
		    	}

		        // Only the first letter of the verb is checked, so GET maps to HttpGet while POST,
		        // PUT and PATCH all map to HttpPost.
		        switch (verb.toLowerCase().charAt(0)) {
		            case 'g':
		            	// The host is fixed to localhost; only the path from the request line is
		            	// kept.
		            	result = new HttpGet(new URI("http", "localhost", path, null));
		            break;
		            case 'p':
		            	result = new HttpPost(new URI("http", "localhost", path, null));
		            break;
		            default:
		    			Log.d("gcsocial", "Got an unsupported verb: " + verb);
		            	
		                sendResponse(501);
		                return null;
		        }
		        
		        // Each line is split at its first colon, so "Host: a:80" gives the key Host and
		        // the value a:80.
		        for (String part : lines) {
		            int idx = part.indexOf(':');
	
		            if (idx != -1) {
			            String key = part.substring(0, idx).trim();
			            String val = part.substring(idx + 1).trim();
			            
			            result.addHeader(key, val);
		            }
		        }
	
		        // Consume the request body; its content is not used
		        if (result instanceof HttpPost && result.containsHeader("Content-Length")) {
		            // A non-numeric length throws, and a negative one fails at the array
		            // allocation; the catch below turns both into null.
		            int remaining = Integer.parseInt(
		                result.getHeaders("Content-Length")[0].getValue()
		            );
		            char[] buf = new char[Math.min(remaining, 4096)];
		            
		            while (remaining > 0) {
		                // The loop ends early if the client closes before sending the declared
		                // length.
		                int count = reader.read(buf, 0, Math.min(remaining, buf.length));
		                
		                if (count == -1) {
		                    break;
		                }
		                
		                remaining -= count;
		            }
		        }
		    }
	    }
	    catch (Exception e) {
			logger.log(e);
	    	result = null;
	    }
	    
	    return result;
    }

    /**
     * Reads lines until a blank line or end of stream. readLine strips the line ending, and each
     * line is stored with "\n" so that parseRequest can split them again.
     */
    private String readHeaders() throws Exception {
		StringBuffer header = new StringBuffer();
		// The body is read through the same buffer, which may already hold its first bytes
		reader = new BufferedReader(new InputStreamReader(client.getInputStream()));
	
		while(true) {
			String line = reader.readLine();
			
			if(line == null || "".equals(line)) {
				break;
			} else {
				header.append(line + "\n");
			}
		}
		
		return header.toString();
    }
    
    /**
     * Uses the text after the last dot and is case-sensitive: "app.min.js" gives
     * application/javascript, while "LOGO.PNG" or a name with no dot gives text/plain.
     */
    private String detectContentType(String filename) {
    	if (filename.indexOf('.') != -1) {
    		String ext = filename.substring(filename.lastIndexOf('.') + 1);
    		
    		if (ext.equals("js")) {
    			return "application/javascript";
    		}
    		
    		if (ext.equals("css")) {
    			return "text/css";
    		}
    		
    		if (ext.equals("html")) {
    			return "text/html";
    		}
    		
    		if (ext.equals("png")) {
    			return "image/png";
    		}
    		
    		if (ext.equals("jpg") || ext.equals("jpeg")) {
    			return "image/jpeg";
    		}
    	}
    	
    	return "text/plain";
    }
    
    // Passes raw bytes through as chars, one byte per char
    private class ByteArrayReader extends Reader {
    	private InputStream stream;
    	
    	public ByteArrayReader(InputStream stream) {
    		this.stream = stream;
    	}
    	
		@Override
		public void close() throws IOException {
			this.stream.close();
		}

		@Override
		public int read(char[] buffer, int offset, int length) throws IOException {
			byte[] tmp = new byte[length];
			int read = this.stream.read(tmp, 0, length);
			
			for (int index = 0; index < length; index++) {
				// Casting a negative byte sign-extends it, so 0xE9 becomes char 0xFFE9;
				// ByteArrayWriter's cast back to byte restores 0xE9.
				buffer[offset + index] = (char)tmp[index];
			}
			
			return read;
		}
    }
    
    // Writes each char as a single byte
    private class ByteArrayWriter extends Writer {
    	private OutputStream stream;
    	
    	public ByteArrayWriter(OutputStream stream) {
    		this.stream = stream;
    	}
    	
		@Override
		public void close() throws IOException {
			this.stream.close();
		}

		@Override
		public void flush() throws IOException {
			this.stream.flush();
		}

		@Override
		public void write(char[] buffer, int offset, int length) throws IOException {
			byte[] tmp = new byte[length];

			for (int index = 0; index < length; index++) {
				// The byte cast keeps the low 8 bits, so chars from ByteArrayReader go out as
				// their original bytes, and the ASCII header text passes through unchanged.
				tmp[index] = (byte)buffer[offset + index];
			}
			
			this.stream.write(tmp);
		}
    }
}

// vim: ts=4 sw=4
