// Stand-in for the support SDK's new support request (zendesk.support.CreateRequest).
package zendesk.support;

import java.util.ArrayList;
import java.util.List;

/**
 * Setters replace fields outright, and the list getters return the live lists, which start empty
 * rather than null.
 */
public class CreateRequest {
    private String subject;
    private String description;
    private List<CustomField> customFields = new ArrayList<>();
    private List<String> tags = new ArrayList<>();

    public String getSubject() {
        return subject;
    }

    public void setSubject(String subject) {
        this.subject = subject;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public List<CustomField> getCustomFields() {
        return customFields;
    }

    public void setCustomFields(List<CustomField> customFields) {
        this.customFields = customFields;
    }

    public List<String> getTags() {
        return tags;
    }

    public void setTags(List<String> tags) {
        this.tags = tags;
    }
}
