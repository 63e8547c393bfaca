/*
 * Builds an AgentMessage from "agent"."agent_id" and "message_id". Either id is null when its key
 * is absent. Text that is not a JSON object, or a field of the wrong type, makes the method return
 * null, with the exception dropped silently.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.apis.mra.model.AgentMessage;

import java.io.InputStream;

import org.json.JSONException;
import org.json.JSONObject;

public class MessageIdParser {

	public AgentMessage parse(InputStream data) {
		String jsonString = MraApiGateway.readStream(data);
		return parseJson(jsonString);
	}
	
	public AgentMessage parseJson(String jsonString) {
		AgentMessage message = null;
		String messageId = null;
		String agentId = null;
		
        try {
			JSONObject jsonObj = new JSONObject(jsonString);
			
			// extract agent id
			if (jsonObj.has("agent")) {
				JSONObject agentObj = jsonObj.getJSONObject("agent");
				if (agentObj != null && agentObj.has("agent_id")) {
					agentId = agentObj.getString("agent_id");
				}
			}

			// extract message id
			if (jsonObj.has("message_id")) {
				messageId = jsonObj.getString("message_id");
			}

			message = new AgentMessage(agentId, messageId);
		} catch (JSONException e) {
		}
		
		return message;
	}
}
