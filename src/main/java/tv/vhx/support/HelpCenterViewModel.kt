/*
 * Loads the help-center sections of one fixed Zendesk category, then loads each section's
 * articles, filters them by the include and exclude label arrays in resources, and publishes the
 * result through helpCenterSectionsLiveData. Section results and article results arrive in nested
 * callbacks that share one sectionsList. Each article callback fills its own section, removes the
 * section if it ended up empty, and publishes once no section is left empty. Every Zendesk call
 * goes through newZendeskCallback, so failures and null results land in loadErrorLiveData.
 */
package tv.vhx.support

import androidx.lifecycle.LiveData
import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.zendesk.service.ErrorResponse
import com.zendesk.service.ZendeskCallback
import tv.vhx.R
import tv.vhx.VHXApplication
import zendesk.support.Article
import zendesk.support.HelpCenterProvider
import zendesk.support.Support

class HelpCenterViewModel : ViewModel() {

    companion object {
        const val BASE_CATEGORY_ID = 360004166233L
    }

    data class HelpCenterSection(val id: Long, val name: String, val articles: MutableList<HelpCenterArticle>)
    data class HelpCenterArticle(val id: Long, val title: String)

    val helpCenterSectionsLiveData: MutableLiveData<List<HelpCenterSection>> = MutableLiveData()
    val loadErrorLiveData: MutableLiveData<Exception> = MutableLiveData()
    /**
     * When Support yields no provider, loadArticles posts an error and cacheArticle returns
     * LiveData that never gets a value.
     */
    private val provider: HelpCenterProvider? = Support.INSTANCE.provider()?.helpCenterProvider()

    // Gets all the sections belonging to a category
    fun loadArticles() {

        val sectionsList = mutableListOf<HelpCenterSection>()
        val includeLabels = VHXApplication.res.getStringArray(R.array.include_zendesk_labels)
        val excludeLabels = VHXApplication.res.getStringArray(R.array.exclude_zendesk_labels)

        provider?.let {
            it.getSections(BASE_CATEGORY_ID, newZendeskCallback { sections ->
                for (section: zendesk.support.Section in sections) {
                    // Sections lacking an id or a name are skipped through continue.
                    val newSection = HelpCenterSection(
                        section.id ?: continue,
                        section.name ?: continue,
                        mutableListOf()
                    )

                    // The section joins the list while still empty, so the all-non-empty check
                    // below holds off publishing until its own article callback fills it or
                    // removes it.
                    sectionsList.add(newSection)

                    // Get all the articles in all sections
                    it.getArticles(newSection.id, newZendeskCallback { articles ->
                        for (article in articles.filter {
                            // An article is kept only if it has no excluded label and at least one
                            // included label, so an article with no labels at all is dropped.
                            it.labelNames.none { ln -> ln in excludeLabels } &&
                            it.labelNames.any { ln -> ln in includeLabels }
                        }) {
                            // Untitled articles are skipped and never count toward keeping a
                            // section.
                            article.title?.let { title ->
                                newSection.articles.add(
                                    HelpCenterArticle(
                                        article.id,
                                        title
                                    )
                                )
                            }
                        }

                        // Remove empty sections
                        if (newSection.articles.isEmpty()) {
                            // Example: with sections A and B, A's callback adds two articles, but
                            // B is still empty, so nothing is published; B's callback then finds
                            // no matching article, B is removed here, and the list [A] is
                            // published.
                            sectionsList.remove(newSection)
                        }

                        // Publish once every remaining section has its articles
                        if (sectionsList.all { s -> s.articles.isNotEmpty() }) {
                            helpCenterSectionsLiveData.postValue(sectionsList)
                            cacheAllArticles(sectionsList)
                        }
                    })
                }
                // When no section had both an id and a name, no article callback is requested, so
                // this post keeps observers from waiting forever.
                if (sectionsList.isEmpty()) helpCenterSectionsLiveData.postValue(sectionsList)
            })
        } ?: loadErrorLiveData.postValue(NullPointerException("Provider is null"))
    }

    // Caches one article
    fun cacheArticle(articleId: Long): LiveData<Article> {
        // Each call gets its own LiveData, which receives the article only if the request succeeds
        // with a non-null result.
        val articleCache = MutableLiveData<Article>()
        provider?.getArticle(articleId, newZendeskCallback { article ->
            articleCache.postValue(article)
        })
        return articleCache
    }

    private fun cacheAllArticles(sections: List<HelpCenterSection>) {
        val articlesList = mutableListOf<HelpCenterArticle>()
        // Flattens every section's articles into one list, then requests each article with no
        // callback.
        sections.map { articlesList.addAll(it.articles) }
        articlesList.forEach { provider?.getArticle(it.id, null) }
    }

    private fun <T> newZendeskCallback(block: (T) -> Unit) = object : ZendeskCallback<T>() {
        override fun onSuccess(result: T?) {
            // Successful results are handed to the block; a null result is posted as an error.
            result?.let(block) ?: loadErrorLiveData.postValue(NullPointerException("Result is null"))
        }

        override fun onError(errorResponse: ErrorResponse?) {
            // The message is null when the error response or its body is null.
            loadErrorLiveData.postValue(Exception(errorResponse?.responseBody))
        }
    }
}
