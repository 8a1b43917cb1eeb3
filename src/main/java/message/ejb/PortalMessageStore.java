/*
 * Declares the remote form of a session's message store bean, with the same mapping, message and
 * listing operations as the local store interface, each of which can also fail with
 * RemoteException. It has no initialise or isValid; the home's create takes the session ID
 * instead. Box keys, messages and the returned Sets and Maps cross a remote call, so they must be
 * serializable.
 */
package message.ejb;

import java.rmi.RemoteException;
import java.util.Map;
import java.util.Set;

import javax.ejb.EJBObject;

import message.MessageBoxKey;

/**
 * Remote interface of the PortalMessageStore bean, which keeps the message
 * store of one session; see message.MessageStore for each method.
 */
public interface PortalMessageStore extends EJBObject
{
 public void saveInputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey) throws RemoteException;

 public void deleteInput(MessageBoxKey inputBoxKey) throws RemoteException;

 /**
  * Adds one more target and keeps the ones already there; clearAllOutputMappings is how targets
  * are dropped.
  */
 public void saveOutputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey) throws RemoteException;

 public void clearAllOutputMappings(MessageBoxKey outputBoxKey) throws RemoteException;

 public void deleteOutput(MessageBoxKey outputBoxKey) throws RemoteException;

 /**
  * Null means the box is no output at all, while an empty Set means an output that has no targets.
  */
 public Set findOutputTargets(MessageBoxKey outputBoxKey) throws RemoteException;

 public MessageBoxKey getInputSource(MessageBoxKey inputBoxKey) throws RemoteException;

 public Object getMessage(MessageBoxKey targetBoxKey) throws RemoteException;

 public void sendMessage(Set targetBoxKeys, Object msg) throws RemoteException;

 public Set getInputKeys(String portletWindowID) throws RemoteException;

 public Set getOutputKeys(String portletWindowID) throws RemoteException;

 public Map getBoxes() throws RemoteException;

 public Set getPublicBoxKeys() throws RemoteException;

 public Set getAllInputKeys() throws RemoteException;

 public Set getAllOutputKeys() throws RemoteException;
}
