package message;

import java.util.HashMap;

/**
 * Provides a means of retrieving the appropriate objects to form a messaging
 * service for portlets.
 */
public class MessagingFactory {
    	/**
    	 * Caches each Class by its config key. Only the first lookup per key reads the
    	 * configuration; later calls reuse the cached class.
    	 */
    	public static HashMap classes = new HashMap();

	/**
	 * Get the appropriate session ID retriever for the current user.
	 *
	 * @return the SessionIDRetriever which is used to retrieve sessionIDs
	 *         within portlets
	 *
	 * @throws ClassNotFoundException if the associated class cannot be found
	 * @throws InstantiationException if the class cannot be instantiated
	 *                   (probably missing a default constructor)
     * @throws IllegalAccessException if an access control problem occurs
	 */
    public static SessionIDRetriever getSessionIDRetriever() throws
		ClassNotFoundException, InstantiationException,
        IllegalAccessException
	{
        return (SessionIDRetriever) getNewInstance(MessageConfig.SESSION_ID_RETRIEVER);
    }

	/**
	 * For a given sessionID, get the appropriate MessageCentre.
     *
	 * @param sessionID the id to retrieve the message centre for
     *
	 * @return an instance of the MessageCentre, in a valid state
     *
	 * @throws ClassNotFoundException if the store class cannot be found
	 * @throws InstantiationException if the store class cannot be instantiated
	 * @throws IllegalAccessException if an access control problem occurs
     */
    public static MessageCentre getMessageCentre(String sessionID) throws
		ClassNotFoundException, InstantiationException,
        IllegalAccessException
    {
		MessageStore store = (MessageStore) getNewInstance(MessageConfig.MESSAGE_STORE);

        // The store is initialised for the session before the centre is given it.
        store.initialise(sessionID);
		MessageCentre mc = new MessageCentreImpl();
		mc.setStore(store);

		return mc;
    }

    /**
     * Creates a new object of the class specified in the key property.
     * Classes are cached by key after the first lookup.
     *
     * @param key the key to use to reference the class required
     */
    protected static synchronized Object getNewInstance(String key) throws
		ClassNotFoundException, InstantiationException, IllegalAccessException
    {
        Class c = null;
        if (classes.containsKey(key)) {
            c = (Class) classes.get(key);
		}
		else {
            // The class name comes from the properties file or, failing that, the built-in
            // default.
            c = Class.forName(MessageConfig.getConfigProperty(key));
            classes.put(key,c);
        }
		System.out.println(new StringBuffer().append("MessagingFactory returning instance for ")
			.append(key).append(" of class ").append(c.getName()).toString());

		// Each call returns a new object. The class needs an accessible no-argument constructor,
		// otherwise InstantiationException or IllegalAccessException is thrown.
		return c.newInstance();
    }
}
