package message;

import java.util.Map;
import java.util.Set;

/**
 * Keeps the message boxes of one session, with the input and output mappings
 * that connect each portlet's own boxes to them.
 */
public interface MessageStore {
    /**
     * Binds the store to a session; called once, before any other method.
     *
     * @param sessionID the session the store serves
     */
    public void initialise(String sessionID);

    /** @return <i>true</i> while the store can be used */
    public boolean isValid();

    /** Makes publicBoxKey the source of the input box hiddenBoxKey. */
    public void saveInputMapping(MessageBoxKey hiddenBoxKey, MessageBoxKey publicBoxKey);

    public void deleteInput(MessageBoxKey inputBoxKey);

    /** Adds publicBoxKey to the targets of the output box hiddenBoxKey. */
    public void saveOutputMapping(MessageBoxKey hiddenBoxKey, MessageBoxKey publicBoxKey);

    /** Leaves the output box outputBoxKey with no targets. */
    public void clearAllOutputMappings(MessageBoxKey outputBoxKey);

    public void deleteOutput(MessageBoxKey outputBoxKey);

    /** @return the targets of an output box, or null for a box that is no output */
    public Set findOutputTargets(MessageBoxKey outputBoxKey);

    /** @return the source of an input box, or null for a box that is no input */
    public MessageBoxKey getInputSource(MessageBoxKey inputBoxKey);

    public Object getMessage(MessageBoxKey targetBoxKey);

    public void sendMessage(Set targetBoxKeys, Object msg);

    /** @return the input boxes of one portlet window */
    public Set getInputKeys(String portletWindowID);

    /** @return the output boxes of one portlet window */
    public Set getOutputKeys(String portletWindowID);

    /** @return each box that holds a message, with its message */
    public Map getBoxes();

    /** @return the boxes known to the store that belong to no portlet */
    public Set getPublicBoxKeys();

    public Set getAllInputKeys();

    public Set getAllOutputKeys();
}
