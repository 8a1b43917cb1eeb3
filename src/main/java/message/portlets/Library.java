package message.portlets;

import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.SortedMap;
import java.util.SortedSet;
import java.util.TreeMap;
import java.util.TreeSet;

/**
 * The book catalogue that the sample portlets show.
 */
public class Library {
 /** author to the SortedSet of the author's titles */
 private static final SortedMap listing = new TreeMap();

 /** author to website */
 private static final Map websites = new HashMap();

 static
 {
  add("Charles Dickens", "https://www.dickensfellowship.org/",
   new String[] {"Bleak House", "Great Expectations", "Oliver Twist"});
  add("Jane Austen", "https://www.jasna.org/",
   new String[] {"Emma", "Persuasion", "Pride and Prejudice"});
  add("Mark Twain", "https://www.marktwainhouse.org/",
   new String[] {"Life on the Mississippi", "The Adventures of Tom Sawyer"});
 }

 private static void add(String author, String website, String[] titles)
 {
  listing.put(author, new TreeSet(Arrays.asList(titles)));
  websites.put(author, website);
 }

 /** @return every author, in order, with the Set of the author's titles */
 public static SortedMap getListing()
 {
  return listing;
 }

 public static String getWebsite(String author)
 {
  return (String) websites.get(author);
 }

 /** @return the author's titles in order; empty for an author not listed */
 public static SortedSet getBooks(String author)
 {
  SortedSet books = (SortedSet) listing.get(author);
  return books == null ? new TreeSet() : books;
 }
}
