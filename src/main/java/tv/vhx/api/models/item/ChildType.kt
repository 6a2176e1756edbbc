package tv.vhx.api.models.item

/**
 * Marks an Int that holds a ChildTypes value.
 */
@Retention(AnnotationRetention.SOURCE)
annotation class ChildType
