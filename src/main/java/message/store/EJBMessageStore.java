/*
 * Implements MessageStore by forwarding every operation to a remote PortalMessageStore bean that
 * belongs to one portal session. initialise looks up the bean's home through JNDI with a fixed
 * environment, then finds the bean by session ID or creates it. isValid re-runs initialise
 * whenever the bean reference is missing. Every forwarding method catches any exception and prints
 * its stack trace, and those that return a value return null. Before initialise succeeds, the
 * store field is null, so calls end in that same catch.
 */
package message.store;

import java.io.Serializable;
import java.util.Hashtable;
import java.util.Map;
import java.util.Set;

import javax.naming.Context;
import javax.naming.InitialContext;
import javax.rmi.PortableRemoteObject;

import message.MessageBoxKey;
import message.MessageStore;
import message.ejb.PortalMessageStore;
import message.ejb.PortalMessageStoreHome;

/**
 MessageStore that is a proxy for the remote PortalMessageStore EJB.
 Only the sessionID is serialized with this object.
 The reference to the remote EJB is transient, so it is retrieved
 again from the appserver (via a call to InitialContext - see initialise()).
 */
public class EJBMessageStore implements MessageStore, Serializable
{
 protected String sessionID;
 /**
  * Set only by initialise, it stays null after a failed lookup, which makes isValid retry on its
  * next call.
  */
 protected transient PortalMessageStore store;

 public EJBMessageStore()
 {

 }

 public void initialise(String sessionID)
 {
  // The ID is stored before any lookup, so a failed lookup still leaves it for isValid to retry
  // with.
  this.sessionID = sessionID;

  //Initial context with all environment settings
  Hashtable hash = new Hashtable();
  hash.put(InitialContext.INITIAL_CONTEXT_FACTORY,
   "org.jnp.interfaces.NamingContextFactory");
  hash.put(InitialContext.PROVIDER_URL,
   "localhost:1099");
  hash.put(InitialContext.URL_PKG_PREFIXES,
   "org.jboss.naming:org.jnp.interfaces");

  try
  {
   System.out.println("EJBMessageStore getting PortalMessageStore bean for session id "+sessionID);
   Context context = new InitialContext(hash);
   Object objRef;
   // The context is closed as soon as the lookup returns or fails, and the home is used only after
   // that.
   try {objRef = context.lookup("PortalMessageStore");}
   finally {context.close();}
   // narrow casts the looked-up remote reference to the home interface in a way that also works
   // for RMI-IIOP references.
   PortalMessageStoreHome home = (PortalMessageStoreHome)
	PortableRemoteObject.narrow(objRef, PortalMessageStoreHome.class);
   try
   {
	System.out.println(" - looking for existing Store");
	// Any exception from the finder, not only a missing bean, leads to creating a new bean under
	// the same session ID.
	store =  home.findByPrimaryKey(sessionID);
   }
   catch (Exception e)
   {
	System.out.println(" - creating new Store");
	store = home.create(sessionID);
   }

   System.out.println("EJBMessageStore got PortalMessageStore bean for session id "+sessionID);
  }

  catch (Exception e)
  {
   // Failures are only logged here, and callers learn of them through isValid returning false.
   e.printStackTrace();
   System.out.println("Exception: "+e.getMessage());
  }
 }

 /**
  * Returns true only when both the ID and the bean reference are set, after making one initialise
  * attempt if only the reference is missing.
  */
 public boolean isValid()
 {
  //ensure store has been set up
  //(won't be the case if this object was deserialized,
  //as the store is transient)
  if (store==null && sessionID!=null)
   initialise(sessionID);

  //both sessionID and the store must be alive
  return (store!=null && sessionID!=null);
 }

 public void saveInputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey)
 {
  try {store.saveInputMapping(hiddenBoxKey, publicBoxKey);}
  catch (Exception e) {e.printStackTrace();}
 }

 public void deleteInput(MessageBoxKey inputBoxKey)
 {
  try {store.deleteInput(inputBoxKey);}
  catch (Exception e) {e.printStackTrace();}
 }

 public void saveOutputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey)
 {
  try {store.saveOutputMapping(hiddenBoxKey, publicBoxKey);}
  catch (Exception e) {e.printStackTrace();}
 }

 public void clearAllOutputMappings(MessageBoxKey outputBoxKey)
 {
  try {store.clearAllOutputMappings(outputBoxKey);}
  catch (Exception e) {e.printStackTrace();}
 }

 public void deleteOutput(MessageBoxKey outputBoxKey)
 {
  try {store.deleteOutput(outputBoxKey);}
  catch (Exception e) {e.printStackTrace();}
 }

 public Set findOutputTargets(MessageBoxKey outputBoxKey)
 {
  // Here and in the other query methods, null stands for a failed remote call.
  try {return store.findOutputTargets(outputBoxKey);}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public MessageBoxKey getInputSource(MessageBoxKey inputBoxKey)
 {
  try {return store.getInputSource(inputBoxKey);}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Object getMessage(MessageBoxKey targetBoxKey)
 {
  try {return store.getMessage(targetBoxKey);}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public void sendMessage(Set targetBoxKeys, Object msg)
 {
  try {store.sendMessage(targetBoxKeys, msg);}
  catch (Exception e) {e.printStackTrace();}
 }

 public Set getInputKeys(String portletWindowID)
 {
  try {return store.getInputKeys(portletWindowID);}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Set getOutputKeys(String portletWindowID)
 {
  try {return store.getOutputKeys(portletWindowID);}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Map getBoxes()
 {
  try {return store.getBoxes();}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Set getPublicBoxKeys()
 {
  try {return store.getPublicBoxKeys();}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Set getAllInputKeys()
 {
  try {return store.getAllInputKeys();}
  catch (Exception e) {e.printStackTrace(); return null;}
 }

 public Set getAllOutputKeys()
 {
  try {return store.getAllOutputKeys();}
  catch (Exception e) {e.printStackTrace(); return null;}
 }
}
