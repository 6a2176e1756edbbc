// Stand-in for the support SDK's help center provider (zendesk.support.HelpCenterProvider): sections
// and articles fetched from the API server.
package zendesk.support;

import com.google.gson.reflect.TypeToken;
import com.zendesk.service.ZendeskCallback;

import java.util.List;

public class HelpCenterProvider {
    private final SupportApi api;

    HelpCenterProvider(SupportApi api) {
        this.api = api;
    }

    public void getSections(Long categoryId, ZendeskCallback<List<Section>> callback) {
        api.get("help_center/categories/" + categoryId + "/sections", "sections", new TypeToken<List<Section>>() {}.getType(), callback);
    }

    public void getArticles(Long sectionId, ZendeskCallback<List<Article>> callback) {
        api.get("help_center/sections/" + sectionId + "/articles", "articles", new TypeToken<List<Article>>() {}.getType(), callback);
    }

    /** The callback may be null: the article is fetched and dropped. */
    public void getArticle(Long articleId, ZendeskCallback<Article> callback) {
        api.get("help_center/articles/" + articleId, "article", Article.class, callback);
    }
}
