/*
 * Reads a response stream into text with MraApiGateway.readStream and builds an AgentInfo from the
 * JSON. parse hands off to parseAgentInfo, which hands off to parseJson. parseJson unwraps an
 * "Agent" wrapper by calling itself on that value. Otherwise it copies the known fields, gathers
 * MLS ids from both the array form and the single-field form, and derives a role from
 * search_context. Any exception is logged, and the empty or partly filled AgentInfo is still
 * returned, so parseJson never returns null.
 */
package com.aldevex.apis.mra.response;

import com.aldevex.apis.MraApiGateway;
import com.aldevex.exceptions.AldeVexException;
import com.aldevex.http.ResponseParser;
import com.aldevex.models.AgentInfo;
import com.aldevex.models.MlsId;
import com.aldevex.util.Logger;

import java.io.IOException;
import java.io.InputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public class AgentInfoParser implements ResponseParser {

	private static final String TAG = AgentInfoParser.class.getSimpleName();
	
	@Override
	public Object parse(InputStream data) throws IOException, AldeVexException {
		return parseAgentInfo(data);
	}

	public AgentInfo parseAgentInfo(InputStream data) {

		// read the stream into a String
		String jsonString = MraApiGateway.readStream(data);
		return parseJson(jsonString);
	}
	
	/**
	 * Initialize Agent from JSON String
	 */
	public AgentInfo parseJson(String result) {
		
		AgentInfo agentInfo = new AgentInfo();
		
		try {

			// use JSON
			JSONObject obj = new JSONObject(result);
			
			if ( obj.has("Agent") ) {

				// The nested call's result replaces the empty instance, so no other field of the
				// outer object is copied when "Agent" is present.
				agentInfo = parseJson(obj.getString("Agent"));
				
			} else {
			
				
				if ( obj.has("status") ) 	agentInfo.setStatus( obj.getString("status") );			
				if ( obj.has("error_message") ) 	agentInfo.setErrorMessage( obj.getString("error_message") );			
				if ( obj.has("AgentID") )	agentInfo.setAgentID( obj.getString("AgentID") );			
				if ( obj.has("agent_id") )	agentInfo.setNumericAgentId( obj.getString("agent_id") );			
				// The camel-case key wins. When both "FirstName" and "first_name" are present,
				// only "FirstName" is used, and the same holds for the last name.
				if ( obj.has("FirstName") )	agentInfo.setFirstName( obj.getString("FirstName") );
				else if ( obj.has("first_name") )	agentInfo.setFirstName( obj.getString("first_name") );
				if ( obj.has("LastName") )	agentInfo.setLastName( obj.getString("LastName") );
				else if ( obj.has("last_name") )	agentInfo.setLastName( obj.getString("last_name") );			
				if ( obj.has("DoingBusinessAsName") )	agentInfo.setDoingBusinessAsName( obj.getString("DoingBusinessAsName") );			
				if ( obj.has("EmailAddress") )	agentInfo.setEmailAddress( obj.getString("EmailAddress") );			
				if ( obj.has("CanSendAsSelf") )	agentInfo.setCanSendAsSelf( obj.getBoolean("CanSendAsSelf") );			
				if ( obj.has("CSSUser") )	agentInfo.setCssUser( obj.getString("CSSUser") );			
				if ( obj.has("username") )	agentInfo.setUsername( obj.getString("username") );			
				if ( obj.has("source") )	agentInfo.setSource( obj.getString("source") );
				
				if(obj.has("mls_ids")) {
					// optJSONArray gives null when "mls_ids" is not an array, and elements that
					// are not objects are skipped. A missing "mls_id" or "mls_agent_id" becomes
					// null on the MlsId.
					JSONArray array = obj.optJSONArray("mls_ids");
					if(array != null) {
						for(int idx = 0; idx < array.length(); idx++) {
							JSONObject mlsObj = array.optJSONObject(idx);
							if(mlsObj != null) {
								MlsId m = new MlsId();
								m.setMlsId(mlsObj.optString("mls_id", null));
								m.setMlsAgentId(mlsObj.optString("mls_agent_id", null));
								agentInfo.getMlsIds().add(m);
							}
						}
					}
				}
				
				// The single "mls_id" form is appended after any array entries and carries no
				// agent id, so a response with both forms yields entries from each.
				if(obj.has("mls_id")) {
					MlsId m = new MlsId();
					m.setMlsId(obj.optString("mls_id", null));
					agentInfo.getMlsIds().add(m);
				}
				if ( obj.has("UUID") )	agentInfo.setUuid( obj.getString("UUID"));
				if ( obj.has("phpsessionid") )	agentInfo.setPhpSessionId( obj.getString("phpsessionid"));
				
				String searchContext = "";
				if ( obj.has("search_context") )	{
					// Hyphens become underscores so the "_idx" test below also matches hyphenated
					// contexts. For example, "abc-idx" becomes "abc_idx", which gives the role
					// "idxMember".
					searchContext = obj.optString("search_context", "").replace("-", "_");
					agentInfo.setSearchContext(searchContext);
				}
				
				// Order matters: "search0" is tested first, so "search0_idx" yields
				// "listHubMember". A missing search_context leaves the empty string, which yields
				// "agent".
				if(searchContext.contains("search0")) {
					agentInfo.setRole("listHubMember");
				} else if(searchContext.contains("_idx")) {
					agentInfo.setRole("idxMember");
				} else {
					agentInfo.setRole("agent");
				}
			}
		} catch (Exception e){
			Logger.reportError(TAG, "Error converting JSON to Agent", e);
		} 
		
		Logger.debug(TAG, "agentInfo: " + agentInfo.toString());
		return agentInfo;
	}

}
