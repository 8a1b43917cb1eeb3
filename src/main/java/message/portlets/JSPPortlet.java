package message.portlets;

import javax.portlet.GenericPortlet;

/**
 * Base class of the sample portlets that write their own markup.
 */
public class JSPPortlet extends GenericPortlet {
}
