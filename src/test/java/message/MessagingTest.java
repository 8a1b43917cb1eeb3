/*
 * Exercises the messaging layer end to end in one mocked portlet session: box keys, configuration,
 * session and portlet IDs, the session's single MessageCentre, and mappings loaded from and saved
 * to portlet preferences. Each test builds its requests with request(), which also refreshes
 * sessionID, and then reaches the centre through centre(), so request() must run before centre().
 * Preferences use numbered names such as MsgInput1Name, with Source or Publish entries naming the
 * mapped box. SENDER publishes its author output to the library namespace, and RECEIVER reads its
 * author input from there.
 */
package message;

import static org.junit.Assert.*;

import java.util.Set;

import javax.portlet.PortletSession;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletSession;

import message.store.BasicMessageStore;
import message.store.EJBMessageStore;

public class MessagingTest {
    /**
     * request() reads these in name and value pairs, so each array must have an even length.
     */
    static final String[] SENDER = {"MsgOutput1Name", "author",
        "MsgOutput1PublishName1", "author", "MsgOutput1PublishNamespace1", "library"};
    static final String[] RECEIVER = {"MsgInput1Name", "author",
        "MsgInput1SourceName", "author", "MsgInput1SourceNamespace", "library"};

    /**
     * Every request built in a test shares this session; a test that replaces it gets a new
     * session ID and a new centre in it.
     */
    MockPortletSession session = new MockPortletSession();
    /**
     * Set by request() from the latest request; centre() uses whatever value it last held.
     */
    String sessionID;

    /** a request in this session, from a portlet whose preferences hold the name, value pairs */
    MockActionRequest request(String[] prefs) throws Exception {
        MockActionRequest request = new MockActionRequest();
        request.setSession(session);
        request.setContextPath("/books");
        MockPortletPreferences preferences = new MockPortletPreferences();
        // Even indexes hold names and the next odd index holds the value: i takes 0, 2, 4 and
        // reads prefs[i] and prefs[i + 1].
        for (int i = 0; i < prefs.length; i += 2)
            preferences.setValue(prefs[i], prefs[i + 1]);
        request.setPreferences(preferences);
        // Runs after the session and context path are set, because the expected ID is the context
        // path, an underscore and the portlet session's ID.
        sessionID = MessageHelper.getSessionID(request);
        return request;
    }

    MessageCentre centre() {
        // Looks the centre up in the session under the last sessionID; the tests expect the same
        // instance back until the stored one is invalid or is no centre.
        return MessageHelper.getMessageCentre(session, sessionID);
    }

    @Test
    public void boxKeysCompareByNameAndNamespaceAndSurviveTheFormString() {
        // Both parts carry spaces and brackets, which parseFormString must still split back into
        // the same name and namespace.
        MessageBoxKey local = new MessageBoxKey("a b[", "p]1", true);
        // The local flag plays no part in equality or ordering, so a local key equals the same
        // name and namespace without it.
        assertEquals(new MessageBoxKey("a b[", "p]1"), local);
        assertEquals(0, local.compareTo(new MessageBoxKey("a b[", "p]1")));
        // Names are compared first: a sorts before b even though namespace z sorts after a.
        assertTrue(new MessageBoxKey("a", "z").compareTo(new MessageBoxKey("b", "a")) < 0);
        assertFalse(local.equals(new MessageBoxKey("a b[", "p1")));

        MessageBoxKey parsed = MessageBoxKey.parseFormString(local.formString());
        assertEquals(local, parsed);
        assertTrue(parsed.isLocal());
        assertFalse(MessageBoxKey.parseFormString(new MessageBoxKey("x", "y").formString()).isLocal());
        // Strings that give no key return null rather than throwing.
        assertNull(MessageBoxKey.parseFormString("no separators"));
        assertNull(MessageBoxKey.parseFormString(" "));
    }

    @Test
    public void configuredClassesAreMadeAndMissingPropertiesFallBackToDefaults() throws Exception {
        // The test expects the configured store to be the in-memory BasicMessageStore.
        assertEquals("message.store.BasicMessageStore", MessageConfig.props.getProperty("message.store"));
        assertTrue(MessagingFactory.getSessionIDRetriever() instanceof SessionIDRetriever);
        MessageCentre mc = MessagingFactory.getMessageCentre("s1");
        assertTrue(mc instanceof MessageCentreImpl);
        assertTrue(((MessageCentreImpl) mc).store instanceof BasicMessageStore);
        assertTrue(mc.isValid());

        // props is shared static state, so the entry is put back in finally and later tests see
        // the configuration unchanged.
        Object value = MessageConfig.props.remove(MessageConfig.SESSION_ID_RETRIEVER);
        try {
            assertEquals("message.retriever.NamespacedLocalSessionIDRetriever",
                MessageConfig.getConfigProperty(MessageConfig.SESSION_ID_RETRIEVER));
            assertNull(MessageConfig.getConfigProperty("no.such.key"));
        }
        finally {
            MessageConfig.props.put(MessageConfig.SESSION_ID_RETRIEVER, value);
        }
    }

    @Test
    public void sessionIDIsTheNamespacedPortletSessionAndPortletIDIsFixedPerWindow() throws Exception {
        MockActionRequest request = request(new String[0]);
        // With context path /books, the ID is /books_ followed by the portlet session ID.
        assertEquals("/books_" + session.getId(), sessionID);
        // The first lookup leaves a retriever in the session's application scope.
        assertNotNull(session.getAttribute("message.SessionIDRetriever", PortletSession.APPLICATION_SCOPE));
        assertEquals(sessionID, MessageHelper.getSessionID(request));

        String portletID = MessageHelper.getPortletID(request);
        assertTrue(portletID.startsWith("/books_"));
        // Asking again in the same session gives the same portlet ID.
        assertEquals(portletID, MessageHelper.getPortletID(request));
        // A new session gives a different portlet ID for the same request setup.
        session = new MockPortletSession();
        assertNotEquals(portletID, MessageHelper.getPortletID(request(new String[0])));
    }

    @Test
    public void oneCentreServesTheSessionAndAnInvalidOneIsReplaced() throws Exception {
        request(new String[0]);
        MessageCentre mc = centre();
        assertNotNull(mc);
        assertSame(mc, centre());

        // Marks p1 as loaded, so the test can see that replacing the centre resets the flag.
        MessageHelper.setLoadedPrefs(session, "p1", true);
        MessageCentre broken = new MessageCentreImpl();
        // A centre whose store is an uninitialised EJBMessageStore must count as invalid, since
        // centre() is expected to replace it.
        broken.setStore(new EJBMessageStore());
        session.setAttribute("message.MessageCentre", broken, PortletSession.APPLICATION_SCOPE);
        MessageCentre replaced = centre();
        assertNotSame(broken, replaced);
        assertTrue(replaced.isValid());
        assertFalse("a new centre needs its mappings loaded again",
            MessageHelper.loadedPrefs(session, "p1"));

        // Anything that is no centre under this attribute name is replaced too, rather than
        // causing a cast failure.
        session.setAttribute("message.MessageCentre", "not a centre", PortletSession.APPLICATION_SCOPE);
        assertTrue(centre() instanceof MessageCentre);
    }

    @Test
    public void aMessageSentByOnePortletReachesAnotherThroughTheLoadedMappings() throws Exception {
        // Both portlets load into the same session's centre: sender's author output targets
        // library's author box, and receiver's author input reads from that box.
        MessageHelper.loadPrefs(request(SENDER), "sender", sessionID);
        MessageHelper.loadPrefs(request(RECEIVER), "receiver", sessionID);

        new MessageHelper(session, "sender", sessionID).send("author", "Jane Austen");
        MessageHelper receiver = new MessageHelper(session, "receiver", sessionID);
        assertEquals("Jane Austen", receiver.get("author"));
        // An input that nothing has sent to reads back as an empty string through getAsString.
        assertEquals("", receiver.getAsString("book"));

        // with no mapping, a portlet's box is its own
        receiver.send("note", "kept");
        assertEquals("kept", receiver.getAsString("note"));
        // The sender's note is a different key, with namespace sender, so it stays empty.
        assertNull(new MessageHelper(session, "sender", sessionID).get("note"));
    }

    @Test
    public void prefsLoadOncePerPortletUntilMarkedUnloaded() throws Exception {
        // MsgInput3 is missing, and the count of two inputs below shows that loading stops at that
        // gap and never reaches afterGap.
        MockActionRequest request = request(new String[] {"MsgInput1Name", "author",
            "MsgInput2Name", "own", "MsgInput2SourceName", "out",
            "MsgInput4Name", "afterGap"});
        MessageHelper.loadPrefs(request, "p1", sessionID);
        MessageCentre mc = centre();
        // A source name without a source namespace makes the source a local box of p1 itself, here
        // named out.
        MessageBoxKey own = mc.findInputSource(new MessageBoxKey("own", "p1", true));
        assertEquals(new MessageBoxKey("out", "p1"), own);
        assertTrue(own.isLocal());
        assertEquals(2, mc.getInputKeys("p1").size());

        // A changed preference has no effect while p1 is marked loaded: the second load is skipped
        // and author still reads from p1.
        request.getPreferences().setValue("MsgInput1SourceNamespace", "other");
        MessageHelper.loadPrefs(request, "p1", sessionID);
        assertEquals("p1", mc.findInputSource(new MessageBoxKey("author", "p1")).getNamespace());

        // Clearing the flag lets the next load apply the new source namespace.
        MessageHelper.setLoadedPrefs(session, "p1", false);
        MessageHelper.loadPrefs(request, "p1", sessionID);
        assertEquals("other", mc.findInputSource(new MessageBoxKey("author", "p1")).getNamespace());
    }

    @Test
    public void savedPrefsClearOldEntriesAndLoadBackTheSameMappings() throws Exception {
        // One portlet holds both mapping sets: author goes out to library, and author comes in
        // from library.
        MockActionRequest request = request(concat(SENDER, RECEIVER));
        MessageHelper.loadPrefs(request, "p1", sessionID);
        MessageHelper helper = new MessageHelper(session, "p1", sessionID);
        // First use registers book and note as a self-mapped input and output, so the save
        // includes them.
        helper.get("book");
        helper.send("note", "x");
        // Stale entries that the save must overwrite or clear.
        request.getPreferences().setValue("MsgOutput2Name", "stale");
        request.getPreferences().setValue("MsgOutput2PublishName1", "stale");

        MessageHelper.savePrefs(request, "p1", sessionID);
        MockPortletPreferences prefs = (MockPortletPreferences) request.getPreferences();
        assertEquals("author", prefs.getValue("MsgInput1Name", null));
        assertEquals("library", prefs.getValue("MsgInput1SourceNamespace", null));
        assertEquals("book", prefs.getValue("MsgInput2Name", null));
        // A source in the portlet's own box is saved with namespace local rather than the window
        // ID.
        assertEquals("local", prefs.getValue("MsgInput2SourceNamespace", null));
        assertEquals("author", prefs.getValue("MsgOutput1PublishName1", null));
        assertEquals("note", prefs.getValue("MsgOutput2Name", null));
        assertNull("a portlet's own box is no target to save",
            prefs.getValue("MsgOutput2PublishName1", null));

        // A fresh session loads the saved preferences under the new window ID p2 and must rebuild
        // the same mappings.
        session = new MockPortletSession();
        MockActionRequest reloaded = request(new String[0]);
        reloaded.setPreferences(prefs);
        MessageHelper.loadPrefs(reloaded, "p2", sessionID);
        assertEquals(new MessageBoxKey("author", "library"),
            centre().findInputSource(new MessageBoxKey("author", "p2")));
        // The two inputs are author and book; the two outputs are author and note.
        assertEquals(2, centre().getInputKeys("p2").size());
        assertEquals(2, centre().getOutputKeys("p2").size());
    }

    @Test
    public void mappingFormListsTheBoxesAndItsSubmissionReroutesMessages() throws Exception {
        MockActionRequest request = request(SENDER);
        MessageHelper.loadPrefs(request, "p1", sessionID);
        // Reading book registers it as an input of p1, so the form lists it.
        new MessageHelper(session, "p1", sessionID).get("book");
        request.setParameter(MessageUtils.MSG, "Message mappings updated.");
        MessageUtils.prepareMappingForm(request, "p1", sessionID);
        MessageBoxKey author = new MessageBoxKey("author", "p1", true);
        MessageBoxKey book = new MessageBoxKey("book", "p1", true);
        assertTrue(((Set) request.getAttribute("inputKeys")).contains(book));
        assertTrue(((Set) request.getAttribute("outputKeys")).contains(author));
        // Only library's author is public, because p1's own boxes are local and are left out.
        Set global = (Set) request.getAttribute("globalBoxKeys");
        assertEquals(1, global.size());
        assertTrue(global.contains(new MessageBoxKey("author", "library")));
        assertEquals(2, ((Set) request.getAttribute("availableSourceKeys")).size());
        assertEquals("Message mappings updated.", request.getAttribute(MessageUtils.MSG));

        // Reuses the first request's preferences, so processing the form writes back into them.
        MockActionRequest form = request(SENDER);
        form.setPreferences(request.getPreferences());
        // Form fields are numbered per box and carry keys as form strings: book now reads from
        // library's book, and author keeps its own box plus a new target, writer in library.
        form.setParameter("inputName1", book.formString());
        form.setParameter("inputSource1", new MessageBoxKey("book", "library").formString());
        form.setParameter("outputName1", author.formString());
        form.setParameter("outputTargets1", new String[] {author.formString()});
        form.setParameter("newOutputTargetName1", "writer");
        form.setParameter("newOutputTargetNamespace1", "library");
        MockActionResponse response = new MockActionResponse();
        MessageUtils.processMappingForm(form, response, "p1", sessionID);
        assertEquals("Message mappings updated.", response.getRenderParameter(MessageUtils.MSG));

        // The form's list replaces the old targets and the own box is not saved, so writer is the
        // first published name and library's author is gone.
        assertEquals("writer", form.getPreferences().getValue("MsgOutput1PublishName1", null));

        MessageHelper helper = new MessageHelper(session, "p1", sessionID);
        helper.send("author", "Mark Twain");
        MessageCentre mc = centre();
        // p9 checks the rerouting from outside: new reads library's writer, which p1's author now
        // reaches, and old reads library's author, which it no longer reaches.
        mc.addInputMapping("p9", "new", new MessageBoxKey("writer", "library"));
        mc.addInputMapping("p9", "old", new MessageBoxKey("author", "library"));
        assertEquals("Mark Twain", mc.get("p9", "new"));
        assertNull(mc.get("p9", "old"));
        // Sending from p9 to library's book shows that p1's book input now reads from there.
        mc.addOutputMapping("p9", "title", new MessageBoxKey("book", "library"));
        mc.send("p9", "title", "Emma");
        assertEquals("Emma", helper.get("book"));

        // A target that does not parse as a key makes the submission report a problem in MSG.
        form.setParameter("outputTargets1", "not a key");
        MessageUtils.processMappingForm(form, response, "p1", sessionID);
        assertTrue(response.getRenderParameter(MessageUtils.MSG)
            .startsWith("There was a problem with these mappings: "));
    }

    /**
     * Joins two preference arrays, so one portlet can hold both mapping sets.
     */
    static String[] concat(String[] a, String[] b) {
        String[] result = new String[a.length + b.length];
        System.arraycopy(a, 0, result, 0, a.length);
        System.arraycopy(b, 0, result, a.length, b.length);
        return result;
    }
}
