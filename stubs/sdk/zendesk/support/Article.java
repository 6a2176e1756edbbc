// Stand-in for the support SDK's help center article (zendesk.support.Article).
package zendesk.support;

import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;

public class Article {
    private Long id;
    private String title;
    private String body;
    @SerializedName("label_names")
    private List<String> labelNames = new ArrayList<>();

    public Long getId() {
        return id;
    }

    public String getTitle() {
        return title;
    }

    /** The article as HTML. */
    public String getBody() {
        return body;
    }

    public List<String> getLabelNames() {
        return labelNames;
    }
}
