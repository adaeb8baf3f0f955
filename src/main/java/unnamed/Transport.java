/*
 * Base for the message transports: it holds the connection state, host, port and the listener for
 * incoming messages, and subclasses supply enqueue, send and close. createHandler builds a TCP or
 * HTTP subclass from a type string and the stored host setting, and stripSettings trims a response
 * body, copying optional settings into SettingsStore.
 */
package unnamed;

import java.io.UnsupportedEncodingException;

public abstract class Transport
{    
    public int state;
    public int port;
    public MessageListener listener;
    public String host;
    
    public Transport()
    {
         
    }   
    
    /**
     * State 3 is the only refused value; createHandler starts each handler at 1.
     */
    public final boolean isRefused()
    {
        return (state == 3 ? true : false);
    }

    public abstract boolean enqueue(Request request);
    
    public abstract void send(Request request);
    
    public abstract void close();
    
    /**
     * Type matching ignores case; the host comes from the "SNAP-Mobile-Host" setting and the port
     * is -1 when portStr is null or not a decimal integer.
     */
    public static final Transport createHandler(MessageListener listener, String type, String portStr) throws ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Transport newHandler = null;
        String url = null;
        
        // SocketLink and HttpConnector are the only transports in the program. They were loaded by
        // obfuscated names ("al", "aq") that no longer exist, and only when microedition.profiles
        // was set; MicroEmulator leaves it unset, which picked Java SE handler classes that are
        // not part of the program either.
        if(type.toUpperCase().equals("TCP"))
        newHandler = new SocketLink();
        else if(type.toUpperCase().equals("HTTP"))
        newHandler = new HttpConnector();
        
        SettingsStore st = SettingsStore.getInstance();
        
        url = st.get("SNAP-Mobile-Host");
        
        int port = -1;
        if(portStr!=null)
            try {
                port = Integer.parseInt(portStr);
            } catch (NumberFormatException e) {
            }
            
        
        newHandler.listener = listener;
        newHandler.state = 1;
        newHandler.host = url;
        newHandler.port = port;
        
        
        return newHandler;
    }
    
    // Removes an optional "[...]" line after the status line; a "[set]" line stores its hex values.
    public static final byte[] stripSettings(byte[] body) throws NumberFormatException
    {
    	byte[] newBody = body;
        
        SettingsStore store = SettingsStore.getInstance();
        
        String res;
        try {
            res = new String(body, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            return body;
        }
        
        int headerEndPos = res.indexOf('\n');
        if (headerEndPos == -1)
            return body;
        
        int codeEnd = res.indexOf(" ");
        if(codeEnd==-1)
        codeEnd = headerEndPos;
        
        // The result is discarded; the call only makes a non-numeric status code throw
        // NumberFormatException to the caller.
        Integer.parseInt(res.substring(0, codeEnd));
        
        if ((res.length() > headerEndPos + 1) && (res.charAt(headerEndPos + 1) == '[')) {
        	int endQ = res.indexOf('\n',headerEndPos + 1);
            if(endQ!= -1){
                String q = res.substring(headerEndPos + 1, endQ);
                int qLength = q.length();
                
                
                if (q.startsWith("[set]")) {
                    // Fields are two hex digits each from index 5, so "0A" there stores "10" under
                    // rtry; the sixth is read only when the line exceeds 15 characters.
                    store.put("rtry", Integer.parseInt(q.substring(5,7),16)+"");
                    store.put("ltim", Integer.parseInt(q.substring(7,9),16)+"");
                    store.put("stim", Integer.parseInt(q.substring(9,11),16)+"");
                    store.put("dlay", Integer.parseInt(q.substring(11,13),16)+"");
                    store.put("count", Integer.parseInt(q.substring(13,15),16)+"");
                    if (qLength > 15) {
                        store.put("stat", Integer.parseInt(q.substring(15,17),16)+"");
                    }
                }
                // Removes from the status line's newline up to the bracket line's newline: "200
                // OK\n[x]\nbody" has headerEndPos 6 and endQ 10, so four bytes go and "200
                // OK\nbody" remains.
                newBody = new byte[body.length - (endQ - headerEndPos)];
                System.arraycopy(body,0,newBody,0,headerEndPos);
                System.arraycopy(body,endQ,newBody,headerEndPos,newBody.length - headerEndPos);
                
            }
        }
        
        return newBody;

    }
}
