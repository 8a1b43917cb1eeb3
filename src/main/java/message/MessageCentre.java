package message;

import java.util.Set;

/**
 * Routes the messages of one user session: a portlet reads its input boxes
 * from their mapped sources and sends its output boxes to their mapped
 * targets. A portlet's own box is <code>new MessageBoxKey(boxName,
 * portletID, true)</code>.
 */
public interface MessageCentre {
    /** @return <i>true</i> while the underlying store is valid */
    public boolean isValid();

    public void setStore(MessageStore store);

    /** @return the message at the source of the portlet's input box */
    public Object get(String portletID, String boxName);

    /** Puts the message into every target of the portlet's output box. */
    public void send(String portletID, String boxName, Object message);

    public void addInputMapping(String portletID, String inputName, MessageBoxKey sourceBoxKey);

    public void addInputMapping(MessageBoxKey inputBoxKey, MessageBoxKey sourceBoxKey);

    public void addOutputMapping(String portletID, String outputName, MessageBoxKey targetBoxKey);

    public void addOutputMapping(MessageBoxKey outputBoxKey, MessageBoxKey targetBoxKey);

    public void clearAllOutputMappings(MessageBoxKey outputBoxKey);

    public Set getInputKeys(String portletID);

    public Set getOutputKeys(String portletID);

    /** @return the source of an input box; with no mapping, the box itself */
    public MessageBoxKey findInputSource(MessageBoxKey inputBoxKey);

    /** @return the targets of an output box; with no mapping, the box itself */
    public Set findOutputTargets(MessageBoxKey outputBoxKey);

    public Set getPublicBoxKeys();
}
