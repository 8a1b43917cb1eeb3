package message;

import java.util.Iterator;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import javax.portlet.PortletPreferences;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * Simplifies communication with the message centre.
 * We aim to have one instance of the MessageCentre in existence per session.
 * When a portlet begins running, we check if this MessageCentre exists. If
 * it doesn't, we create it; mappings are loaded from the preferences of a
 * specific portlet.
 * <p>
 * Usage: Add the following to doView() or processAction() as applicable:
 *
 *<pre>
 *
 * MessageHelper.loadPrefs(request);
 * MessageHelper helper = new MessageHelper(request);
 *
 * </pre>
 *
 *</p><p>
 * (we need it at the session level to ensure a consistent message store
 * across portlet instances)
 * </p>
 */
public class MessageHelper implements MessageConstants {
    /** Access to the common message centre */
	protected MessageCentre msgCentre = null;

    /** link to the portletID */
    protected String portletID = "";

    /** link to the sessionID */
    protected String sessionID = "";

	/**
	 * Creates a new MessageHelper, gaining access to the MessageCentre for
	 * the session (creating it if necessary).
     *
     * This method makes no attempt to load any mappings (call
     * loadPrefs() if you really want to load any mappings).
	 *
	 * @param session the Session for this user
     * @param portletID the portlet identifier
     * @param sessionID the sessionID to use
	 */
	public MessageHelper(PortletSession session, String portletID, String sessionID)
    {
        this.portletID = portletID;
		// msgCentre is null if the centre could not be created.
		this.msgCentre = getMessageCentre(session, sessionID);
        this.sessionID = sessionID;
	}


	/**
	 * Simplified MessageHelper constructor.
     *
     * This method makes no attempt to load any mappings (call
     * loadPrefs() if you really want to load any mappings).
	 *
	 * @param request the request object
	 */
	public MessageHelper(PortletRequest request)
    {
		this(request.getPortletSession(),
            getPortletID(request),
            getSessionID(request));
	}

    /**
     * Gets (and creates if necessary) the Message Centre for this session
     *
     * @param session the PortletSession which we use to access the MessageCentre
     * @param sessionID the current sessionID to use
     *
     * @return the MessageCentre for this session
     */
    public static synchronized MessageCentre getMessageCentre(PortletSession session, String sessionID)
    {
        // Application scope lets every portlet of this web application share one centre per user
        // session.
        Object o = session.getAttribute("message.MessageCentre", PortletSession.APPLICATION_SCOPE);

		// A missing, wrong-typed or invalid centre is replaced with a new one.
		if (o != null && (o instanceof MessageCentre) &&
            ((MessageCentre) o).isValid())
        {
            return (MessageCentre) o;
		}
		else
        {
			try
            {
				MessageCentre mc = MessagingFactory.getMessageCentre(sessionID);

				// Resetting loadedMappings makes every portlet reload its mappings into the new,
				// empty centre. A TreeMap is not a Set, so getLoadedPrefs swaps it for an empty
				// TreeSet on first use.
				session.setAttribute("message.MessageCentre", mc,
					PortletSession.APPLICATION_SCOPE);

                /* while we're here, initialise the loadedMappings attribute */
                session.setAttribute("message.loadedMappings", new TreeMap(),
                    PortletSession.APPLICATION_SCOPE);

                return mc;
			}
            catch(Exception e)
            {
				System.out.println("ERROR - there was a problem finding or instantiating "
                    + "the class for MessageCentre!");

				e.printStackTrace();
			}
		}

        // Reached only when creating the store or centre failed.
        return null;
	}

    /**
     * Helper method to look up the current portletID
     *
     * @param request current portlet request
     *
     * @return the portlet ID
     */
    public static String getPortletID(PortletRequest request)
    {
        // The ID is kept in portlet scope, so each portlet window gets its own ID that stays fixed
        // for the session. Example: context path "/news" and a ratio of 1.25 give "/news_1.25".
        PortletSession session = request.getPortletSession(true);

        if (session == null || session.getAttribute("message.portletID") == null ||
            session.getAttribute("message.portletID").toString().equals(""))
        {
            double d = Math.random() / Math.random();
            String contextPath = request.getContextPath();

            session.setAttribute("message.portletID", new StringBuffer().append(contextPath)
                .append("_").append(d).toString());
        }

        return session.getAttribute("message.portletID").toString();
    }

    /**
     * Helper method to look up the current sessionID
     *
     * @param request current portlet request
     *
     * @return the session ID to use for the current user
     */
    public static String getSessionID(PortletRequest request)
    {
        // The retriever is created once and cached in application scope. Later calls reuse it.
        Object o = request.getPortletSession(true).getAttribute("message.SessionIDRetriever",
            PortletSession.APPLICATION_SCOPE);

        if (o != null && (o instanceof SessionIDRetriever))
        {
            return ((SessionIDRetriever) o).getSessionID(request);
        }
        else
        {
            try
            {
                SessionIDRetriever sir = MessagingFactory.getSessionIDRetriever();

                request.getPortletSession(true).setAttribute("message.SessionIDRetriever", sir,
                    PortletSession.APPLICATION_SCOPE);

                return sir.getSessionID(request);
            }
            catch (Exception e)
            {
                System.out.println("ERROR - there was a problem finding or instantiating "
                    + "the class for SessionIDRetriever!");

                e.printStackTrace();
            }
        }

        // Reached only when the retriever class could not be created.
        return null;
    }

    /**
     * Are mappings loaded for the current session?
     * We call this to determine if we should load up the session mappings
     * for the current user, or if they've been done already.
     *
     * @param session the current PortletSession
     * @param portletID the portletID (usually portlet instance name)
     *
     * @return <code>true</code> if loadPrefs() has been called once
     *         for this session
     *
     * @see #loadPrefs
     */
    protected static boolean loadedPrefs(PortletSession session, String portletID)
    {
        return getLoadedPrefs(session).contains(portletID);
    }

    /**
     * Gets the loaded prefs set for this session.
     * This method will lazy-instantiate the Set if it does not already exist.
     *
     * @param session the current Session object
     *
     * @return the Set that represents which portlets have preferences loaded
     *         for the current session
     */
    protected static Set getLoadedPrefs(PortletSession session)
    {
        // Anything else stored under this name, including the TreeMap set by getMessageCentre, is
        // replaced with an empty TreeSet.
        Object o = session.getAttribute("message.loadedMappings",
                PortletSession.APPLICATION_SCOPE);

        /* if it's not currently there, create it */
        if (o == null || !(o instanceof Set))
        {
            o = new TreeSet();

            session.setAttribute("message.loadedMappings", o,
                PortletSession.APPLICATION_SCOPE);
        }

        return (Set) o;
    }

    /**
     * Sets this portlet as loaded or not. Marking it as not loaded will cause
     * another load next time loadPrefs() is invoked.
     *
     * @param session the current session
     * @param portletID the portletID
     * @param b true if the portlet has had its preferences loaded for the
     *  current session
     */
    public static void setLoadedPrefs(PortletSession session, String portletID,
        boolean b)
    {
        Set loadedPrefs = getLoadedPrefs(session);

        if (b) {
            loadedPrefs.add(portletID);
        }
        else {
            loadedPrefs.remove(portletID);
        }
    }

	/**
	 * Load any mappings from the portlet's preferences into the current
	 * message store.
	 *
	 * @param request the portlet request
	 */
	public static void loadPrefs(PortletRequest request)
    {
        loadPrefs(request, getPortletID(request), getSessionID(request));
    }

	/**
	 * Load any mappings from the portlet's preferences into the current
	 * message store.
	 *
     * @param request  current portlet request
	 * @param portletID a unique identifier for the portlet (ie, portletName)
     * @param sessionID the session ID for the current user
	 */
	public static void loadPrefs(PortletRequest request, String portletID, String sessionID)
	{
        PortletSession session = request.getPortletSession(true);
		// Fetching the centre before checking the loaded flag matters: if a new centre is created,
		// the flags are reset and the mappings below are loaded into it.
		MessageCentre mc = getMessageCentre(session, sessionID);

        /* If we've already loaded the mappings for this session, don't
           do so again here */
        if (loadedPrefs(session, portletID))
        {
            return;
		}

        System.out.println("Really loading prefs....");

		// Input keys are MsgInput<n>Name, MsgInput<n>SourceName and MsgInput<n>SourceNamespace,
		// with n counting from 1. Loading stops at the first missing Name, so a gap hides all
		// later entries.
		PortletPreferences prefs = request.getPreferences();

		/* NOTE: If we changed things here, look at the clearPrefs()
           method below. */
		Set mappings = prefs.getMap().keySet();

		MessageBoxKey mbk;
        String inputSourceName;
        String inputSourceNamespace;
		String outputPrefix = "";
		String inputPrefix = "";
		String outputNameKey = "";
        String outputPublishName = "";
        String outputPublishNamespace = "";
		String inputName, outputName;

		/* First, input mappings. */
        int input_index = 1;
		inputPrefix = new StringBuffer().append("MsgInput").append(input_index)
			.toString();
		inputName = null;
		inputSourceName = null;
		inputSourceNamespace = null;

		/*
		 *  process each input mapping in order. (Mapping names are arbitrary,
         * that is, controlled by the user of the specific portlet, so there
         * won't be a predefined list... this means we simply keep reading
         * numbered entries until one is missing)
		 */
		while (mappings.contains(new StringBuffer().append(inputPrefix)
                .append("Name").toString()))
        {
			inputName = prefs.getValue(new StringBuffer().append(inputPrefix)
                .append("Name").toString(), null);

			// A Name key with a null value is skipped, but the index still advances.
			if (inputName != null)
            {
				// The source name defaults to the input name, and the namespace defaults to
				// "local".
				inputSourceName = prefs.getValue(new StringBuffer()
					.append(inputPrefix).append("SourceName").toString(),inputName);
				/* default to the same name as input */

				inputSourceNamespace = prefs.getValue(new StringBuffer()
					.append(inputPrefix).append("SourceNamespace")
                    .toString(), "local");

				/* a "local" source namespace (the default) is bound to
                   this portlet's ID */
                mbk = new MessageBoxKey(inputSourceName, inputSourceNamespace);

        		// "local" is stored instead of a real ID because the portlet ID is regenerated
        		// each session. Here it is bound to the current ID.
        		if ("local".equals(inputSourceNamespace))
        		{
        			mbk.setLocalNamespace(portletID);
        		}

				mc.addInputMapping(portletID, inputName, mbk);
			}

			input_index++;
			inputPrefix = new StringBuffer().append("MsgInput")
				.append(input_index).toString();
		}

		/* Now the output mappings. */
        int index = 1;
		outputPrefix = new StringBuffer().append("MsgOutput")
			.append(index).toString();
		outputNameKey = new StringBuffer().append(outputPrefix)
			.append("Name").toString();
		outputName = null;

		// Output keys are MsgOutput<n>Name. Each output's targets are MsgOutput<n>PublishName<m>
		// and MsgOutput<n>PublishNamespace<m>, both counting from 1.
		while (mappings.contains(outputNameKey))
        {

			outputName = prefs.getValue(new StringBuffer().append(outputPrefix)
				.append("Name").toString(),null);

			if (outputName != null)
            {
				// Clearing first means a repeated load replaces this box's targets instead of
				// adding to them.
				mc.clearAllOutputMappings(new MessageBoxKey(outputName, portletID, true));

                /* now add back in any output mappings */
				int index2 = 1;
				outputPublishName = new StringBuffer().append(outputPrefix)
					.append("PublishName").append(index2).toString();
				outputPublishNamespace = new StringBuffer().append(outputPrefix)
					.append("PublishNamespace").append(index2).toString();

				// Stops at the first missing PublishName<m>.
				while (mappings.contains(outputPublishName))
				{
					String name = prefs.getValue(outputPublishName, null);

					if (name != null)
					{
						// A missing namespace gives an empty namespace.
						String namespace = prefs.getValue(outputPublishNamespace, "");
						mc.addOutputMapping(portletID, outputName,
                            new MessageBoxKey(name, namespace));
					}

					index2++;
					outputPublishName = new StringBuffer().append(outputPrefix)
						.append("PublishName").append(index2).toString();
					outputPublishNamespace = new StringBuffer().append(outputPrefix)
						.append("PublishNamespace").append(index2).toString();
				}
			}

            index++;

			outputPrefix = new StringBuffer().append("MsgOutput")
				.append(index).toString();
            outputNameKey = new StringBuffer().append(outputPrefix)
                .append("Name").toString();
		}

		// Set only after both loops finish, so an exception above leaves the portlet unmarked and
		// the next call retries.
		setLoadedPrefs(session, portletID, true);
	}

	/**
	 * Save all mappings into the preferences. If you amend the list of
     * preferences, amend clearPrefs().
	 *
	 * @param request the request object
     *
     * @param portletID the unique ID for this portlet (instance name)
     * @param sessionID the current sessionID
	 */
	public static void savePrefs(PortletRequest request,
        String portletID, String sessionID)
    {
        PortletSession session = request.getPortletSession(true);
		PortletPreferences prefs = request.getPreferences();

        /* zero preferences first - that way we start from scratch
           if somehow one of the items below doesn't exist
         */
        clearPrefs(prefs);

		// clearPrefs has already stored the emptied preferences, and store is called again at the
		// end of this method.
		MessageCentre mc = getMessageCentre(session, sessionID);

		/*
		 * Of all the ones that belong to this portlet, persist
         * each as a record in the PortletPreferences
		 */
        Set input_keys = mc.getInputKeys(portletID);

        /* This indexing used in the input mapping. It assumes that the order
           in which the preferences are stored is irrelevant. */
        int input_index = 1;
		String inputPrefix = "";
        Iterator list_i = input_keys.iterator();
        MessageBoxKey mbk = null;
        MessageBoxKey linkedKey = null;

        while (list_i.hasNext())
        {
			inputPrefix = new StringBuffer().append("MsgInput")
				.append(input_index).toString();

            mbk = (MessageBoxKey) list_i.next();

			linkedKey = mc.findInputSource(mbk);

			try
            {
        		prefs.setValue(new StringBuffer().append(inputPrefix)
					.append("Name").toString(), mbk.getName());

				prefs.setValue(new StringBuffer().append(inputPrefix)
					.append("SourceName").toString(), linkedKey.getName());

				String ns = linkedKey.getNamespace();

                // Local sources are saved as "local" so loadPrefs can bind them to whatever
                // portlet ID exists in that later session.
                if (linkedKey.isLocal())
                    ns = "local";

				prefs.setValue(new StringBuffer().append(inputPrefix)
					.append("SourceNamespace").toString(), ns);

			}
            catch (Exception e)
            {
				System.out.println(new StringBuffer().append("Error setting preference; ")
					.append(e.getMessage()).toString());

				e.printStackTrace();
			}

			input_index++;
        }

		/* Now for output mappings -- each output box is persisted together
           with its targets. */
        Set output_keys = mc.getOutputKeys(portletID);

        /* This indexing used in the output mapping. It assumes that the order
           in which the preferences are stored is irrelevant. */
        int output_index = 1;
		String outputPrefix = "";
        list_i = output_keys.iterator();
        mbk = null;

        while (list_i.hasNext())
        {
			outputPrefix = new StringBuffer().append("MsgOutput")
				.append(output_index).toString();

			mbk = (MessageBoxKey) list_i.next();
			try
            {
        		prefs.setValue(new StringBuffer().append(outputPrefix)
					.append("Name").toString(), mbk.getName());
			}
            catch (Exception e)
            {
				System.out.println(new StringBuffer().append("Error setting preference; ")
					.append(e.getMessage()).toString());

				e.printStackTrace();
			}

            /* now attach output targets to the output preference */
			Set s = mc.findOutputTargets(mbk);

            int index2 = 1;
			String outputPublishName = "";
			String outputPublishNamespace = "";

            Iterator target_i = s.iterator();
            linkedKey = null;

            while (target_i.hasNext())
            {
				outputPublishName = new StringBuffer().append(outputPrefix)
					.append("PublishName").append(index2).toString();

				outputPublishNamespace = new StringBuffer().append(outputPrefix)
					.append("PublishNamespace").append(index2).toString();

				linkedKey = (MessageBoxKey) target_i.next();

				/* (never add "local"... that isn't a physical link) */
				if (!linkedKey.isLocal())
				{
					try
                    {
						prefs.setValue(outputPublishName, linkedKey.getName());
						prefs.setValue(outputPublishNamespace,
                            linkedKey.getNamespace());
					}
                    catch (Exception e)
                    {
						System.out.println(new StringBuffer().append(
                            "Error setting preference; ").append(e.getMessage())
                            .toString());

						e.printStackTrace();
					}
					index2++;
				}
			}
			output_index++;
        }

		try
        {
			// Under the portlet API, store is allowed only while processing an action. Elsewhere
			// it throws and only the log records it.
			prefs.store();
        }
        catch (Exception e)
        {
			System.out.println(new StringBuffer().append("Error storing ")
                .append("preferences; ").append(e.getMessage()).toString());

        	e.printStackTrace();
        }
	}

	/**
	 * Clear all mappings saved in the preferences. This is done at the start
     * of every save, to ensure we don't end up with "old" leftover mappings.
	 * If you change this method's behaviour, amend loadPrefs(), which
     * should mirror this method.
	 *
	 * @param prefs the PortletPreferences to work with
	 */
	protected static void clearPrefs(PortletPreferences prefs)
    {
        if (prefs == null)
            return;

		/* NOTE: If we changed things here, look at the loadPrefs()
           method above.
         */
        Set mappings = prefs.getMap().keySet();

		/* First, input mappings. */
        int input_index = 1;
		// Walks the same numbering as loadPrefs and stops at the same first gap, so it removes
		// exactly what loadPrefs would read.
		String inputPrefix = new StringBuffer().append("MsgInput").append
            (input_index).toString();
		String inputNameKey = null;
		String inputSourceNameKey = null;
		String inputSourceNamespaceKey = null;

		/*
		 *  process each input mapping in order. (Mapping names are arbitrary,
         * that is, controlled by the user of the specific portlet, so there
         * won't be a predefined list... this means we simply keep reading
         * numbered entries until one is missing)
		 */
		while (mappings.contains(new StringBuffer().append(inputPrefix)
                .append("Name").toString()))
        {
			inputNameKey = new StringBuffer().append(inputPrefix)
				.append("Name").toString();

			inputSourceNameKey = new StringBuffer().append(inputPrefix)
				.append("SourceName").toString();

			inputSourceNamespaceKey = new StringBuffer().append(inputPrefix)
				.append("SourceNamespace").toString();

            // Reset failures are ignored one key at a time, so one failure does not stop the
            // others.
            try {prefs.reset(inputNameKey);} catch (Exception e) {}
            try {prefs.reset(inputSourceNameKey);} catch (Exception e) {}
            try {prefs.reset(inputSourceNamespaceKey);} catch (Exception e) {}

			input_index++;
			inputPrefix = new StringBuffer().append("MsgInput")
                .append(input_index).toString();
		}

		/* Now the output mappings, processed in order as for input */
        int output_index = 1;
		String outputPrefix = new StringBuffer().append("MsgOutput")
			.append(output_index).toString();
		String outputNameKey = new StringBuffer().append(outputPrefix)
			.append("Name").toString();

		while (mappings.contains(outputNameKey))
        {
            try
            {
                prefs.reset(outputNameKey);

            }
            catch (Exception e)
            {
                /* not a big issue - there may not be output, or there's
                   just no value set here
                 */
            }

			/* NOTE: If we changed things here, look at the loadPrefs()
               method above.
             */
            int index2 = 1;
			String outputPublishName = new StringBuffer().append(outputPrefix)
				.append("PublishName").append(index2).toString();
			String outputPublishNamespace = new StringBuffer().append(outputPrefix)
				.append("PublishNamespace").append(index2).toString();

			/*
             * reset each target in the preferences until there are
             * no more
			 */
			while (mappings.contains(outputPublishName))
			{
				try
                {
					prefs.reset(outputPublishName);
					prefs.reset(outputPublishNamespace);
				}
                catch (Exception e)
                {
					e.printStackTrace();
				}

				index2++;
				outputPublishName = new StringBuffer().append(outputPrefix)
					.append("PublishName").append(index2).toString();

				outputPublishNamespace = new StringBuffer().append(outputPrefix)
					.append("PublishNamespace").append(index2).toString();
			}

			output_index++;
			outputPrefix = new StringBuffer().append("MsgOutput")
                .append(output_index).toString();

		    outputNameKey = new StringBuffer().append(outputPrefix)
				.append("Name").toString();
		}

		try
        {
			// Stores straight away, so the cleared state is persisted even if the caller writes
			// nothing afterwards.
			prefs.store();
        }
        catch (Exception e)
        {
			System.out.println(new StringBuffer().append("Error storing")
                .append(" preferences; ").append(e.getMessage()).toString());

        	e.printStackTrace();
        }
	}

	/**
	 * Gets the message at this box.
	 *
	 * @param boxName the name of the message box
	 *
	 * @return the value of the current message at this box
	 */
	public Object get(String boxName)
    {
		return this.msgCentre.get(this.portletID, boxName);
	}

	/**
	 * Gets the message at this box, as a String, using the message's
     * toString().
     *
	 * @param boxName the name of the message box
     *
	 * @return the value of the current message at this box, or an empty
     *         String if there is none
	 */
	public String getAsString(String boxName)
    {
        String result = "";

        // An empty result covers both no message and a message whose toString is empty.
        if (this.msgCentre.get(this.portletID, boxName) != null)
        {
            result = this.msgCentre.get(this.portletID, boxName).toString();
        }

		return result;
	}

	/**
	 * Sends a message to the named location.
	 *
	 * @param boxName the name of the mb to send to
	 * @param message the message data to send to the mb
	 */
	public void send(String boxName, Object message)
    {
		this.msgCentre.send(this.portletID, boxName, message);
	}
}
