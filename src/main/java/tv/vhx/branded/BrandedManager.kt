package tv.vhx.branded

import java.util.Locale
import tv.vhx.api.client.VimeoOTTApiClient
import tv.vhx.api.models.Link
import tv.vhx.api.models.Product
import tv.vhx.util.Branded

/**
 * The brand's own product (its SVOD subscription) and the URIs the API names it by.
 */
object BrandedManager {

    private const val API_URI = "https://api.vhx.tv"

    fun getBrandedProduct(): Product =
        Product(id = Branded.id, links = Product.Links(site = Link("$API_URI/sites/${Branded.siteId}")))

    fun getProductURI(productId: Long): String = String.format(Locale.US, "$API_URI/products/%d", productId)
}

fun VimeoOTTApiClient.getBrandedProductApiClient() = product(BrandedManager.getBrandedProduct())
