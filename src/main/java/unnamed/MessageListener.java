package unnamed;

/**
 * Interface implemented by classes that listen to the message subsystem.
 */
public interface MessageListener {
    public void onMessage(Request msg);    
}
