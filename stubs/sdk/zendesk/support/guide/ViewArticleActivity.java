// Stand-in for the support SDK's article screen (zendesk.support.guide.ViewArticleActivity): fetches
// one help center article from the API server and shows its title and HTML body. It needs an
// <activity> entry in the app's manifest.
package zendesk.support.guide;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.Html;
import android.webkit.WebView;

import com.zendesk.service.ErrorResponse;
import com.zendesk.service.ZendeskCallback;

import zendesk.support.Article;
import zendesk.support.Support;

public class ViewArticleActivity extends Activity {
    private static final String EXTRA_ARTICLE_ID = "article_id";

    public static Builder builder(long articleId) {
        return new Builder(articleId);
    }

    public static class Builder {
        private final long articleId;

        Builder(long articleId) {
            this.articleId = articleId;
        }

        /** This build's article screen has no contact button, so there is none to show or hide. */
        public Builder withContactUsButtonVisible(boolean visible) {
            return this;
        }

        public void show(Context context) {
            Intent intent = new Intent(context, ViewArticleActivity.class).putExtra(EXTRA_ARTICLE_ID, articleId);
            if (!(context instanceof Activity)) intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            context.startActivity(intent);
        }
    }

    private WebView webView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        webView = new WebView(this);
        setContentView(webView);
        Support.INSTANCE.provider().helpCenterProvider().getArticle(getIntent().getLongExtra(EXTRA_ARTICLE_ID, 0), new ZendeskCallback<Article>() {
            @Override
            public void onSuccess(Article article) {
                setTitle(article.getTitle());
                String html = "<h1>" + Html.escapeHtml(article.getTitle()) + "</h1>" + article.getBody();
                webView.loadDataWithBaseURL(null, html, "text/html", "utf-8", null);
            }

            @Override
            public void onError(ErrorResponse errorResponse) {
                webView.loadDataWithBaseURL(null, Html.escapeHtml(errorResponse.getReason() + ""), "text/html", "utf-8", null);
            }
        });
    }
}
