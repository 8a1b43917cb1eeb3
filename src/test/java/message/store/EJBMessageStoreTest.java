/*
 * Checks that EJBMessageStore instances initialised with the same session ID see the same data: a
 * message sent through a MessageCentre backed by one store is read back by a second store for that
 * session, not by a store for another session, and still by a serialized and restored copy.
 */
package message.store;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

import org.junit.Test;

import message.MessageBoxKey;
import message.MessageCentre;
import message.MessageCentreImpl;
import message.ejb.PortalMessageStoreServer;

public class EJBMessageStoreTest {
    static EJBMessageStore store(String sessionID) {
        EJBMessageStore store = new EJBMessageStore();
        store.initialise(sessionID);
        return store;
    }

    @Test
    public void storesOfOneSessionShareTheRemoteBean() throws Exception {
        // Started before any store is built, so every store below has the naming server running.
        PortalMessageStoreServer.start();
        EJBMessageStore first = store("session-9");
        MessageCentre mc = new MessageCentreImpl();
        mc.setStore(first);
        assertTrue(mc.isValid());
        MessageBoxKey shared = new MessageBoxKey("author", "library");
        mc.addOutputMapping("p1", "author", shared);
        mc.send("p1", "author", "Jane Austen");
        // Nothing was sent under "book", so null is expected.
        assertNull(mc.get("p1", "book"));

        EJBMessageStore found = store("session-9");
        assertEquals("Jane Austen", found.getMessage(shared));
        assertTrue(((MessageBoxKey) found.getInputKeys("p1").iterator().next()).isLocal());
        // A different session ID must not see session-9's message.
        assertNull(store("session-10").getMessage(shared));

        // A round trip through Java serialization must leave a store that is valid and still reads
        // the stored message.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(first);
        EJBMessageStore restored = (EJBMessageStore) new ObjectInputStream(
            new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertTrue(restored.isValid());
        assertEquals("Jane Austen", restored.getMessage(shared));
    }
}
