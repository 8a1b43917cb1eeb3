package message.store;

import java.io.Serializable;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import message.MessageBoxKey;
import message.MessageStore;

/**
 * The default MessageStore: keeps one session's boxes and mappings in memory.
 * Every Set and Map it returns is Serializable, so it can also serve a remote
 * caller.
 */
public class BasicMessageStore implements MessageStore, Serializable
{
 protected String sessionID;

 /** box key to the message it holds */
 protected Map boxes = new HashMap();

 /** input box key to its source box key */
 protected Map inputs = new TreeMap();

 /** output box key to the Set of its target box keys */
 protected Map outputs = new TreeMap();

 public void initialise(String sessionID)
 {
  this.sessionID = sessionID;
 }

 public boolean isValid()
 {
  return true;
 }

 public void saveInputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey)
 {
  inputs.put(hiddenBoxKey, publicBoxKey);
 }

 public void deleteInput(MessageBoxKey inputBoxKey)
 {
  inputs.remove(inputBoxKey);
 }

 public void saveOutputMapping(MessageBoxKey hiddenBoxKey,
  MessageBoxKey publicBoxKey)
 {
  if (!outputs.containsKey(hiddenBoxKey))
   outputs.put(hiddenBoxKey, new TreeSet());
  ((Set) outputs.get(hiddenBoxKey)).add(publicBoxKey);
 }

 /**
  * The box stays an output, with no targets.
  */
 public void clearAllOutputMappings(MessageBoxKey outputBoxKey)
 {
  outputs.put(outputBoxKey, new TreeSet());
 }

 public void deleteOutput(MessageBoxKey outputBoxKey)
 {
  outputs.remove(outputBoxKey);
 }

 public Set findOutputTargets(MessageBoxKey outputBoxKey)
 {
  return (Set) outputs.get(outputBoxKey);
 }

 public MessageBoxKey getInputSource(MessageBoxKey inputBoxKey)
 {
  return (MessageBoxKey) inputs.get(inputBoxKey);
 }

 public Object getMessage(MessageBoxKey targetBoxKey)
 {
  return boxes.get(targetBoxKey);
 }

 public void sendMessage(Set targetBoxKeys, Object msg)
 {
  for (Iterator i = targetBoxKeys.iterator(); i.hasNext(); )
   boxes.put(i.next(), msg);
 }

 public Set getInputKeys(String portletWindowID)
 {
  return keysIn(inputs.keySet(), portletWindowID);
 }

 public Set getOutputKeys(String portletWindowID)
 {
  return keysIn(outputs.keySet(), portletWindowID);
 }

 public Map getBoxes()
 {
  return boxes;
 }

 /**
  * The boxes that hold a message or that a mapping names, less the local ones.
  */
 public Set getPublicBoxKeys()
 {
  Set keys = new TreeSet(boxes.keySet());
  keys.addAll(inputs.values());
  for (Iterator i = outputs.values().iterator(); i.hasNext(); )
   keys.addAll((Set) i.next());

  for (Iterator i = keys.iterator(); i.hasNext(); )
   if (((MessageBoxKey) i.next()).isLocal())
    i.remove();

  return keys;
 }

 public Set getAllInputKeys()
 {
  return new TreeSet(inputs.keySet());
 }

 public Set getAllOutputKeys()
 {
  return new TreeSet(outputs.keySet());
 }

 /** the keys whose namespace is the portlet window's ID */
 protected static Set keysIn(Set keys, String portletWindowID)
 {
  Set result = new TreeSet();
  for (Iterator i = keys.iterator(); i.hasNext(); )
  {
   MessageBoxKey key = (MessageBoxKey) i.next();
   if (key.getNamespace().equals(portletWindowID))
    result.add(key);
  }
  return result;
 }
}
