/*
 * Drives the two sample portlets with Spring's portlet mocks in one shared session, so that a
 * choice made in one portlet's action shows in the other's next render. Preferences come from the
 * application's portlet.xml, matched by portlet name, so the tests follow whatever mappings that
 * file sets. view() renders a portlet in a given mode and returns its markup, and choose() sends
 * an author and a book as an action.
 */
package message.portlets;

import static org.junit.Assert.*;

import java.io.File;
import java.io.StringReader;
import java.util.PropertyResourceBundle;

import javax.portlet.GenericPortlet;
import javax.portlet.PortletMode;
import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.springframework.mock.web.portlet.MockActionRequest;
import org.springframework.mock.web.portlet.MockActionResponse;
import org.springframework.mock.web.portlet.MockPortletConfig;
import org.springframework.mock.web.portlet.MockPortletPreferences;
import org.springframework.mock.web.portlet.MockPortletRequest;
import org.springframework.mock.web.portlet.MockPortletSession;
import org.springframework.mock.web.portlet.MockRenderRequest;
import org.springframework.mock.web.portlet.MockRenderResponse;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Both sample portlets in one user session, with the preferences that
 * WEB-INF/portlet.xml gives them.
 */
public class PortletsTest {
    MockPortletSession session = new MockPortletSession();
    ListingPortlet listing = new ListingPortlet();
    AuthorDetailsPortlet details = new AuthorDetailsPortlet();
    /**
     * JUnit builds a new instance for each test, so every test starts from the file's values and
     * an empty session.
     */
    MockPortletPreferences listingPrefs = prefs("ListingPortlet");
    MockPortletPreferences detailsPrefs = prefs("AuthorDetailsPortlet");

    static MockPortletPreferences prefs(String portletName) {
        try {
            MockPortletPreferences prefs = new MockPortletPreferences();
            NodeList portlets = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File("src/main/webapp/WEB-INF/portlet.xml")).getElementsByTagName("portlet");
            for (int i = 0; i < portlets.getLength(); i++) {
                Element portlet = (Element) portlets.item(i);
                // Names and values are paired by position within one portlet element, so each
                // preference needs exactly one value element, in the same order.
                NodeList names = portlet.getElementsByTagName("name");
                NodeList values = portlet.getElementsByTagName("value");
                // Only the first portlet-name of each element is compared, and the preferences of
                // every other portlet are skipped.
                if (portletName.equals(portlet.getElementsByTagName("portlet-name").item(0).getTextContent()))
                    for (int j = 0; j < names.getLength(); j++)
                        prefs.setValue(names.item(j).getTextContent(), values.item(j).getTextContent());
            }
            return prefs;
        }
        catch (Exception e) {
            // Parser and file errors become unchecked, so the field initialisers can call this
            // method.
            throw new RuntimeException(e);
        }
    }

    <T extends MockPortletRequest> T in(T request, GenericPortlet portlet) {
        request.setSession(session);
        // Any portlet other than listing gets the details preferences.
        request.setPreferences(portlet == listing ? listingPrefs : detailsPrefs);
        return request;
    }

    String view(GenericPortlet portlet, PortletMode mode) throws Exception {
        MockRenderRequest request = in(new MockRenderRequest(mode), portlet);
        MockPortletConfig config = new MockPortletConfig();
        // GenericPortlet reads the title for rendering from this bundle, so the mock config needs
        // one.
        config.setResourceBundle(request.getLocale(),
            new PropertyResourceBundle(new StringReader("javax.portlet.title=Books")));
        // init is called on every render, so each render has its config in place.
        portlet.init(config);
        MockRenderResponse response = new MockRenderResponse();
        portlet.render(request, response);
        return response.getContentAsString();
    }

    void choose(GenericPortlet portlet, String author, String book) throws Exception {
        MockActionRequest request = in(new MockActionRequest(), portlet);
        request.setParameter("myAuthor", author);
        request.setParameter("myBook", book);
        // The response is thrown away; later renders show what the action did.
        portlet.processAction(request, new MockActionResponse());
    }

    @Test
    public void listingShowsEveryBookWithALinkPerAuthorAndTitle() throws Exception {
        String page = view(listing, PortletMode.VIEW);
        // The markup carries the instance id, and no author is selected yet.
        assertTrue(page.contains("portlet instance id: Listing"));
        assertFalse(page.contains("Selected author"));
        // Every author and every title in the library must appear as a link.
        for (Object author : Library.getListing().keySet())
            for (Object title : Library.getBooks((String) author))
                assertTrue(page.contains(">" + author + "</a></td><td><a href='")
                    && page.contains(">" + title + "</a>"));
        // Link parameters are URL-encoded, with spaces as plus signs.
        assertTrue(page.contains("myAuthor=Mark+Twain;param_myBook=Life+on+the+Mississippi'>"));
        // Edit mode renders the same markup as view mode.
        assertEquals(page, view(listing, PortletMode.EDIT));
    }

    @Test
    public void choosingInTheListingShowsTheAuthorInTheDetails() throws Exception {
        // Before any choice the details portlet shows its empty state.
        assertTrue(view(details, PortletMode.VIEW).contains("No author selected."));
        view(listing, PortletMode.VIEW);

        choose(listing, "Jane Austen", "Emma");
        // Details in edit mode shows the chosen author, the author's website and the author's
        // titles.
        String page = view(details, PortletMode.EDIT);
        assertTrue(page.contains("Selected author: <b>Jane Austen</b>"));
        assertTrue(page.contains("https://www.jasna.org/"));
        for (Object title : Library.getBooks("Jane Austen"))
            assertTrue(page.contains(">" + title + "</a>"));
        // The book chosen in the listing comes back to the listing as its selected book.
        assertTrue(view(listing, PortletMode.VIEW).contains("Selected book: <b>Emma</b>"));
    }

    @Test
    public void choosingABookInTheDetailsShowsItInTheListing() throws Exception {
        view(listing, PortletMode.VIEW);
        view(details, PortletMode.VIEW);
        choose(listing, "Jane Austen", "Emma");
        // An empty book changes the author but leaves the listing's book as Emma.
        choose(details, "Mark Twain", "");
        String page = view(listing, PortletMode.VIEW);
        assertTrue(page.contains("Selected author: <b>Mark Twain</b>"));
        assertTrue("an empty book is not sent", page.contains("Selected book: <b>Emma</b>"));

        choose(details, "Mark Twain", "Life on the Mississippi");
        assertTrue(view(listing, PortletMode.VIEW).contains("Selected book: <b>Life on the Mississippi</b>"));
    }

    @Test
    public void helpModeRendersNothing() throws Exception {
        // Help mode produces empty markup for both portlets.
        assertEquals("", view(listing, PortletMode.HELP));
        assertEquals("", view(details, PortletMode.HELP));
    }
}
