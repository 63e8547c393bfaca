/*
 * Holds the agent id and the message id from the branded-agent check; callers test isValid before
 * using either one.
 */
package com.aldevex.apis.mra.model;

import android.text.TextUtils;

import com.aldevex.models.BaseModel;

/**
 * The branded-agent check's answer: the agent the install is branded for and the id of the
 * welcome message. Valid only when both are present.
 */
public class AgentMessage extends BaseModel {
	private String mAgentId;
	private String mMessageId;

	public AgentMessage(String agentId, String messageId) {
		this.mAgentId = agentId;
		this.mMessageId = messageId;
	}

	public boolean isValid() {
		// TextUtils.isEmpty treats null and "" alike, so a missing or an empty value makes the
		// answer invalid.
		return !TextUtils.isEmpty(mAgentId) && !TextUtils.isEmpty(mMessageId);
	}

	public String getAgentId() {
		return mAgentId;
	}

	public String getMessageId() {
		return mMessageId;
	}
}
