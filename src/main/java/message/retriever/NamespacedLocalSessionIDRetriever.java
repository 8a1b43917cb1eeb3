package message.retriever;

import java.io.Serializable;

import javax.portlet.PortletRequest;

import message.SessionIDRetriever;

/**
 * Gives the ID of the local portlet session, prefixed with the portlet
 * application's context path, so that a store serving several applications
 * keeps their sessions apart.
 */
public class NamespacedLocalSessionIDRetriever implements SessionIDRetriever, Serializable {
    public String getSessionID(PortletRequest request) {
        return new StringBuffer().append(request.getContextPath()).append("_")
            .append(request.getPortletSession(true).getId()).toString();
    }
}
