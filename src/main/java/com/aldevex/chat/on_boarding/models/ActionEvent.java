/*
 * Holds an onboarding action together with its JSON data and a completion flag; all three are set
 * once in the constructor and only read back through getters.
 */
package com.aldevex.chat.on_boarding.models;

import com.google.gson.JsonElement;

public class ActionEvent
{
	private JsonElement data;
	private OnBoardingAction action;
	private boolean completed;

	public ActionEvent(OnBoardingAction action, JsonElement data, boolean complete)
	{
		this.action = action;
		this.data = data;
		this.completed = complete;
	}

	public JsonElement getData()
	{
		return data;
	}

	public OnBoardingAction getAction()
	{
		return action;
	}

	public boolean isCompleted()
	{
		return completed;
	}
}
