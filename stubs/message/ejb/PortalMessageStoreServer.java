/*
 * Stand-in for the EJB server that message.store.EJBMessageStore talks to; the
 * real application server can't be had here. It runs a JNP naming server on
 * localhost:1099 with "PortalMessageStore" bound to a home, served over plain
 * RMI, whose create(sessionID) makes a store and findByPrimaryKey(sessionID)
 * finds it. Each store hands its calls to message.store.BasicMessageStore.
 */
package message.ejb;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.rmi.Remote;
import java.rmi.server.UnicastRemoteObject;
import java.util.HashMap;
import java.util.Map;

import javax.ejb.FinderException;
import javax.naming.Context;
import javax.naming.InitialContext;

import org.jnp.server.Main;
import org.jnp.server.NamingBeanImpl;

import message.store.BasicMessageStore;

public class PortalMessageStoreServer {
    /** session ID to its exported store; RMI itself holds exported objects only weakly */
    static final Map stores = new HashMap();

    static Remote home;

    public static void main(String[] args) throws Exception {
        start();
        System.out.println("PortalMessageStore served at localhost:1099; Ctrl-C stops it");
        Thread.currentThread().join();
    }

    public static void start() throws Exception {
        System.setProperty("java.rmi.server.hostname", "localhost");
        System.setProperty(Context.INITIAL_CONTEXT_FACTORY, "org.jnp.interfaces.NamingContextFactory");
        System.setProperty(Context.URL_PKG_PREFIXES, "org.jboss.naming:org.jnp.interfaces");
        NamingBeanImpl naming = new NamingBeanImpl();
        naming.start();
        Main server = new Main();
        server.setNamingInfo(naming);
        server.setBindAddress("localhost");
        server.setRmiBindAddress("localhost");
        server.setPort(1099);
        server.setRmiPort(1098);
        server.start();

        home = export(PortalMessageStoreHome.class, new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                synchronized (stores) {
                    if (method.getName().equals("create")) {
                        BasicMessageStore store = new BasicMessageStore();
                        store.initialise((String) args[0]);
                        stores.put(args[0], export(PortalMessageStore.class, delegateTo(store)));
                    }
                    else if (!method.getName().equals("findByPrimaryKey"))
                        return method.invoke(this, args);
                    else if (!stores.containsKey(args[0]))
                        throw new FinderException("No PortalMessageStore for session " + args[0]);
                    return stores.get(args[0]);
                }
            }
        });

        new InitialContext().rebind("PortalMessageStore", UnicastRemoteObject.toStub(home));
    }

    /** a handler that calls the store's method of the same name and parameters */
    static InvocationHandler delegateTo(final BasicMessageStore store) {
        return new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                try {
                    return store.getClass().getMethod(method.getName(), method.getParameterTypes())
                        .invoke(store, args);
                }
                catch (InvocationTargetException e) {
                    throw e.getCause();
                }
            }
        };
    }

    static Remote export(Class type, InvocationHandler handler) throws Exception {
        Remote bean = (Remote) Proxy.newProxyInstance(type.getClassLoader(), new Class[] {type}, handler);
        UnicastRemoteObject.exportObject(bean, 0);
        return bean;
    }
}
