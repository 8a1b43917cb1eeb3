package message;

import java.io.Serializable;
import java.util.Set;
import java.util.TreeSet;

/**
 * The MessageCentre kept in the portlet session; all state is in its store.
 */
public class MessageCentreImpl implements MessageCentre, Serializable {
    protected MessageStore store;

    public boolean isValid() {
        return store != null && store.isValid();
    }

    public void setStore(MessageStore store) {
        this.store = store;
    }

    public Object get(String portletID, String boxName) {
        return store.getMessage(findInputSource(new MessageBoxKey(boxName, portletID, true)));
    }

    public void send(String portletID, String boxName, Object message) {
        store.sendMessage(findOutputTargets(new MessageBoxKey(boxName, portletID, true)), message);
    }

    public void addInputMapping(String portletID, String inputName, MessageBoxKey sourceBoxKey) {
        addInputMapping(new MessageBoxKey(inputName, portletID, true), sourceBoxKey);
    }

    public void addInputMapping(MessageBoxKey inputBoxKey, MessageBoxKey sourceBoxKey) {
        store.saveInputMapping(inputBoxKey, sourceBoxKey);
    }

    public void addOutputMapping(String portletID, String outputName, MessageBoxKey targetBoxKey) {
        addOutputMapping(new MessageBoxKey(outputName, portletID, true), targetBoxKey);
    }

    public void addOutputMapping(MessageBoxKey outputBoxKey, MessageBoxKey targetBoxKey) {
        store.saveOutputMapping(outputBoxKey, targetBoxKey);
    }

    public void clearAllOutputMappings(MessageBoxKey outputBoxKey) {
        store.clearAllOutputMappings(outputBoxKey);
    }

    public Set getInputKeys(String portletID) {
        return store.getInputKeys(portletID);
    }

    public Set getOutputKeys(String portletID) {
        return store.getOutputKeys(portletID);
    }

    /**
     * An input with no mapping is mapped to itself here, so that it is listed
     * among the portlet's inputs from its first use.
     */
    public MessageBoxKey findInputSource(MessageBoxKey inputBoxKey) {
        MessageBoxKey source = store.getInputSource(inputBoxKey);
        if (source == null) {
            source = inputBoxKey;
            store.saveInputMapping(inputBoxKey, source);
        }
        return source;
    }

    /**
     * An output with no targets is mapped to itself here, so that it is listed
     * among the portlet's outputs from its first use.
     */
    public Set findOutputTargets(MessageBoxKey outputBoxKey) {
        Set targets = store.findOutputTargets(outputBoxKey);
        if (targets == null || targets.isEmpty()) {
            store.saveOutputMapping(outputBoxKey, outputBoxKey);
            targets = new TreeSet();
            targets.add(outputBoxKey);
        }
        return targets;
    }

    public Set getPublicBoxKeys() {
        return store.getPublicBoxKeys();
    }
}
