/*
 * Shows the selected author and book, received as messages, above a table of every author and
 * title from Library.getListing, where each cell is an action link. doView and processAction build
 * a MessageHelper from the same session, window ID and portal session ID, so a click handled by
 * processAction is read by later renders. Author links carry an empty myBook, and title links
 * carry both parameters. Because processAction sends any parameter that is present, even an empty
 * one, clicking an author also sends an empty "book".
 */
package message.portlets;

import java.io.IOException;
import java.io.PrintWriter;
import java.util.Iterator;
import java.util.Set;
import java.util.SortedMap;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletException;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;
import javax.portlet.PortletURL;
import javax.portlet.RenderRequest;
import javax.portlet.RenderResponse;

import message.MessageHelper;

/**
 Displays book listing.
 */
public class ListingPortlet extends JSPPortlet {

 public void doView(RenderRequest request, RenderResponse response)
  throws PortletException, IOException
 {
  PortletSession session = request.getPortletSession(true);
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
  // Each line below prints only when its value is non-null and non-empty, so an empty "book" sent
  // by an author link shows no book.
  String book = msg.getAsString("book");
  if (author != null && author.length() > 0)
  {
   pw.write("<p>Selected author: <b>"
	+ escapeHtml(author)
	+ "</b></p>");
  }
  if (book != null && book.length() > 0)
  {
   pw.write("<p>Selected book: <b>"
	+ escapeHtml(book)
	+ "</b></p>");
  }

  pw.write("<p><b>All books:</b></p>");

  pw.write("<table border='1'>");
  pw.write("<tr><th>Author</th><th>Title</th></tr>");

  SortedMap m = Library.getListing();
  for (Iterator i = m.keySet().iterator(); i.hasNext(); )
  {
   String authorName = i.next().toString();

   //create action url for whole author
   PortletURL url = response.createActionURL();
   url.setParameter("myAuthor", authorName);
   url.setParameter("myBook", "");

   //create action url for author:book
   PortletURL url2 = response.createActionURL();
   // url2 is reused for that author's titles: setParameter overwrites myBook on each pass and
   // toString takes a snapshot of it, so every title cell links with its own title.
   url2.setParameter("myAuthor", authorName);

   // Each map value is the set of titles for that author, so an author gets one row per book, and
   // the author link repeats on each of those rows.
   Set books = (Set) m.get(authorName);
   for (Iterator j = books.iterator(); j.hasNext(); )
   {
	String title = j.next().toString();

	url2.setParameter("myBook", title);

	pw.write("<tr>");
	pw.write("<td><a href='"+url.toString()+"'>"+authorName+"</a></td>");
	pw.write("<td><a href='"+url2.toString()+"'>"+title+"</a></td>");
	pw.write("</tr>");
   }
  }

  pw.write("</table>");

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
  // Only null is filtered here, unlike the emptiness checks in doView, so the empty myBook from an
  // author link is still sent.
  if (author != null)
  {
   msg.send("author", author);
  }

  //send book
  String book = request.getParameter("myBook");
  if (book != null)
  {
   msg.send("book", book);
  }
 }

 public String getInstanceID(PortletRequest request)
 {
  return new StringBuffer().append("Listing")
	.append(MessageHelper.getPortletID(request)).toString();
 }

 //escape user supplied text before writing it into the page
 private static String escapeHtml(String s)
 {
  return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
	.replace("\"", "&quot;").replace("'", "&#39;");
 }


} //class
