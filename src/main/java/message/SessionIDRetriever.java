package message;

import javax.portlet.PortletRequest;

/**
 * Gives the ID under which the message store keeps the current user's session.
 */
public interface SessionIDRetriever {
    /**
     * @param request current portlet request
     *
     * @return the session ID to use for the current user
     */
    public String getSessionID(PortletRequest request);
}
