package message.ejb;

import java.rmi.RemoteException;

import javax.ejb.CreateException;
import javax.ejb.EJBHome;
import javax.ejb.FinderException;

/**
 * Home of the PortalMessageStore bean, whose primary key is the session ID.
 */
public interface PortalMessageStoreHome extends EJBHome
{
 public PortalMessageStore create(String sessionID)
  throws CreateException, RemoteException;

 public PortalMessageStore findByPrimaryKey(String sessionID)
  throws FinderException, RemoteException;
}
