package tv.vhx.api.models.item

/**
 * Marks an Int that holds the type of a relationship's parent (1: a collection).
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ParentType
