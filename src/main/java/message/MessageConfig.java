package message;

import java.io.InputStream;
import java.util.HashMap;
import java.util.Properties;

/**
 * Utility class to retrieve configuration values
 */
public class MessageConfig {
	/** Key for the class implementing the message store */
	public static String MESSAGE_STORE = "message.store";

	/** Key for the class to retrieve the session ID */
	public static String SESSION_ID_RETRIEVER = "session.id.retriever";

	/** Default implementations */
	public static HashMap default_properties = new HashMap();

	/** Properties loaded from the configuration file */
	protected static Properties props = new Properties();

	static {
		/* set these defaults for convenience */
		default_properties.put(MESSAGE_STORE,
				"message.store.BasicMessageStore");
		default_properties.put(SESSION_ID_RETRIEVER,
				"message.retriever.NamespacedLocalSessionIDRetriever");

		// If the file is missing, getResourceAsStream returns null and load throws. The catch
		// then leaves props empty, so every lookup falls back to default_properties.
		try (InputStream in = MessageConfig.class.getResourceAsStream("/message/PortletMessaging.properties")) {
			props.load(in);
		} catch (Exception e) {
			System.out
					.println(new StringBuffer()
							.append(
									"WARNING: could not find message/PortletMessaging.properties in the classpath. (")
							.append(e.getMessage()).append(
									") Default classes will be used.")
							.toString());
		}
	}

	/**
	 * A value from the properties file wins. Otherwise the built-in default is used, and the
	 * result is null for a key that has neither.
	 */
	protected static String getConfigProperty(String key) {
		String property = props.getProperty(key);
		if (property == null) {
			System.out
					.println(new StringBuffer()
							.append(
									"WARNING: MessageConfig unable to retrieve config property; reverting to default for ")
							.append(key).toString());
			property = (String) default_properties.get(key);
		}
		return property;
	}
}
