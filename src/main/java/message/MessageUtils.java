package message;

import java.util.Map;
import java.util.Set;
import java.util.TreeSet;

import javax.portlet.ActionRequest;
import javax.portlet.ActionResponse;
import javax.portlet.PortletRequest;
import javax.portlet.PortletSession;

/**
 * Provides assistance for the generation and handling of the mapping form
 * within the portlet message communication framework.
 */
public class MessageUtils
{
	public static String MSG = "mapMsg";

	/**
	 * Puts the data needed to display the mapping form into the request
	 * attributes.
	 *
	 * @param request
	 *            the associated request
	 * @param portletID
	 *            the portletID (usually portlet instance name)
     * @param sessionID the ID of the current session
	 */
	public static void prepareMappingForm(PortletRequest request,
		String portletID, String sessionID)
	{
		MessageCentre mc = MessageHelper.getMessageCentre(request
				.getPortletSession(true), sessionID);

		/* ${inputKeys} */
		Set inputKeys = mc.getInputKeys(portletID);

		/* ${outputKeys} */
		Set outputKeys = mc.getOutputKeys(portletID);

		/* ${globalBoxKeys} */
		Set globalBoxKeys = mc.getPublicBoxKeys();

		/*
         * ${availableSourceKeys} as output plus globals (put everything in a
         * TreeSet to sort and remove duplicates)
		 */
		Set availableSourceKeys = new TreeSet(outputKeys);
		// The TreeSet orders the keys through MessageBoxKey.compareTo, so an output key equal to a
		// public key appears once.
		availableSourceKeys.addAll(globalBoxKeys);

        String msg = request.getParameter(MSG);

        if (msg != null)
        {
            // An empty message is not exposed, so the view sees the attribute only when there is
            // text.
            if (msg.length() > 0)
                request.setAttribute(MSG, msg);
        }

        request.setAttribute("portletID", portletID);

		/* objects */
		request.setAttribute("messageCentre", mc);
		request.setAttribute("inputKeys", inputKeys);
		request.setAttribute("outputKeys", outputKeys);
		request.setAttribute("globalBoxKeys", globalBoxKeys);

		/* for lists */
		request.setAttribute("availableSourceKeys", availableSourceKeys);
	}

	/**
	 * Performs the form processing for the mapping form.
     *
	 * @param request
	 *            the associated request
	 * @param response
	 *            the associated response
	 * @param portletID
	 *            the portletID (usually portlet instance name)
     * @param sessionID the ID of the current session
	 */
	public static void processMappingForm(ActionRequest request,
		ActionResponse response, String portletID, String sessionID)
	{
		try
		{
			PortletSession session = request.getPortletSession(true);
			Map parameterMap = request.getParameterMap();
			MessageCentre mc = MessageHelper.getMessageCentre(session, sessionID);

            /* Input, then output Mappings, loop one at a time */
			int index = 1;

			// Form fields are inputName<n> and inputSource<n>, both in formString format, with n
			// counting from 1. Processing stops at the first missing index.
			while (parameterMap.containsKey(new StringBuffer()
					.append("inputName").append(index).toString()))
			{
				mc.addInputMapping(
					MessageBoxKey.parseFormString(request.getParameter(new StringBuffer()
						.append("inputName").append(index).toString())),
					MessageBoxKey.parseFormString(request.getParameter(new StringBuffer()
						.append("inputSource").append(index).toString())));

				index++;
			}

			index = 1;

            /* for each output box, clear all the old targets, then add
               back the submitted ones, starting from scratch
             */
			while (parameterMap.containsKey(new StringBuffer().append("outputName")
                    .append(index).toString()))
			{
                /* clear all associated output first */
				MessageBoxKey mbkBox = MessageBoxKey.parseFormString(
                    request.getParameter(new StringBuffer().append("outputName")
                    .append(index).toString()));

				// Clearing first means targets the user deselected disappear. Only the submitted
				// outputTargets<n> are added back.
				mc.clearAllOutputMappings(mbkBox);

                /* now add back in any output mappings */
				String targets[] = request.getParameterValues(new StringBuffer()
						.append("outputTargets").append(index).toString());

				if (targets != null)
				{
					for (int i = 0; i < targets.length; i++)
                        mc.addOutputMapping(mbkBox, MessageBoxKey
							.parseFormString(targets[i]));
				}

                /* For the "Create New" textbox: the new target's name */
				String name = request.getParameter(new StringBuffer().append(
					"newOutputTargetName").append(index).toString());

				/* the new target's namespace */
				String namespace = request.getParameter(new StringBuffer()
						.append("newOutputTargetNamespace").append(index).toString());

				// A blank name means no new target was requested.
				if (name != null && name.trim().length() > 0)
				{
					mc.addOutputMapping(mbkBox, new MessageBoxKey(
						name, namespace));
				}

				index++;
			}

			/* persist the mappings in the preferences */
			String sessionID2 = MessageHelper.getSessionID(request);
			MessageHelper.savePrefs(request, portletID, sessionID2);

			/* force a full reload of the mappings */
			MessageHelper.setLoadedPrefs(session, portletID, false);
			// The loaded flag was just cleared, so this reload runs instead of returning early. It
			// rebuilds the mappings from the preferences that were just saved.
			MessageHelper.loadPrefs(request, portletID, sessionID2);

			/* just to give the user some peace of mind when they return to VIEW mode */
			response.setRenderParameter(MSG, "Message mappings updated.");
		}
		catch(Exception e)
		{
			// Any failure above is reported to the view as text instead of being thrown.
			response.setRenderParameter(MSG, new StringBuffer().append(
				"There was a problem with these mappings: ").append(
                e.getMessage()).toString());

			e.printStackTrace();
		}
	}
}
