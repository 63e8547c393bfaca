// Stand-in for the UserVoice SDK configuration (com.uservoice.uservoicesdk.Config): the site,
// forum, shown sections and identified user of the portal.
package com.uservoice.uservoicesdk;

public class Config {

    private final String site;
    private int forumId = -1;
    private boolean showContactUs = true;
    private boolean showKnowledgeBase = true;
    private String userId;
    private String userName;
    private String userEmail;

    public Config(String site) {
        this.site = site;
    }

    public void setShowContactUs(boolean showContactUs) {
        this.showContactUs = showContactUs;
    }

    public void setShowKnowledgeBase(boolean showKnowledgeBase) {
        this.showKnowledgeBase = showKnowledgeBase;
    }

    public void setForumId(int forumId) {
        this.forumId = forumId;
    }

    public void identifyUser(String id, String name, String email) {
        this.userId = id;
        this.userName = name;
        this.userEmail = email;
    }
}
