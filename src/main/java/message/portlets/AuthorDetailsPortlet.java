/*
 * Shows the author most recently received as a message, with a website link and a table of that
 * author's books, and turns clicks on those books back into messages. doView loads preferences for
 * this window and session, builds a MessageHelper from the portlet session, window ID and portal
 * session ID, and reads "author". processAction rebuilds the same helper from the same IDs and
 * sends the non-empty myAuthor and myBook parameters as "author" and "book". doEdit renders as
 * doView, and doHelp writes nothing.
 */
package message.portlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.SortedSet;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.GenericPortlet;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import message.MessageHelper;

/**
 Displays the selected author's website and books.
 */
public class AuthorDetailsPortlet extends GenericPortlet {

 public void doView(RenderRequest request, RenderResponse response)
  throws PortletException, IOException
 {
  // Passing true creates the portlet session when none exists yet, so the helper below always gets
  // one.
  PortletSession session = request.getPortletSession(true);
  // Render and action both derive the window ID through getInstanceID, so they address the same
  // message boxes.
  String portletWindowID = getInstanceID(request);
  String portalSessionID = MessageHelper.getSessionID(request);
  MessageHelper.loadPrefs(request, portletWindowID,
   portalSessionID);

  response.setContentType("text/html");
  PrintWriter pw = response.getWriter();

  pw.write("<p><i>portlet instance id: " + portletWindowID
   + "</i></p>");

  MessageHelper msg = new MessageHelper(session, portletWindowID,
   portalSessionID);
  String author = msg.getAsString("author");
  // An empty author is treated like a missing one and falls through to the "No author selected."
  // branch.
  if (author != null && author.length() > 0)
  {
   pw.write("<p>Selected author: <b>"
	+ escapeHtml(author)
	+ "</b></p>");

   String website = Library.getWebsite(author);
   pw.write("<p><a href=\""+website+"\">"+website+"</a></p>");

   pw.write("<p><b>Books:</b></p>");
   pw.write("<table border='0'>");
   pw.write("<tr><th>Title</th></tr>");

   SortedSet s = Library.getBooks(author);

   //create action url for the author's books
   PortletURL url = response.createActionURL();
   // One URL serves every row: myAuthor is set once and myBook is overwritten for each book, and
   // toString captures the current values, so books "A" then "B" yield links carrying myBook=A and
   // then myBook=B.
   url.setParameter("myAuthor", author);

   for (Iterator i = s.iterator(); i.hasNext(); )
   {
	String book = i.next().toString();

	url.setParameter("myBook", book);

	pw.write("<tr>");
	pw.write("<td><a href='"+url.toString()+"'>"+book+"</a></td>");
	pw.write("</tr>");
   }

   pw.write("</table>");
  }

  else
   pw.write("No author selected.");

 } //doView

 public void doEdit(RenderRequest request,
  RenderResponse response) throws PortletException, IOException
 {
  doView(request, response);
 }

 public void doHelp(RenderRequest request,
  RenderResponse response) throws PortletException, IOException
 {
  //do nothing - no help
 }

 public void processAction(ActionRequest request,
  ActionResponse actionResponse) throws PortletException, IOException
 {
  PortletSession session = request.getPortletSession(true);
  String portletWindowID = getInstanceID(request);
  String portalSessionID = MessageHelper.getSessionID(request);
  MessageHelper msg = new MessageHelper(session, portletWindowID,
   portalSessionID);

  //send author
  String author = request.getParameter("myAuthor");
  // Empty parameters are skipped, so nothing is sent for them.
  if (author != null && author.length() > 0)
  {
   msg.send("author", author);
  }

  //send book
  String book = request.getParameter("myBook");
  if (book != null && book.length() > 0)
  {
   msg.send("book", book);
  }
 }

 public String getInstanceID(PortletRequest request)
 {
  // The prefix keeps this portlet's IDs apart from ListingPortlet's: a portlet ID of "7" gives
  // "AuthorDetails7".
  return new StringBuffer().append("AuthorDetails")
	.append(MessageHelper.getPortletID(request)).toString();
 }

 //escape user supplied text before writing it into the page
 private static String escapeHtml(String s)
 {
  // "&" must be replaced first, or the "&" in the entities added later would be escaped again: "<"
  // would become "&amp;lt;".
  return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
	.replace("\"", "&quot;").replace("'", "&#39;");
 }


} //class
