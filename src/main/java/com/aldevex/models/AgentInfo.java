/*
 * Mutable holder for an agent's identity and account fields, plus a session id and a list of MLS
 * ids. Apart from toString, every method reads or writes exactly one field, and the constructors
 * only fill in starting values.
 */
package com.aldevex.models;

import java.util.ArrayList;
import java.util.List;

public class AgentInfo extends BaseModel {

    private String phpSessionId;

	//Agent Info
	private String mAgentId;
	private String mNumericAgentId;
	private String mFirstName;
	private String mLastName;
	private String mDoingBusinessAsName;
	private String mEmailAddress;
	private boolean mCanSendAsSelf;
	private String mCssUser;
	private String mStatus;
	private String mUsername;
	private String mSource;
	private String mErrorMessage;
	private String mRole;
    private String mSearchContext;
	private String mUuid;

	/**
	 * Starts as an empty list, so toString can iterate it even if setMlsIds is never called.
	 */
	private List<MlsId> mMlsIds = new ArrayList<>();

	/**
	 * Agent id defaults to "0" and most strings to empty. mNumericAgentId, mErrorMessage,
	 * mSearchContext, mUuid and phpSessionId stay null, so toString prints "null" for the ones it
	 * includes.
	 */
	public AgentInfo() {
		mAgentId = "0";
		mFirstName = "";
		mLastName = "";
		mDoingBusinessAsName = "";
		mEmailAddress = "";
		mCanSendAsSelf = false;
		mCssUser = "";
		mStatus = "";
		mUsername = "";
		mSource = "";
		mRole = "";
	}

	/**
	 * Stores the six given values as passed, nulls included, and blanks the remaining string
	 * fields the same way the no-arg constructor does.
	 */
	public AgentInfo(String agentID,
	                 String firstName,
	                 String lastName,
	                 String doingBusinessAsName,
	                 String emailAddress,
	                 boolean canSendAsSelf) {
		mAgentId = agentID;
		mFirstName = firstName;
		mLastName = lastName;
		mDoingBusinessAsName = doingBusinessAsName;
		mEmailAddress = emailAddress;
		mCanSendAsSelf = canSendAsSelf;
		mCssUser = "";
		mStatus = "";
		mUsername = "";
		mSource = "";
		mRole = "";
	}

	public String getAgentID() {
		return mAgentId;
	}

	public void setAgentID(String agentID) {
		mAgentId = agentID;
	}

	public void setNumericAgentId(String numericAgentId) {
		mNumericAgentId = numericAgentId;
	}

	public String getNumericAgentId() {
		return mNumericAgentId;
	}

	/**
	 * Boxes the primitive field, so this never returns null.
	 */
	public Boolean getCanSendAsSelf() {
		return mCanSendAsSelf;
	}

	/**
	 * The Boolean is unboxed into a primitive field, so passing null throws NullPointerException.
	 */
	public void setCanSendAsSelf(Boolean canSendAsSelf) {
		mCanSendAsSelf = canSendAsSelf;
	}

	public String getCssUser() {
		return mCssUser;
	}

	public void setCssUser(String cssUser) {
		mCssUser = cssUser;
	}

	public String getDoingBusinessAsName() {
		return mDoingBusinessAsName;
	}

	public void setDoingBusinessAsName(String doingBusinessAsName) {
		mDoingBusinessAsName = doingBusinessAsName;
	}

	public String getEmailAddress() {
		return mEmailAddress;
	}

	public void setEmailAddress(String emailAddress) {
		mEmailAddress = emailAddress;
	}

	public String getFirstName() {
		return mFirstName;
	}

	public void setFirstName(String firstName) {
		mFirstName = firstName;
	}

	public String getLastName() {
		return mLastName;
	}

	public void setLastName(String lastName) {
		mLastName = lastName;
	}

	public String getStatus() {
		return mStatus;
	}

	public void setStatus(String status) {
		mStatus = status;
	}

	public String getUsername() {
		return mUsername;
	}

	public void setUsername(String username) {
		mUsername = username;
	}

	public String getSource() {
		return mSource;
	}

	public void setSource(String source) {
		mSource = source;
	}

	public String getErrorMessage() {
		return mErrorMessage;
	}

	public void setErrorMessage(String errorMessage) {
		mErrorMessage = errorMessage;
	}

	/**
	 * Returns the held list itself rather than a copy, so changes made by the caller show up in
	 * this object.
	 */
	public List<MlsId> getMlsIds() {
		return mMlsIds;
	}

	/**
	 * Replaces the list reference outright; the instance keeps whatever list the caller passes.
	 */
	public void setMlsIds(List<MlsId> mlsIds) {
		mMlsIds = mlsIds;
	}

	public String getRole() {
		return mRole;
	}

	public void setRole(String role) {
		mRole = role;
	}

    public String getSearchContext() {
        return mSearchContext;
    }

    public void setSearchContext(String searchContext) {
        mSearchContext = searchContext;
    }

	public String getUuid() {
		return mUuid;
	}

	public void setUuid(String mUuid) {
		this.mUuid = mUuid;
	}

    public String getPhpSessionId() {
        return phpSessionId;
    }

    public void setPhpSessionId(String phpSessionId) {
        this.phpSessionId = phpSessionId;
    }

	@Override
	public String toString() {
		// Writes each MLS id followed by ", " between brackets, so ids 1 and 2 give "[1, 2, ]" and
		// an empty list gives "[]".
		StringBuilder mlsIds = new StringBuilder();
		mlsIds.append("[");
		for (MlsId mlsId : mMlsIds) {
			mlsIds.append(mlsId.getId());
			mlsIds.append(", ");
		}
		mlsIds.append("]");

		// One field per line, each preceded by a newline; uuid, error message and PHP session id
		// are left out.
		String s = "\nAgentId: " + mAgentId +
				"\nNumeric Agent Id: " + mNumericAgentId +
				"\nFirstName: " + mFirstName +
				"\nLastName: " + mLastName +
				"\nDoingBusinessAsName: " + mDoingBusinessAsName +
				"\nEmailAddress: " + mEmailAddress +
				"\nCanSendAsSelf: " + mCanSendAsSelf +
				"\nStatus: " + mStatus +
				"\nCssUser: " + mCssUser +
				"\nUsername: " + mUsername +
				"\nSource: " + mSource +
				"\nRole: " + mRole +
                "\nSearch Context: " + mSearchContext +
				"\nMlsId: " + mlsIds.toString();

		return s;
	}
}
