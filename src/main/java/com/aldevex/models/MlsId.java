/*
 * A plain holder for two string identifiers, filled through setters and read through getters.
 */
package com.aldevex.models;

/**
 * An MLS an agent belongs to, with the agent's id in that MLS.
 */
public class MlsId extends BaseModel {
    private String mlsId;
    private String mlsAgentId;

    /**
     * Returns mlsId, even though the getter's name differs from its setter setMlsId.
     */
    public String getId() {
        return mlsId;
    }

    public void setMlsId(String mlsId) {
        this.mlsId = mlsId;
    }

    public String getMlsAgentId() {
        return mlsAgentId;
    }

    public void setMlsAgentId(String mlsAgentId) {
        this.mlsAgentId = mlsAgentId;
    }
}
